package com.ralderel.blelight;

import android.bluetooth.BluetoothDevice;
import com.ralderel.blelight.IConStatusListener;
import com.ralderel.blelight.ILightStatusChangeListener;
import com.ralderel.blelight.IMediaListener;
import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.IRefreshSongListener;
import com.ralderel.blelight.ITimerListener;
import com.ralderel.blelight.IVoltageListener;
import com.ralderel.blelight.bean.Song;

// The lamp connections kept by BlueService.
interface IBlueService {
    void addIConStatusListener(IConStatusListener iConStatusListener);
    void addILightStatusChangeListener(ILightStatusChangeListener iLightStatusChangeListener);
    void addITimerListener(ITimerListener iTimerListener);
    void addIVoltageListener(IVoltageListener iVoltageListener);
    void addIRefreshSongListener(IRefreshSongListener iRefreshSongListener);
    void addIPlayStatusChangeListener(IPlayStatusChangeListener iPlayStatusChangeListener);
    void addIMediaListener(IMediaListener iMediaListener);
    void doConnect(in BluetoothDevice mDevice);
    void disConnect(String address);
    boolean isAlive();
    void conA2dpConnect(in BluetoothDevice mDevice);
    void disA2dpConnect(in BluetoothDevice mDevice);
    void conHeadsetConnect(in BluetoothDevice mDevice);
    void disHeadsetConnect(in BluetoothDevice mDevice);
    boolean sendMsg(in byte[] msg, String address);
    boolean ConnectStatus(String address);
    void getAllOnofStatus();
    void getOnofStatus(String address);
    int getWorkMode();
    String getProduceName();
    String getProductVersion();
    Song getTfSong();
    boolean getAllTfPlaying();
    boolean getTfPlaying(String address);
    void setTfPlayStatus(boolean bool);
    void setMediaStatus(String address, int status);
    int getAllMediaStatus(String address);
}
