package com.ralderel.blelight;

import android.bluetooth.BluetoothDevice;

// The course of a lamp connection.
interface IConStatusListener {
    void connecting(in BluetoothDevice device);
    void conSuccess(in BluetoothDevice device, int id, String name);
    void conFail(in BluetoothDevice device);
    void conDisconnect(in BluetoothDevice device);
}
