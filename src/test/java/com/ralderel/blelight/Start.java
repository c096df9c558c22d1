package com.ralderel.blelight;

import android.app.Activity;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, from its manifest, with the stand-in lamp in range, and prints
 * the main screen. Not a test: run it with mvn -B -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.boot();
        new Lamp("20:19:12:17:00:01", "A1_V2.1.0B05", "Lamp Band-Morning Light.mp3").inRange();
        final Activity main = Host.launchApp().get();
        Host.waitFor(() -> ((BaseActivity) main).mISongService != null);
        System.out.println(Host.mainScreen(main));
    }
}
