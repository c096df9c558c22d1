/*
 * Runs a bound service that keeps the A2DP and headset profile proxies and uses them to start a
 * BlueImpl connection to a qualifying device. onCreate builds the helpers, registers a broadcast
 * receiver and a media listener, and requests both proxies. The proxies arrive asynchronously in
 * onServiceConnected and are cleared in onServiceDisconnected. The listener callbacks, the
 * receiver and doServiceConnect all read these proxy fields. Whenever blueImpl is not alive,
 * binding, rebinding and proxy arrival each connect it to the first connected or connecting device
 * that passes BluetoothUtil.AckAddress. onDestroy closes the proxies, marks all stored devices
 * offline and unregisters the receiver.
 */
package com.ralderel.blelight.service;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralderel.blelight.IMediaListener;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;
import com.ralderel.blelight.impl.BlueImpl;
import com.ralderel.blelight.util.BluetoothUtil;
import com.ralderel.blelight.util.CommandUtil;
import com.ralderel.blelight.util.DbUtil;
import com.ralderel.blelight.util.UIUtil;

import java.util.List;

/**
 * Implements ServiceListener so that it can pass itself as the callback of getProfileProxy.
 */
public class BlueService extends Service implements BluetoothProfile.ServiceListener {

    private static final String TAG = "BlueService";
    private BlueImpl blueImpl = null;
    /**
     * Set only by onServiceConnected and reset by onServiceDisconnected. It stays null until the
     * asynchronous proxy callback arrives, so every reader checks it first.
     */
    private BluetoothA2dp a2dp = null;
    /**
     * Same lifecycle as a2dp, for the HEADSET profile.
     */
    private BluetoothHeadset headset = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private DbUtil dbUtil = null;
    private AudioManager audioManager = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, which needs this reference.
     */
    private BroadcastReceiver receiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        dbUtil = DbUtil.getInstance(getApplicationContext());
        blueImpl = new BlueImpl(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered only after blueImpl and audioManager are assigned, because the receiver's
        // branches call into both.
        registerBluetoothBroadcast();

        try {
            // Every callback does nothing while its proxy is not bound (null).
            blueImpl.addIMediaListener(new IMediaListener.Stub() {
                @Override
                public void doConA2dp(BluetoothDevice bluetoothDevice) throws RemoteException {
                    // A connect is attempted only for a device that is not already connected, and
                    // only when BluetoothUtil.bluetoothDoBindA2dp returns true for the proxy.
                    if (a2dp != null && a2dp.getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
                        if (BluetoothUtil.bluetoothDoBindA2dp(a2dp))
                            BluetoothUtil.bluetoothA2dpConnect(a2dp, bluetoothDevice);   //连接设备
                    }
                }

                @Override
                public void doConHeadset(BluetoothDevice bluetoothDevice) throws RemoteException {
                    // Same guard as doConA2dp, using the headset proxy and
                    // BluetoothUtil.bluetoothDoBindHeadset.
                    if (headset != null && headset.getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
                        if (BluetoothUtil.bluetoothDoBindHeadset(headset))
                            BluetoothUtil.bluetoothHeadsetConnect(headset, bluetoothDevice);
                    }
                }

                @Override
                public void disA2dp(BluetoothDevice bluetoothDevice) throws RemoteException {
                    if (a2dp != null) {
                        // Disconnects only a device that is fully connected. A connecting or
                        // disconnecting device is left alone.
                        if (a2dp.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                            BluetoothUtil.bluetoothA2dpDisconnect(a2dp, bluetoothDevice);
                        }
                    }
                }

                @Override
                public void disHeadset(BluetoothDevice bluetoothDevice) throws RemoteException {
                    if (headset != null) {
                        if (headset.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
                            BluetoothUtil.bluetoothHeadsetDisconnect(headset, bluetoothDevice);
                        }
                    }
                }

                @Override
                public void removeBond(BluetoothDevice bluetoothDevice) throws RemoteException {
                    // A device with no bond is skipped, so the call runs only for bonded or
                    // bonding devices.
                    if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                        BluetoothUtil.bluetoothRemoveBond(bluetoothDevice);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The headset proxy is requested only inside the a2dp == null branch. Both proxies are
        // delivered asynchronously to onServiceConnected. Without an adapter none is requested.
        if (a2dp == null && mBluetoothAdapter != null) {
            // The result comes back to this object through onServiceConnected with profile A2DP.
            mBluetoothAdapter.getProfileProxy(this, this, BluetoothProfile.A2DP);
            if (headset == null) {
                mBluetoothAdapter.getProfileProxy(this, this, BluetoothProfile.HEADSET);
            }
        }
    }

    private void registerBluetoothBroadcast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Intents without an action are ignored, so the switch never receives null.
                if (action == null) return;
                switch (action) {
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:  //配对设备
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Pairing is handled only for devices that BluetoothUtil.AckAddress
                        // accepts. Other devices pass through untouched.
                        if (device != null && BluetoothUtil.AckAddress(device)) {
                            byte[] pinCode = {0x00, 0x00, 0x00, 0x00};
                            // Matches the filter, which adds ACTION_PAIRING_REQUEST only from
                            // KitKat onward.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                device.createBond();//配对
                                device.setPin(pinCode);
                                try {
                                    // doConnect runs only when blueImpl is not already alive, so a
                                    // new device never replaces a running connection.
                                    if (!blueImpl.isAlive())
                                        blueImpl.doConnect(device);   //连接设备
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        BluetoothDevice aclDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A new ACL link to an accepted device starts the connection under the
                        // same isAlive guard as pairing.
                        if (aclDevice != null && BluetoothUtil.AckAddress(aclDevice)) {
                            try {
                                if (!blueImpl.isAlive())
                                    blueImpl.doConnect(aclDevice);   //连接设备
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    case "android.media.VOLUME_CHANGED_ACTION":
                        try {
                            if (blueImpl == null) return;
                            // The phone volume is forwarded only in Btr.BTR_MODE_SD work mode. In
                            // every other mode the change is ignored.
                            if (blueImpl.getWorkMode() != Btr.BTR_MODE_SD) return;

                            int phoneVolume = UIUtil.getPhoneVolume(audioManager);
                            Log.e("BlueService", "onReceive: ------->" + phoneVolume);
                            // The volume is narrowed to a single byte before it is packed with
                            // Cmd.BTR_SET_VOL.
                            byte[] command = CommandUtil.cMakeCommand(Cmd.BTR_SET_VOL, (byte) phoneVolume, true);
                            blueImpl.sendMsg(command, null);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                        BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (changedDevice != null) {

                            // The state is read back from the proxy while it is bound, and from the
                            // intent's EXTRA_STATE otherwise.
                            int status = a2dp != null ? a2dp.getConnectionState(changedDevice)
                                    : intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                            try {
                                // blueImpl is told the new state before the app broadcast goes
                                // out, even when that state is later filtered out.
                                blueImpl.setMediaStatus(changedDevice.getAddress(), status);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // Disconnected, connecting and connected states are rebroadcast.
                            // STATE_DISCONNECTING, and any other value, is dropped.
                            if (status == BluetoothProfile.STATE_DISCONNECTED || status == BluetoothProfile.STATE_CONNECTING || status == BluetoothProfile.STATE_CONNECTED) {
                                Intent stateIntent = new Intent();
                                // The app-level broadcast carries the device address as "mac" and
                                // the profile state as "status".
                                stateIntent.setAction("com.ralderel.action.media.state_changed");
                                stateIntent.putExtra("mac", changedDevice.getAddress());
                                stateIntent.putExtra("status", status);
                                sendBroadcast(stateIntent);
                            }
                        }
                        break;
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // The pairing action is added only on KitKat or later, the same gate used in onReceive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. Its lifetime comes from
        // binding, not from start requests.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {  //服务绑定
        try {
            // A connection is attempted before the binder is returned, so a client may find
            // blueImpl already connecting.
            doServiceConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Clients receive blueImpl directly as the binder.
        return blueImpl;
    }

    private void doServiceConnect() throws RemoteException {
        // A2DP devices take priority. The headset proxy is consulted only when no accepted A2DP
        // device is found.
        if (!blueImpl.isAlive()) {
            BluetoothDevice device = a2dpDevice(a2dp);
            if (device != null) {
                blueImpl.doConnect(device);   //连接设备
            } else {//下一个
                BluetoothDevice nextDevice = headsetDevice(headset);
                if (nextDevice != null) {
                    blueImpl.doConnect(nextDevice);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients, which retries the
        // connection through doServiceConnect.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        try {
            doServiceConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app task from recents also stops the service, which leads to onDestroy.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The proxies are closed first, then the database is marked offline, and the receiver is
        // unregistered last.
        closeAllService();
        dbUtil.updateAllOnlineToOff();  //修改数据库，设备联机状态
        unregisterReceiver(receiver);
    }

    private BluetoothDevice a2dpDevice(BluetoothA2dp a2dp) {
        // Connecting devices count as well as connected ones.
        int[] status = new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
        if (a2dp != null) {
            List<BluetoothDevice> devices = a2dp.getDevicesMatchingConnectionStates(status);
            // Only the first matching device is examined. If it fails AckAddress, the result is
            // null even when later entries would pass.
            if (devices != null && devices.size() > 0 && !devices.isEmpty()) {
                BluetoothDevice device = devices.get(0);
                if (device != null && BluetoothUtil.AckAddress(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    private BluetoothDevice headsetDevice(BluetoothHeadset headset) {
        // Same selection as a2dpDevice, applied to the headset proxy.
        int[] status = new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
        if (headset != null) {
            List<BluetoothDevice> devices = headset.getDevicesMatchingConnectionStates(status);
            if (devices != null && devices.size() > 0 && !devices.isEmpty()) {
                BluetoothDevice device = devices.get(0);
                if (device != null && BluetoothUtil.AckAddress(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    private void closeAllService() {
        // The proxies are closed whether or not the adapter is enabled.
        if (mBluetoothAdapter != null) {
            if (headset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            if (a2dp != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        // The null check keeps the first proxy. A repeated callback for an already bound profile
        // is ignored.
        if (a2dp == null && profile == BluetoothProfile.A2DP) {
            a2dp = (BluetoothA2dp) bluetoothProfile;
            try {
                // Each profile callback tries to connect on its own. Whichever arrives first with
                // an accepted device starts blueImpl, and the later one is then skipped by
                // isAlive.
                if (!blueImpl.isAlive()) {
                    BluetoothDevice device = a2dpDevice(a2dp);
                    if (device != null) {
                        Log.d(TAG, "2adp do ...");
                        blueImpl.doConnect(device);   //连接设备
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (headset == null && profile == BluetoothProfile.HEADSET) {
            headset = (BluetoothHeadset) bluetoothProfile;
            try {
                if (!blueImpl.isAlive()) {
                    BluetoothDevice device = headsetDevice(headset);
                    if (device != null) {
                        Log.d(TAG, "headset do ...");
                        blueImpl.doConnect(device);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Clearing the field turns the listener callbacks for this profile into no-ops. The proxy
        // is not requested again here.
        if (profile == BluetoothProfile.A2DP) {
            a2dp = null;
        }
        if (profile == BluetoothProfile.HEADSET) {
            headset = null;
        }
    }
}
