/*
 * Calls methods of BluetoothA2dp, BluetoothHeadset and BluetoothDevice through reflection: each
 * wrapper looks the method up by name, makes it accessible, invokes it on the given proxy or
 * device and returns its boolean result. When the lookup or the call fails, the wrapper prints the
 * stack trace and returns false. The headset bind wrapper is the exception: it returns true when
 * its method is absent. Two further helpers filter devices by name and read a device address kept
 * in private shared preferences.
 */
package com.ralderel.blelight.util;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bluetooth util
 */

public class BluetoothUtil {
    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private BluetoothUtil() {
    }

    public static boolean AckAddress(BluetoothDevice device) {
        // A null device, or one whose name is null, is rejected before any substring test.
        if (device == null || device.getName() == null)
            return false;

        // Accepts a name that contains either fixed substring anywhere in it; the match is
        // case-sensitive.
        if (device.getName().contains("Smart Tiger S") || device.getName().contains("Music Lamp"))

            return true;

        return false;
    }


    public static boolean bluetoothDoBindA2dp(BluetoothA2dp bluetoothA2dp) {
        Class<BluetoothA2dp> cls = BluetoothA2dp.class;
        Method method;
        boolean result = false;
        try {
            // getDeclaredMethod finds only methods declared on BluetoothA2dp itself, not inherited
            // ones; if the method is missing, result stays false.
            method = cls.getDeclaredMethod("doBind");
            method.setAccessible(true);
            // A null proxy makes invoke throw NullPointerException, which none of these catch
            // blocks handle, so it reaches the caller.
            result = (boolean) method.invoke(bluetoothA2dp);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean bluetoothA2dpConnect(BluetoothA2dp bluetoothA2dp, BluetoothDevice device) {
        Class<BluetoothA2dp> cls = BluetoothA2dp.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("connect", BluetoothDevice.class);
            method.setAccessible(true);
            // The device is passed as the single BluetoothDevice argument, and the returned
            // Boolean is unboxed into result.
            result = (boolean) method.invoke(bluetoothA2dp, device);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A2dp Disconnect
     *
     * @param bluetoothA2dp Specify a connected A2dp
     * @param device        Specify a connected A2dp device
     * @return
     */
    public static boolean bluetoothA2dpDisconnect(BluetoothA2dp bluetoothA2dp, BluetoothDevice device) {
        Class<BluetoothA2dp> cls = BluetoothA2dp.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("disconnect", BluetoothDevice.class);
            method.setAccessible(true);
            // Uses the same lookup-and-invoke steps as bluetoothA2dpConnect, so a reflection
            // failure again yields false rather than an exception.
            result = (boolean) method.invoke(bluetoothA2dp, device);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean bluetoothDoBindHeadset(BluetoothHeadset bluetoothHeadset) {
        Class<BluetoothHeadset> cls = BluetoothHeadset.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("doBind");
            method.setAccessible(true);
            result = (boolean) method.invoke(bluetoothHeadset);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Unlike the other wrappers, a missing doBind is reported as true, so the caller gets
            // the same value as after a successful bind.
            result = true;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean bluetoothHeadsetConnect(BluetoothHeadset bluetoothHeadset, BluetoothDevice device) {
        Class<BluetoothHeadset> cls = BluetoothHeadset.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("connect", BluetoothDevice.class);
            method.setAccessible(true);
            // Mirrors the A2DP connect wrapper; only the class the method is looked up on differs.
            result = (boolean) method.invoke(bluetoothHeadset, device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean bluetoothHeadsetDisconnect(BluetoothHeadset bluetoothHeadset, BluetoothDevice device) {
        Class<BluetoothHeadset> cls = BluetoothHeadset.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("disconnect", BluetoothDevice.class);
            method.setAccessible(true);
            result = (boolean) method.invoke(bluetoothHeadset, device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static boolean bluetoothRemoveBond(BluetoothDevice device) {
        Class<BluetoothDevice> cls = BluetoothDevice.class;
        Method method;
        boolean result = false;
        try {
            method = cls.getDeclaredMethod("removeBond");
            method.setAccessible(true);
            // removeBond is invoked on the device itself, with no profile proxy involved.
            result = (boolean) method.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getCacheAddress(Context context) {
        // MODE_PRIVATE keeps the con_cache file to this app; getString returns null if
        // cache_device has never been stored.
        SharedPreferences preferences = context.getSharedPreferences("con_cache", Context.MODE_PRIVATE);
        return preferences.getString("cache_device", null);
    }

}
