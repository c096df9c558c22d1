/*
 * Starts the app, or a single settings screen, under Robolectric and checks which service
 * references a screen holds. One test stores a lamp marked offline in the app's database before
 * launch and expects both services bound and that lamp listed as offline. The other leaves a
 * screen early and expects neither reference set.
 */
package com.ralderel.blelight;

import android.app.Activity;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.activity.SettingActivity;
import com.ralderel.blelight.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTheStoredLampsWithBothServicesBound() throws Exception {
        Host.boot();
        DbUtil db = DbUtil.getInstance(Host.app());
        db.insertOneLight("20:19:12:17:00:01");
        db.updateOneOnline("20:19:12:17:00:01", 0);

        Activity main = Host.launchApp().get();

        assertNotNull(((BaseActivity) main).mIBlueService);
        assertNotNull(((BaseActivity) main).mISongService);
        assertEquals("Music Lamp\n  Music Lamp - Offline\n", Host.mainScreen(main));
    }

    @Test
    public void aScreenLeftBeforeItsServiceConnectsUnbindsIt() throws Exception {
        Host.boot();
        // The screen is paused before Host.idle() runs, so it has already left when queued work is
        // processed; both fields must then stay null.
        BaseActivity settings = Robolectric.buildActivity(SettingActivity.class).create().start().resume().pause().get();
        Host.idle();
        assertNull(settings.mIBlueService);
        assertNull(settings.mISongService);
    }
}
