package com.ralderel.blelight;

import android.bluetooth.BluetoothDevice;

// A2DP, headset and bond actions that BlueService carries out for BlueImpl.
interface IMediaListener {
    void doConA2dp(in BluetoothDevice bluetoothDevice);
    void doConHeadset(in BluetoothDevice bluetoothDevice);
    void disA2dp(in BluetoothDevice bluetoothDevice);
    void disHeadset(in BluetoothDevice bluetoothDevice);
    void removeBond(in BluetoothDevice bluetoothDevice);
}
