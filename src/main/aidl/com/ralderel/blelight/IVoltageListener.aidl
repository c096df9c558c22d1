package com.ralderel.blelight;

// The lamp's battery voltage and signal reports.
interface IVoltageListener {
    void VoltageChange(int Voltage);
    void SignalChange(int Signal);
}
