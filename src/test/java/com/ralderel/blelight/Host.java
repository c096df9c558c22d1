package com.ralderel.blelight;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.db.DbHelper;
import com.ralderel.blelight.lamp.Lamp;
import com.ralderel.blelight.util.DbUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: Bluetooth on with its profile proxies, the
 * manifest's permissions granted as at install, started services kept running, and activities
 * launched the way the system launches them.
 */
public final class Host {

    /** The A2DP and headset proxies that Bluetooth hands the app. */
    public static BluetoothA2dp a2dp;
    public static BluetoothHeadset headset;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process: the app's singletons cleared, the manifest's permissions granted, Bluetooth
     * on with its A2DP and headset proxies.
     */
    public static BluetoothAdapter boot() throws PackageManager.NameNotFoundException {
        ReflectionHelpers.setStaticField(DbUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseActivity.class, "mToast", null);
        Application app = app();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return adapter;
    }

    /**
     * The launcher activity named by the manifest.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launchApp() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        keepStartedServices();
        controller.start().resume().visible();
        idle();
        return controller;
    }

    /**
     * The app started with the lamp's address cached from an earlier connection, so it connects
     * the lamp again; returns once the lamp's row is online and the link is quiet.
     */
    public static ActivityController<? extends Activity> launchConnected(Lamp lamp) throws Exception {
        lamp.inRange();
        app().getSharedPreferences("con_cache", Context.MODE_PRIVATE).edit()
                .putString("cache_device", lamp.getDevice().getAddress()).commit();
        ActivityController<? extends Activity> controller = launchApp();
        waitFor(() -> mainScreen(controller.get()).contains("Online"));
        settle(lamp);
        return controller;
    }

    /**
     * Runs the main looper until the app and the lamp have nothing more to say to each other.
     */
    public static void settle(Lamp lamp) {
        int quiet = 0;
        long end = System.currentTimeMillis() + 10000;
        while (quiet < 10) {
            idle();
            quiet = lamp.quiet() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the lamp's link did not settle");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric only records startService; Android keeps a started service running while
     * activities bind and unbind, so the host binds each one for as long as the test runs.
     */
    private static void keepStartedServices() {
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            app().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * What the main screen shows: the title, then each listed lamp's name and status, or the empty
     * text.
     */
    public static String mainScreen(Activity main) {
        StringBuilder screen = new StringBuilder(main.getString(R.string.app_name)).append('\n');
        ListView list = main.findViewById(R.id.lv_swipe);
        ListAdapter adapter = list.getAdapter();
        if (adapter.isEmpty()) {
            screen.append("  ").append(((TextView) list.getEmptyView()).getText()).append('\n');
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            screen.append("  ").append(((TextView) row.findViewById(R.id.tv_list_item_name)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.tv_list_item_online)).getText())
                    .append('\n');
        }
        return screen.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's and the lamp's threads work.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep();
        }
    }
}
