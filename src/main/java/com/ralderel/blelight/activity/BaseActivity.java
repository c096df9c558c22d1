/*
 * Base screen for activities that talk to a Bluetooth service and a music service. onCreate checks
 * for a Bluetooth adapter, asks the user to enable it if needed, and starts both services.
 * RegisterService binds only BlueService; its connection callback then binds SongService, so the
 * two bindings are chained. Subclasses hook in through aliveIBlueService and aliveISongService
 * after each connection. Voltage and signal callbacks arrive on binder threads and are forwarded
 * through mHandler so toasts show on the UI thread. sendMsg routes bytes through BlueService and,
 * when a send fails, marks the light offline in DbUtil and notifies updateOnlineCallBack.
 */
package com.ralderel.blelight.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.ralderel.blelight.IBlueService;
import com.ralderel.blelight.IMediaErrorListener;
import com.ralderel.blelight.ISongService;
import com.ralderel.blelight.IVoltageListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.service.BlueService;
import com.ralderel.blelight.service.SongService;
import com.ralderel.blelight.util.DbUtil;
import com.ralderel.blelight.util.UIUtil;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean mIsBond = false;
    /**
     * Both service fields stay null until their connection callback runs and are reset to null on
     * disconnect, so callers such as sendMsg must check for null.
     */
    public IBlueService mIBlueService = null;
    public ISongService mISongService = null;
    protected AudioManager mAudioManager = null;
    protected DbUtil mDbUtil = null;
    protected BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Optional; sendMsg only calls it when it has been set and the database update reported
     * success.
     */
    protected UpdateOnlineCallBack updateOnlineCallBack;
    /**
     * Static, so every activity shares one toast. A new text replaces the one on screen instead of
     * queuing. It is created with the application context, so it holds no activity.
     */
    private static Toast mToast = null;

    protected interface UpdateOnlineCallBack{
        void update(String address);
    }

    public void setUpdateOnlineCallBack(UpdateOnlineCallBack updateOnlineCallBack) {
        this.updateOnlineCallBack = updateOnlineCallBack;
    }

    /**
     * The Handler is built on the looper of the thread that creates the activity, which is the
     * main thread. Messages posted from binder threads therefore run here. A value of 0 gives the
     * signal-lost toast and 2000 to 3550 gives the low-voltage toast. For example, 3400 shows the
     * low-voltage toast, while 1800 passes the listener's <= 3550 check but shows nothing.
     */
    private Handler mHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // obj is the Integer boxed by obtainMessage in the listeners; a voltage of 0 also
                // lands in the first branch, since both listeners use what 1.
                int value = (int) msg.obj;
                if (value == 0) {//设备断联
                    showToast(getResources().getString(R.string.device_signal_weak),false);
                } else if (value >= 2000 && value <= 3550){ //电池电量低
                    showToast(getResources().getString(R.string.device_voltage_low),false);
                }
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtil.CheckSdkVersion(this);
        UIUtil.isShowSystemBarTint(this);
        //获取音量管理对象
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //初始化数据库工具类 DbUtil
        mDbUtil = DbUtil.getInstance(getApplicationContext());
        //获取蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //如果蓝牙适配对象为空 提示设备不支持蓝牙功能
        if (mBluetoothAdapter == null) {
            showToast(getString(R.string.bluetooth_is_fail),false);
            // finish only schedules the close; the rest of onCreate still runs and still starts
            // both services.
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {//如果未打开
            // The request is started with plain startActivity, so this activity gets no result
            // telling it whether the user agreed.
            openBluetoothAdapter();
        }
        //开启相应服务
        if (mSongIntent == null) {
            mSongIntent = new Intent(this, SongService.class);
        }
        // Starting the services, and not only binding them, keeps them running after
        // unRegisterService unbinds in a subclass's onPause.
        startService(mSongIntent);
        if (mBlueIntent == null) {
            mBlueIntent = new Intent(this, BlueService.class);
        }
        startService(mBlueIntent);
    }

    protected void openBluetoothAdapter() {
        showToast(getString(R.string.bluetooth_starting),false);
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivity(intent);
    }

    /**
     * The toast is created on the first call only; later calls replace its text and show it again.
     * A gravity set by isCenter stays on the shared toast.
     */
    public void showToast(String text,boolean isCenter) {
        if(mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        }else{
            mToast.setText(text);
        }
        if(isCenter){
            mToast.setGravity(Gravity.CENTER_HORIZONTAL,0,0);
        }
        mToast.show();
    }

    protected void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * The address travels under the "mac" extra, which PlayerActivity reads back in onCreate.
     */
    public void startActivity(String address, Class c) {
        Intent intent = new Intent(this, c);
        intent.putExtra("mac", address);
        startActivity(intent);
    }

    private Intent mSongIntent = null;
    private Intent mBlueIntent = null;

    protected void RegisterService() {
        if (mBlueIntent == null) {
            mBlueIntent = new Intent(this, BlueService.class);
        }
        // BIND_AUTO_CREATE creates the service if needed; mBlueConn receives the binder
        // asynchronously, and only then is SongService bound.
        bindService(mBlueIntent, mBlueConn, BIND_AUTO_CREATE);
    }

    protected void unRegisterService() {
        // mIsBond is set once SongService is bound, which happens only after BlueService
        // connects. BlueService is bound from RegisterService and is always unbound here.
        if (mIsBond) {
            if (mSongConn != null) {
                unbindService(mSongConn);
            }
            mIsBond = false;
        }
        if (mBlueConn != null) {
            unbindService(mBlueConn);
        }
    }

    private ServiceConnection mSongConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            mISongService = ISongService.Stub.asInterface(iBinder);
            try {
                // postErrorStatus runs on a binder thread, so the toast is moved onto the UI
                // thread first.
                mISongService.addIMediaErrorListener(new IMediaErrorListener.Stub() {
                    @Override
                    public void postErrorStatus() throws RemoteException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.this.showToast(getResources().getString(R.string.music_error),true);
                            }
                        });
                    }
                });
                // The subclass hook runs after the error listener is added; if either remote call
                // throws, the catch below swallows it and mIsBond is still set.
                aliveISongService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (!mIsBond) {
                mIsBond = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected is called when the service process dies, not when this
            // activity unbinds.
            mISongService = null;
        }
    };
    private ServiceConnection mBlueConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            mIBlueService = IBlueService.Stub.asInterface(iBinder);
            if (mSongIntent == null) {
                mSongIntent = new Intent(BaseActivity.this, SongService.class);
            }
            // Binding SongService from inside this callback guarantees mIBlueService is already
            // assigned when aliveISongService runs.
            bindService(mSongIntent, mSongConn, BIND_AUTO_CREATE);
            // Setting the flag right after bindService means an unRegisterService before
            // SongService connects still unbinds mSongConn.
            mIsBond = true;
            try {
                aliveIBlueService();
                mIBlueService.addIVoltageListener(new IVoltageListener.Stub() {
                    @Override
                    public void VoltageChange(int Voltage) throws RemoteException {
                        // Only readings of 3550 or less are forwarded; mHandler then narrows them
                        // to the 2000 to 3550 range for the toast.
                        if(Voltage <= 3550) { //当设备电量不高于3550 调用mHander发送消息
                            mHandler.obtainMessage(1,Voltage).sendToTarget();
                        }
                    }

                    @Override
                    public void SignalChange(int Signal) throws RemoteException {
                        if (Signal == 0){//设备断联时 调用mHander发送消息
                            mHandler.obtainMessage(1,Signal).sendToTarget();
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIBlueService = null;
            if (mIsBond) {
                mIsBond = false;
            }
        }
    };

    /**
     * Both hooks are empty here; overrides may throw RemoteException, which the connection
     * callbacks catch and print.
     */
    protected void aliveISongService() throws RemoteException {

    }

    protected void aliveIBlueService() throws RemoteException {

    }

    /**
     * Does nothing while BlueService is unbound. A false result from the service means the send
     * failed; the light's online flag is then set to 0 in the database. The callback runs only
     * when that update reports success. A RemoteException is printed and otherwise ignored.
     */
    public void sendMsg(final String address, byte[] msg) {
        try {
            if(mIBlueService != null) {
                boolean isSuccess = mIBlueService.sendMsg(msg, address);
                if (!isSuccess){
                    showToast(getResources().getString(R.string.con_status_disconnect),false);
                    boolean isOk = mDbUtil.updateOneOnline(address, 0);//更新数据库灯的在线状态
                    if (isOk && updateOnlineCallBack != null){//回调更新灯的在线状态
                        updateOnlineCallBack.update(address);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
