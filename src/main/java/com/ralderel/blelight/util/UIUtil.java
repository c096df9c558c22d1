package com.ralderel.blelight.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;

import com.ralderel.blelight.R;

import java.util.Locale;

/**
 * Screen and system helpers shared by the application and the screens.
 */
public class UIUtil {

    /**
     * Shows the app's texts in the phone's language.
     */
    public static void setLocalLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * True where the window can colour its status bar (Lollipop and later).
     */
    public static boolean CheckSdkVersion(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tints the status bar with the app's status colour where the system allows it.
     */
    public static void isShowSystemBarTint(Activity activity) {
        if (CheckSdkVersion(activity)) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.bg_status_color));
        }
    }

    /**
     * The phone's music volume.
     */
    public static int getPhoneVolume(AudioManager audioManager) {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
