/*
 * Runs a bound-service interface that opens RFCOMM links to devices and turns their replies into
 * listener callbacks for lamp state, songs, play status, volume, voltage and signal. doConnect
 * builds a BlueThread for a device, runs it on a pool, records it by address and posts a 15 s
 * timeout. The thread connects and resends a handshake every 500 ms through mHandler until command
 * 1 comes back. It then reads frames, turns them into hex text, unescapes them and dispatches them
 * in doCheck. Reply 2 stores the device and asks for the version, the version reply asks for the
 * product name, and the name reply sends the clock. Listener fields, mWorkMode, mIsPlaying,
 * TFisPlayingSong, threadHashMap, mBlues and mBlueThread are shared by binder calls, the handler
 * and the reader threads.
 */
package com.ralderel.blelight.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralderel.blelight.IBlueService;
import com.ralderel.blelight.IConStatusListener;
import com.ralderel.blelight.ILightStatusChangeListener;
import com.ralderel.blelight.IMediaListener;
import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.IRefreshSongListener;
import com.ralderel.blelight.ITimerListener;
import com.ralderel.blelight.IVoltageListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.BleLight;
import com.ralderel.blelight.bean.Song;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;
import com.ralderel.blelight.constant.Constant;
import com.ralderel.blelight.util.BTRUtil;
import com.ralderel.blelight.util.ByteUtil;
import com.ralderel.blelight.util.CommandUtil;
import com.ralderel.blelight.util.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueImpl extends IBlueService.Stub {
    private static final String TAG = "BlueImpl";
    /**
     * Delay of the connect timeout: message 255 fires this long after doConnect unless
     * managerCmd0x02 removes it first on a command 2 reply.
     */
    private static final long DELAY_MILLIS = 15000;
    private ExecutorService mExecutors;
    /**
     * Maps a device address to the BlueThread from its latest doConnect; a new connect to the same
     * address overwrites the entry, and getAllOnofStatus sends to every key.
     */
    private Map<String, BlueThread> threadHashMap = new ConcurrentHashMap<>();
    private BluetoothAdapter mAdapter = null;
    /**
     * Thread from the latest doConnect; the message 1 handshake resend writes to it, and sendMsg
     * uses it when the address is null.
     */
    private BlueThread mBlueThread = null;
    /**
     * isAlive reports whether this list holds any thread; doConnect pushes new threads to the
     * front, and entries leave it in the timeout case and in the constructor's failure path.
     */
    private LinkedList<BlueThread> mBlues;  // manager current connecting thread
    // listener
    private IConStatusListener mIConStatusListener;
    private ILightStatusChangeListener mILightStatusChangeListener;
    private ITimerListener mITimerListener;
    private IVoltageListener mIVoltageListener;
    private IRefreshSongListener mIRefreshSongListener;
    private IPlayStatusChangeListener mIPlayStatusChangeListener;
    private IMediaListener mIMediaListener;

    ////////////////////////////////////////////////////////////////////////
    private DbUtil dbUtil = null;
    /**
     * Last song announced by command 0x2a; managerCmd0x30 updates its play flag and getTfSong
     * returns it.
     */
    private Song TFisPlayingSong = null;
    /**
     * Playing flag written by reader threads for commands 0x2a, 0x2f, 0x30 and 0x3a and by the
     * binder call setTfPlayStatus.
     */
    private boolean mIsPlaying = false;
    /**
     * Set from the low hex digit of commands 0x28 and 0x3a; a mode other than the two handled ones
     * leaves it unchanged, and 0x2d and 0x2f act only in SD mode.
     */
    private int mWorkMode = Btr.BTR_MODE_BLUE;
    /**
     * Starts as the app name and is replaced by the 0x48 reply whenever BTRUtil.cGetProductInfo
     * returns non-null; mProductVersion is set the same way from 0x49.
     */
    private String mProduceName = "";
    private String mProductVersion = "V1.0";
    private AudioManager audioManager = null;
    private Context context = null;
    private Handler mHandler = null;
    /**
     * Per-address status stored by setMediaStatus and read back by getAllMediaStatus; nothing else
     * in the service reads it.
     */
    private Map<String, Integer> mediaStatus = null;


    public BlueImpl(final Context context) {
        this.context = context;
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.dbUtil = DbUtil.getInstance(context);
        // A running BlueThread occupies a pool thread for the whole connection because run()
        // blocks in its read loop, so with eight threads a ninth connection waits in the pool
        // queue until one ends.
        mExecutors = Executors.newFixedThreadPool(8);
        mBlues = new LinkedList<>();
        mediaStatus = new HashMap<>(10);
        mProduceName = context.getString(R.string.app_name);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Messages run on the looper of the thread that built this object: what 255 is a device's
        // connect timeout with the device as obj, and what 1 resends the handshake.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 255: // connect 15s timeout
                        mHandler.removeMessages(1); // remove shack msg
                        mHandler.removeMessages(255, msg.obj); // remove self
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        if (device != null) {
                            try {
                                if (mIConStatusListener != null) {
                                    mIConStatusListener.conFail(device);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only the timed-out device's thread is taken out of mBlues and closed.
                        BlueThread timedOutThread = threadHashMap.get(device.getAddress());
                        if (timedOutThread != null) {// 关掉正在连接中的动作
                            mBlues.remove(timedOutThread);
                            timedOutThread.cancel();
                        }

                        // When the timed-out thread is also the current one, mBlueThread is
                        // cleared so handshake resends and null-address sendMsg calls stop
                        // reaching it.
                        if (mBlueThread != null && mBlueThread == timedOutThread) {
                            mBlueThread.cancel();
                            mBlueThread = null;
                        }
                        break;
                    case 1:
                        // Message 1 carries no device, so one resend chain serves whichever thread
                        // is current; it stops on a command 1 reply or on a timeout.
                        byte[] b = CommandUtil.cShackCommand(1);
                        if (mBlueThread != null) {
                            mBlueThread.write(b);
                        }
                        mHandler.sendEmptyMessageDelayed(1, 500);
                        break;

                }
            }
        };
    }


    /**
     * Cache the connection address
     *
     * @param address
     */
    private void saveCacheAddress(String address) {
        // Writes only when the stored address differs, so repeated successful connects to the same
        // device skip the write; apply() commits in the background.
        SharedPreferences sp = context.getSharedPreferences("con_cache", Context.MODE_PRIVATE);
        String cacheAddress = sp.getString("cache_device", null);
        if (cacheAddress == null || !cacheAddress.equals(address)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("cache_device", address);
            edit.apply();
        }
    }

    /**
     * Holds one device connection: the constructor creates the socket and streams, run() connects
     * and reads, write() frames outgoing bytes, and the managerCmd methods handle incoming
     * commands using the outer service's fields.
     */
    private class BlueThread implements Runnable {
        private BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;
        private BluetoothDevice mDevice;


        /**
         * 创建一个连接线程
         *
         * @param device
         */
        public BlueThread(final BluetoothDevice device) {
            this.mDevice = device;
            try {
                // Cmd.uuid selects the service record on the remote device; the socket stays
                // unconnected until run() calls connect().
                mSocket = device.createRfcommSocketToServiceRecord(Cmd.uuid);
                mInStream = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();
                Log.e(TAG, "Find the remote device--->" + device.getAddress() + " establishes the connection channel success....");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, " create remote Rfcomm failed");
                try {
                    if (mIConStatusListener != null) {
                        mIConStatusListener.conFail(device);
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // doConnect calls this constructor before the new thread is added to mBlues or
                // threadHashMap, so the entries cancelled here belong to this device's earlier
                // connect.
                if (!mBlues.isEmpty()) {
                    BlueThread blueThread = threadHashMap.get(device.getAddress());
                    if (blueThread != null) {
                        mBlues.remove(blueThread);
                    }
                    BlueThread removedThread = threadHashMap.remove(device.getAddress());
                    if (removedThread != null) {
                        removedThread.cancel();
                    }
                }
            }
        }

        /**
         * 接收数据
         */
        @Override
        public void run() {
            Log.i(TAG, "run...Get a BluetoothSocket for a connection with the device for Rfcomm");
            // Up to three connect attempts. After the third failure the socket is closed, the
            // bond, A2DP and headset are dropped and no conFail is sent here; the 15 s timeout in
            // mHandler reports it.
            try {
                Log.e(TAG, "try  1 connect...");
                if (!mSocket.isConnected()) {
                    mSocket.connect();
                }
            } catch (IOException e) {
                try {
                    Log.e(TAG, "try  2 connect...");
                    if (!mSocket.isConnected()) {
                        mSocket.connect();
                    }
                } catch (IOException e1) {
                    try {
                        Log.e(TAG, "try  3 connect...");
                        if (!mSocket.isConnected()) {
                            mSocket.connect();
                        }
                    } catch (IOException e2) {
                        Log.e(TAG, "connect fail...3");
                        cancel();
                        try {
                            if (mIMediaListener != null) {
                                mIMediaListener.removeBond(mDevice);
                                mIMediaListener.disA2dp(mDevice);
                                mIMediaListener.disHeadset(mDevice);
                            }
                        } catch (RemoteException e3) {
                            e3.printStackTrace();
                        }
                        return;
                    }
                }
            }

            // Reached once any of the three attempts succeeds; the handshake is sent now and again
            // every 500 ms through message 1 until the device answers with command 1.
            if (mSocket != null && mSocket.isConnected()) {
                Log.d(TAG, "BEGIN mCurrentConnectThread  communication");
                byte[] b = CommandUtil.cShackCommand(1);
                write(b);
                mHandler.sendEmptyMessageDelayed(1, 500);
                // Each read result, up to 1024 bytes, is treated as one frame and converted in
                // full.
                byte[] buffer = new byte[1024];
                int len = 0;
                StringBuilder sb = null;
                while (true) {
                    try {
                        if (!mSocket.isConnected()) {
                            break;
                        }
                        len = mInStream.read(buffer);
                        if (len > 0) {
                            sb = new StringBuilder();
                            String tmp = "";
                            for (int index = 0; index < len; index++) {
                                // Each byte becomes two hex characters, which the handlers' fixed
                                // offsets rely on: byte -1 gives -1 + 256 = 255, that is "ff", and
                                // byte 5 gives "5", padded below to "05".
                                if (buffer[index] < 0) {  // signed byte to unsigned hex
                                    tmp = Integer.toHexString(buffer[index] + 256);
                                } else {
                                    tmp = Integer.toHexString(buffer[index]);
                                }
                                if (tmp.length() <= 1) {
                                    tmp = "0" + tmp;
                                }
                                sb.append(tmp);
                            }
                        }
                        // sb stays null until the first read that returns data, so nothing is
                        // dispatched before then.
                        if (sb == null) continue;
                        // Reverses the escaping done in write(): 13 24, 13 25 and 13 26 become 11,
                        // 12 and 13 again. Matching runs on the unspaced hex text, two characters
                        // per byte, so \G and the pairs before each match keep it on byte bounds.
                        String result = sb.toString().replaceAll("\\G((?:..)*?)1324", "$111").
                                replaceAll("\\G((?:..)*?)1325", "$112").
                                replaceAll("\\G((?:..)*?)1326", "$113");

                        // Handlers read fixed character offsets, so a short frame throws an
                        // IndexOutOfBoundsException and a non-hex field a NumberFormatException;
                        // both are logged here and the read loop goes on.
                        try {
                            doCheck(result);
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            Log.w(TAG, "discard malformed frame: " + result);
                        }
                    } catch (IOException e) {
                        // A read failure ends the connection: streams and socket are closed, the
                        // device is marked offline, the listener is told of the disconnect, and
                        // bond, A2DP and headset are dropped.
                        BlueThread blueThread = threadHashMap.get(mDevice.getAddress());
                        if (blueThread != null) {
                            blueThread.cancel();
                        }
                        // Writes 0 for offline; managerCmd0x02 writes 1 again on the next
                        // successful connect to this address.
                        dbUtil.updateOneOnline(mSocket.getRemoteDevice().getAddress(), 0);
                        try {
                            if (mIConStatusListener != null) {
                                mIConStatusListener.conDisconnect(mDevice);
                            }
                            if (mIMediaListener != null) {
                                mIMediaListener.removeBond(mDevice);
                                mIMediaListener.disA2dp(mDevice);
                                mIMediaListener.disHeadset(mDevice);
                            }
                            break;
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }


        /**
         * Reframes every outgoing message: three characters come off each end of the hex text, the
         * bytes 13, 12 and 11 inside are escaped, and 11 and 12 are added as start and end
         * markers.
         */
        protected void write(byte[] message) {
            try {
                // Null, empty or unconnected sends are dropped without an error, so getTfPlaying's
                // zero-length message sends nothing.
                if (mSocket != null && mSocket.isConnected() && message != null && message.length >= 1) {
                    String msg = ByteUtil.byte2hex(message, true);
                    // Each pattern starts with a space, so it only matches whole bytes, and 13 is
                    // escaped first so the 13s inserted for 12 and 11 are not escaped again; inner
                    // bytes 05 12 become 05 13 25, not 05 13 26 25.
                    final String s = msg.substring(3, msg.length() - 3).
                            replaceAll(" 13", " 13 26").
                            replaceAll(" 12", " 13 25").
                            replaceAll(" 11", " 13 24");
                    message = ByteUtil.hex2byte("11 " + s + "12");
                    if (mOutStream != null) {
                        mOutStream.write(message);
                        mOutStream.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Exception during sendSmg");
            }
        }


        /**
         * 关闭流
         */
        private void cancel() {
            // Closing the socket makes a read blocked in run() throw IOException, which is how
            // disConnect and the timeout end a running connection.
            try {
                if (mOutStream != null) mOutStream.close();
                if (mInStream != null) mInStream.close();
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "close() of connect socket failed");
            }
            Log.v(TAG, "cancel  garbage  thread ");
        }


        /**
         * 做检查事情
         *
         * @param res
         */
        private void doCheck(String res) throws RemoteException {
            // BTRUtil.getCmd returns the command byte as hex text, parsed in base 16 here; "3a"
            // gives 58 and selects the 0x3a case.
            String cmd = BTRUtil.getCmd(res);
            int cmdInt = Integer.parseInt(cmd.toLowerCase(), 16);
            // A response frame without ACK is dropped. A frame that is not a response is first
            // acknowledged with cMakeResponse for its command and then handled, while an
            // acknowledged response goes to the switch without any reply.
            if (responseCheck(res)) {
                if (!responseACK(res)) return;
            } else {
                byte[] bytes = CommandUtil.cMakeResponse((byte) cmdInt);
                write(bytes);
            }

            switch (cmdInt) {
                case 1:
                    // A command 1 reply stops the handshake resend chain started in run().
                    mHandler.removeMessages(1);
                    break;
                case 2:  // 连接成功的反馈 需要询问MCU状态 当前是哪种模式
                    managerCmd0x02();
                    break;
                case 0x48://得到产品名称
                    managerCmd0x48(res);
                    break;
                case 0x49:  //products version
                    managerCmd0x49(res);
                    break;
                case 0x3a: // 工作模式返回
                    // Play status is requested before the new mode is applied.
                    write(CommandUtil.cMakeCommand(Cmd.BTR_GET_PLAY_STATUS, (byte) 0, false));
                    try {
                        managerCmd0x3a(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x4c:  //signal
                    try {
                        managerCmd0x4c(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x4d: //voltage
                    try {
                        managerCmd0x4d(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x41: //MCU的唤醒
                    // A wake report from the device is answered by asking for its standby mode.
                    write(CommandUtil.cMakeCommand(Cmd.BTR_GET_STDB_MODE, (byte) 0, false));
                    break;
                case 0x2a:  // sd and tf media song change
                    try {
                        managerCmd0x2a(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x2c:  // media sd and TF  get all song  list
                    try {
                        managerCmd0x2c(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x30: // TF卡播放状态改变
                    try {
                        managerCmd0x30(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x2d: //音量改变
                    managerCmd0x2d(res);
                    break;
                case 0x2e:
                    managerCmd0x2e(res);
                    break;
                case 0x2f: //播放状态改变
                    try {
                        managerCmd0x2f(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x4f: //获取灯光状态
                    try {
                        managerCmd0x4f(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x28:  //连接后上报MCU各种状态
                    managerCmd0x28(res);
                    break;
            }

        }


        /**
         * Because doCheck has already dropped unacknowledged responses, bool is true for every
         * response frame reaching here and false for reports the device starts itself.
         */
        private void managerCmd0x4f(String res) throws RemoteException {
            boolean bool = false;
            int status = -1;
            if (responseCheck(res)) {
                bool = responseACK(res);
                status = -1;
            } else {
                status = -1;
                String substring = res.substring(8, 10);
                switch (substring) {
                    case "00":
                        status = 0;
                        break;
                    case "02":
                        status = 1;
                        break;
                    case "04":
                        status = 2;
                        break;
                    case "06":
                        status = 3;
                        break;
                    case "08":
                        status = 4;
                        break;
                }

            }
            if (bool) {  //收到状态回复...
                // Byte 6 names the reported setting and its value starts at byte 7; "05" takes the
                // eight characters of bytes 7 to 10 as ARGB text, and "0a" takes fourteen
                // characters, bytes 7 to 13, for the timer.
                String field = res.substring(12, 14);
                switch (field) {
                    case "01": //灯开关状态
                        // Parsed in base 10, unlike the base-16 fields below; "01" gives 1.
                        int lampStatus = Integer.parseInt(res.substring(14, 16));
                        if (mILightStatusChangeListener != null) {
                            mILightStatusChangeListener.changeStatusLamp(mSocket.getRemoteDevice().getAddress(), lampStatus);
                        }
                        break;
                    case "03": //音乐律动状态
                        int rgbMode = Integer.parseInt(res.substring(14, 16), 16);
                        if (mILightStatusChangeListener != null) {
                            mILightStatusChangeListener.changeModeARGB(rgbMode);
                        }
                        break;
                    case "05": //灯光argb 值
                        String argb = res.substring(14, 22); // ABCDEF12
                        if (mILightStatusChangeListener != null) {
                            mILightStatusChangeListener.changeARGB(argb);
                        }
                        break;
                    case "07": // 单色的频闪频率状态
                        int param = Integer.parseInt(res.substring(14, 16), 16);
                        if (mILightStatusChangeListener != null) {
                            mILightStatusChangeListener.changeStatusFreq(param);
                        }
                        break;
                    case "09":// 获取彩灯的设定颜色切换频率参数..
                        break;
                    case "0a": // 获取蓝牙定时开关机状态
                        if (mITimerListener != null) {
                            mITimerListener.getTimer(res.substring(14, 28));
                        }
                        break;
                }
                // Sent after every acknowledged 0x4f response, including a field such as "09" that
                // has no handler.
                if (mILightStatusChangeListener != null) {
                    mILightStatusChangeListener.get4FResponse(true);
                }
            } else {
                //灯光所有状态回复 ……
                switch (status) {
                    case 0: //蓝牙关闭 "00"
                        break;
                    case 1: // 蓝牙打开 “02”
                        break;
                    case 2: // 音乐律动关闭 "04"
                        break;
                    case 3: // 音乐律动打开 “06”
                        break;
                    case 4: // 蓝牙连接状态 “08”
                        break;
                }
            }
        }

        /**
         * Product name reply, the last step of the chain started in managerCmd0x02; a non-null
         * name is stored and answered with the set-time command from cSetRTC.
         */
        private void managerCmd0x48(String res) {
            String productInfo = BTRUtil.cGetProductInfo(res);
            if (productInfo != null) {
                mProduceName = productInfo;
                write(CommandUtil.cSetRTC(Cmd.BTR_SET_SYSTEM_TIME));
            }
        }

        private void managerCmd0x30(String res) throws RemoteException {
            // 获取播放状态 回复
            write(CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_LAMP_STATUS, true));

            // Byte 6 holds the play state: 01 means playing and any other value stopped. The
            // cached song's play flag changes only while a play-status listener is registered, but
            // mIsPlaying changes either way.
            String playState = res.substring(12, 14);
            int param = Integer.parseInt(playState, 16);
            if (param == 0x01) {//播放
                if (mIPlayStatusChangeListener != null) {
                    mIPlayStatusChangeListener.changPlayStatus(true);
                    if (TFisPlayingSong != null) TFisPlayingSong.setIsPlay(1);
                }
                if (!mIsPlaying) {
                    mIsPlaying = true;
                }
            } else {
                if (mIPlayStatusChangeListener != null) {
                    mIPlayStatusChangeListener.changPlayStatus(false);
                    if (TFisPlayingSong != null) TFisPlayingSong.setIsPlay(0);
                }
                if (mIsPlaying) {
                    mIsPlaying = false;
                }
            }


        }

        /**
         * Command 2 marks a working link and starts the startup chain. removeMessages matches obj
         * by identity, and mDevice is the same object doConnect posted, so only this device's
         * timeout is cancelled.
         */
        private void managerCmd0x02() throws RemoteException {
            // Cancels this device's 15 s connect timeout. An address seen for the first time gets a
            // new database row, and a known one is marked online (1). conFail is reported if the
            // row cannot be read back after the insert. The software version is requested with 0x21
            // last.
            mHandler.removeMessages(255, mDevice);
            BleLight bleLight = dbUtil.getBleLight(mDevice.getAddress());
            if (bleLight == null) {
                boolean insert = dbUtil.insertOneLight(mDevice.getAddress());
                if (insert) {
                    bleLight = dbUtil.getBleLight(mDevice.getAddress());
                }
            } else {
                dbUtil.updateOneOnline(mDevice.getAddress(), 1);
            }
            if (mIConStatusListener != null) {
                if (bleLight != null) {
                    mIConStatusListener.conSuccess(mDevice, bleLight.get_id(), bleLight.getName());
                    saveCacheAddress(mDevice.getAddress());
                } else {
                    mIConStatusListener.conFail(mDevice);
                }
            }
            byte[] bytes = CommandUtil.cMakeCommand(Cmd.BTR_GET_SOFTWARE_VERSION, (byte) 0, false);
            write(bytes);
        }

        /**
         * Asks the media listener to connect the A2DP and headset profiles for this device;
         * managerCmd0x3a calls it when BT mode is reported.
         */
        private void doA2dpAndHeadset() throws RemoteException {
            if (mIMediaListener != null) {
                mIMediaListener.doConA2dp(mDevice);
                mIMediaListener.doConHeadset(mDevice);
            }
        }

        /**
         * MCU 目前的状况 模式
         *
         * @param res
         */
        private void managerCmd0x28(String res) throws RemoteException {
            // Only the low hex digit of byte 7 is read, so "03" and "13" both give 3; a mode
            // outside the two cases changes nothing.
            int workMode = Integer.parseInt(res.substring(15, 16), 16);// 0 bt mode ; 3 is music mode
            switch (workMode) {
                case Btr.BTR_MODE_BLUE:
                    if (mWorkMode != Btr.BTR_MODE_BLUE) {
                        mWorkMode = Btr.BTR_MODE_BLUE;
                    }
                    break;
                case Btr.BTR_MODE_SD:
                    if (mWorkMode != Btr.BTR_MODE_SD) {
                        mWorkMode = Btr.BTR_MODE_SD;
                    }
                    //音量
                    write(CommandUtil.cGetVol());
                    // The song list is cleared before it is requested, so the 0x2c replies that
                    // follow refill it from empty.
                    try {  // 清空playing 状态
                        if (mIRefreshSongListener != null) {
                            mIRefreshSongListener.ClearSongs(Constant.CLEAR_SUCCESS);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // 发送 读取歌曲列表 1 0 18 0
                    write(CommandUtil.cgetListMusic(new byte[]{0x01, 0x00, 18, 0x00}));
                    break;
            }
        }

        /**
         * 媒体歌曲改变
         *
         * @param res
         */
        private void managerCmd0x2a(String res) throws RemoteException {
            // 用于当前播放歌曲信息获取 指定获取 媒体类型 0: SD卡确认播放   1：TF卡确认播放      不响应
            // 通知当前播放歌曲信息 0 当前媒体类型（固定为TF卡） 1, 当前播放序号(高字节在前) 2, 歌曲名字节数(高字节在前) 变长, 歌曲名
            String mediaType = res.substring(8, 10);
            // Media types 00 and 01 are handled and others are ignored. The device numbers songs
            // from 0, so hex "04" gives 4 + 1 = 5.
            if (mediaType.equals("00") || mediaType.equals("01")) {
                String cMusicNo = BTRUtil.cGetMusicNo(res);
                int playing = Integer.parseInt(cMusicNo, 16) + 1;
                String cMusicName = BTRUtil.cGetMusicName(res);
                //string
                String musicName = BTRUtil.unicodeToString(cMusicName);
                // The current song is built with isPlay 1, stored as TFisPlayingSong, and the
                // playing flag is set.
                Song song = splitSong(playing, musicName, 1);
                if (mIPlayStatusChangeListener != null) {
                    mIPlayStatusChangeListener.oneSongChange(song);
                }
                TFisPlayingSong = song;
                if (!mIsPlaying) {
                    mIsPlaying = true;
                }
            }
        }

        /**
         * 媒体歌曲 放入歌单...
         *
         * @param res
         */
        private void managerCmd0x2c(String res) throws RemoteException {
            //0:获取到的媒体信息为SD卡信息 1：获取到的媒体信息为TF卡信息 字节2-3, 歌曲序号(高字节在前) 4, 歌名名字节数(高字节在前) 变长, 歌名
            String mediaType = res.substring(8, 10);
            // Same media-type check and one-based numbering as managerCmd0x2a; each reply adds one
            // song with isPlay 0 to the refresh listener.
            if (mediaType.equals("00") || mediaType.equals("01")) {

                String cMusicNo = BTRUtil.cGetMusicNo(res);
                int songNo = Integer.parseInt(cMusicNo, 16) + 1;

                String cMusicName = BTRUtil.cGetMusicName(res);
                String musicName = BTRUtil.unicodeToString(cMusicName);
                Song song = splitSong(songNo, musicName, 0);
                if (mIRefreshSongListener != null) {
                    mIRefreshSongListener.addSong(song);
                }
            }
        }

        private void managerCmd0x49(String res) {
            String productVersion = BTRUtil.cGetProductInfo(res);
            if (productVersion != null) {  //get product version and set new
                write(CommandUtil.cMakeCommand(Cmd.BTR_GET_PRODUCE_NAME, (byte) 0, false));
                mProductVersion = productVersion;
            }
        }

        /**
         * Voltage (0x4d) and signal (0x4c) replies both go to the voltage listener, through
         * VoltageChange and SignalChange.
         */
        private void managerCmd0x4d(String res) throws RemoteException {
            int voltage = BTRUtil.cGetVolgate4d(res);
            if (mIVoltageListener != null) {
                mIVoltageListener.VoltageChange(voltage);
            }
        }

        private void managerCmd0x4c(String res) throws RemoteException {
            int signal = BTRUtil.cGetSignal(res);
            if (mIVoltageListener != null) {
                mIVoltageListener.SignalChange(signal);
            }
        }

        /**
         * 工作模式切换
         *
         * @param res
         */
        private void managerCmd0x3a(String res) throws RemoteException {
            // Reads the low hex digit of byte 6. BT mode connects the audio profiles and clears
            // the playing flag, and SD mode sets it.
            int workMode = Integer.parseInt(res.substring(13, 14), 16);
            switch (workMode) {
                case Btr.BTR_MODE_BLUE:   //bt mode
                    doA2dpAndHeadset();
                    if (mWorkMode != Btr.BTR_MODE_BLUE) {
                        mWorkMode = Btr.BTR_MODE_BLUE;
                    }
                    if (mIsPlaying) {
                        mIsPlaying = !mIsPlaying;
                    }
                    break;
                case Btr.BTR_MODE_SD:
                    if (mWorkMode != Btr.BTR_MODE_SD) {
                        mWorkMode = Btr.BTR_MODE_SD;
                    }
                    if (!mIsPlaying) {
                        mIsPlaying = !mIsPlaying;
                    }
                    break;
            }
        }

        private void managerCmd0x2f(String res) throws RemoteException {
            if (responseCheck(res)) {
                boolean bool = responseACK(res);
            } else { //MCU reports current status
                // Byte 7 is the play value: 0 or 255 mean stopped and any other value playing, so
                // 0x01 sets mIsPlaying to true.
                int i = Integer.parseInt(res.substring(14, 16), 16);
                if (i == 0 || i == 255) {
                    if (mIsPlaying) {
                        mIsPlaying = !mIsPlaying;
                    }
                } else {
                    if (!mIsPlaying) {
                        mIsPlaying = !mIsPlaying;
                    }
                }
                // mIsPlaying is updated in every mode, but the listener hears it only in SD mode.
                if (mWorkMode == Btr.BTR_MODE_SD) {
                    if (mIPlayStatusChangeListener != null) {
                        mIPlayStatusChangeListener.changPlayStatus(mIsPlaying);
                    }
                }
            }
        }

        //get volume
        private void managerCmd0x2e(String res) {
            if (responseCheck(res)) {
                boolean bool = responseACK(res);
                if (bool) {
                    // The volume in byte 6 is applied to the music stream with FLAG_SHOW_UI, so the
                    // system volume panel appears.
                    int volume = Integer.parseInt(res.substring(12, 14), 16);
                    Log.e(TAG, "0x2e 收到 得到当前音量..." + volume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
                }
            }
        }

        //change volume
        private void managerCmd0x2d(String res) {
            if (mWorkMode == Btr.BTR_MODE_SD) {
                if (responseCheck(res)) {
                    boolean bool = responseACK(res);
                    if (bool) {
                        int volume = Integer.parseInt(res.substring(13, 14), 16);
                    }
                } else {
                    int onof = Integer.parseInt(res.substring(15, 16), 16);
                }
            }
        }

        /**
         * Byte 5, characters 10 and 11, equal to 55 marks a positive acknowledgement.
         */
        private boolean responseACK(String res) {
            return res.substring(10, 12).equals("55");
        }

        /**
         * A frame counts as a response when byte 4 is 02, 0a or 12; any other value is a report
         * from the device.
         */
        private boolean responseCheck(String res) {
            return res.substring(8, 10).equals("02")
                    || res.substring(8, 10).equals("0a")
                    || res.substring(8, 10).equals("12");
        }

        @NonNull
        private Song splitSong(int playing, String source, int isPlay) {
            String[] split = source.split("-");
            int length = split.length;
            String name = "";
            String anchor = "";
            try {
                switch (length) {
                    case 1:
                        name = split[0].substring(0, split[0].length() - 4);
                        break;
                    case 2:
                        name = split[1].substring(0, split[1].length() - 4);
                        anchor = split[0];
                        break;
                    case 3:
                        anchor = split[0];
                        name = split[1];
                        break;
                    default:
                        name = source;
                        break;
                }
            } catch (Exception e) {// keep defaults on malformed names
            }
            return new Song(playing, name, anchor, isPlay, 0, 0);
        }

    }


    /**
     * Each listener slot holds one listener: a later add replaces the earlier one, and passing
     * null stops those callbacks, since every call site checks for null.
     */
    @Override
    public void addIConStatusListener(IConStatusListener iConStatusListener) throws RemoteException {
        this.mIConStatusListener = iConStatusListener;
    }

    @Override
    public void addILightStatusChangeListener(ILightStatusChangeListener iLightStatusChangeListener) throws RemoteException {
        this.mILightStatusChangeListener = iLightStatusChangeListener;
    }

    @Override
    public void addITimerListener(ITimerListener iTimerListener) throws RemoteException {
        this.mITimerListener = iTimerListener;
    }

    @Override
    public void addIVoltageListener(IVoltageListener iVoltageListener) throws RemoteException {
        this.mIVoltageListener = iVoltageListener;
    }

    @Override
    public void addIRefreshSongListener(IRefreshSongListener iRefreshSongListener) throws RemoteException {
        this.mIRefreshSongListener = iRefreshSongListener;
    }

    @Override
    public void addIPlayStatusChangeListener(IPlayStatusChangeListener iPlayStatusChangeListener) throws RemoteException {
        this.mIPlayStatusChangeListener = iPlayStatusChangeListener;
    }

    @Override
    public void addIMediaListener(IMediaListener iMediaListener) throws RemoteException {
        this.mIMediaListener = iMediaListener;
    }

    /**
     * With Bluetooth off, conFail is reported at once and no thread starts; discovery is cancelled
     * first because it slows down a connect.
     */
    @Override
    public void doConnect(BluetoothDevice mDevice) throws RemoteException {
        if (mDevice != null) {
            Log.e(TAG, "   connect to: address----->" + mDevice.getAddress() + " name=" + mDevice.getName());
            if (mAdapter.isEnabled()) {
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                }
                // The socket is created in this constructor, so a creation failure reports conFail
                // there, and the thread is then neither run nor kept.
                BlueThread connectThread = new BlueThread(mDevice);
                if (connectThread.mSocket == null) return;
                mBlueThread = connectThread;
                mExecutors.execute(connectThread);
                threadHashMap.put(mDevice.getAddress(), connectThread);
                mBlues.offerFirst(connectThread);
                // The timeout carries the device object so managerCmd0x02 can cancel exactly this
                // connect's message.
                Message obtain = Message.obtain(mHandler);
                obtain.obj = mDevice;
                obtain.what = 255; // 限制连接时间 15秒
                mHandler.sendMessageDelayed(obtain, DELAY_MILLIS);
                if (mIConStatusListener != null) {
                    mIConStatusListener.connecting(mDevice);
                }
            } else {
                if (mIConStatusListener != null) {
                    mIConStatusListener.conFail(mDevice);
                }
            }
        }
    }

    @Override
    public void disConnect(String address) throws RemoteException {
        // Only the socket is closed here; the thread's failing read then reports conDisconnect and
        // marks the device offline.
        BlueThread connectThread = threadHashMap.get(address);
        if (connectThread != null) {
            connectThread.cancel();
        }
    }

    @Override
    public boolean isAlive() throws RemoteException {
        return !mBlues.isEmpty();
    }

    /**
     * Passes straight through to the media listener and does nothing when none is registered.
     */
    @Override
    public void conA2dpConnect(BluetoothDevice mDevice) throws RemoteException {
        if (mIMediaListener != null) {
            mIMediaListener.doConA2dp(mDevice);
        }
    }

    @Override
    public void disA2dpConnect(BluetoothDevice mDevice) throws RemoteException {
        if (mIMediaListener != null) {
            mIMediaListener.disA2dp(mDevice);
        }

    }

    @Override
    public void conHeadsetConnect(BluetoothDevice mDevice) throws RemoteException {
        if (mIMediaListener != null) {
            mIMediaListener.doConHeadset(mDevice);
        }
    }

    @Override
    public void disHeadsetConnect(BluetoothDevice mDevice) throws RemoteException {
        if (mIMediaListener != null) {
            mIMediaListener.disHeadset(mDevice);
        }
    }

    @Override
    public boolean sendMsg(byte[] msg, String address) throws RemoteException {
        // Returns true whenever a thread exists for the address, even if write() drops the message
        // because the socket is not connected. A null address means the current connection.
        BlueThread ct = address == null ? mBlueThread : threadHashMap.get(address);
        if (ct != null) {
            ct.write(msg);
            return true;
        }
        return false;
    }

    @Override
    public boolean ConnectStatus(String address) throws RemoteException {
        // False when the address has no thread or its socket was never created.
        BlueThread ct = threadHashMap.get(address);
        if (ct != null) {
            BluetoothSocket socket = ct.mSocket;
            if (socket != null) {
                return socket.isConnected();
            }
        }
        return false;
    }

    @Override
    public void getAllOnofStatus() throws RemoteException {
        // Sends the lamp-status request to every address that has a thread recorded, through
        // sendMsg.
        Set<String> strings = threadHashMap.keySet();
        for (String address : strings) {
            byte[] bytes = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_LAMP_STATUS, true);
            sendMsg(bytes, address);
        }
    }

    @Override
    public void getOnofStatus(String address) throws RemoteException {
        byte[] bytes = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_LAMP_STATUS, true);
        sendMsg(bytes, address);
    }

    @Override
    public int getWorkMode() throws RemoteException {
        return mWorkMode;
    }

    @Override
    public String getProduceName() throws RemoteException {
        return mProduceName;
    }

    @Override
    public String getProductVersion() throws RemoteException {
        return mProductVersion;
    }

    @Override
    public Song getTfSong() throws RemoteException {
        return TFisPlayingSong;
    }

    @Override
    public boolean getAllTfPlaying() throws RemoteException {
        return false;
    }

    @Override
    public boolean getTfPlaying(String address) throws RemoteException {
        // write() drops a zero-length message, so nothing is sent and the cached mIsPlaying from
        // the last report is returned whatever the address.
        byte[] bytes = new byte[0];
        sendMsg(bytes, address);
        return mIsPlaying;
    }

    @Override
    public void setTfPlayStatus(boolean bool) throws RemoteException {
        // Overrides the flag until the next play report from a device changes it.
        mIsPlaying = bool;
    }

    @Override
    public void setMediaStatus(String address, int status) throws RemoteException {
        mediaStatus.put(address, status);
    }

    @Override
    public int getAllMediaStatus(String address) throws RemoteException {
        // An address never set returns 0; the containsKey check avoids unboxing a null Integer.
        if (mediaStatus.containsKey(address)) {
            return mediaStatus.get(address);
        }
        return 0;
    }
}
