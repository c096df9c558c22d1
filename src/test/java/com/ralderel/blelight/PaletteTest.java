/*
 * Drives the lamp list and the palette screen under Robolectric against an in-memory lamp, and
 * checks both what the screen shows and what state the lamp ends in. Each test first sets the
 * lamp's public fields. It then opens the screen through the main list, so the app reads that
 * state from the lamp. Actions go through small helpers that click, touch or move the brightness
 * bar and call Host.settle(lamp) before the test asserts on the lamp's fields.
 */
package com.ralderel.blelight;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralderel.blelight.activity.PaletteActivity;
import com.ralderel.blelight.lamp.Lamp;
import com.ralderel.blelight.ui.SwitchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    /**
     * Rebuilt before each test with no songs, so every test starts from the lamp's defaults: on,
     * colour mode 1 and colour {0, 255, 128, 0}.
     */
    private Lamp lamp;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        lamp = new Lamp("20:19:12:17:00:01", "V1.0");
    }

    @Test
    public void rowSwitchTurnsTheLampOffAndOnAndAnOfflineRowOnlyToasts() throws Exception {
        Activity main = Host.launchConnected(lamp).get();
        ListView list = main.findViewById(R.id.lv_swipe);
        tap(list.getChildAt(0).findViewById(R.id.iv_list_item_iconSwitch));
        assertFalse(lamp.lampOn);
        tap(list.getChildAt(0).findViewById(R.id.iv_list_item_iconSwitch));
        assertTrue(lamp.lampOn);
        // Ending the lamp's thread makes the app's read on the link fail; after the row shows
        // Offline, its switch only raises a toast.
        lamp.leave();
        Host.waitFor(() -> Host.mainScreen(main).contains("Offline"));
        list.getChildAt(0).findViewById(R.id.iv_list_item_iconSwitch).performClick();
        assertEquals("Device is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paletteShowsTheLampsStateWithTheBrightnessFromItsAlpha() throws Exception {
        lamp.lampOn = false;
        lamp.colourMode = 0;
        lamp.argb[0] = 40;
        PaletteActivity p = open();
        // With the lamp off in white mode, the bar shows the alpha 40 as it is, and the rhythm
        // switch shows no text.
        assertEquals("OFF | White |  | 40", screen(p));
    }

    @Test
    public void paletteControlsChangeTheLamp() throws Exception {
        setArgb(0, 0, 0, 255);
        PaletteActivity p = open();
        tap(p.findViewById(R.id.bt_onof));
        assertFalse(lamp.lampOn);
        tap(p.findViewById(R.id.bt_onof));
        assertTrue(lamp.lampOn);
        // A touch at (170, 170) on the palette picks {0, 255, 128, 0}, replacing the blue set
        // above.
        touch(p);
        assertArrayEquals(new int[]{0, 255, 128, 0}, lamp.argb);
        bar(p, 50);
        // Half brightness halves each channel of that colour: 255 becomes 127 and 128 becomes 64.
        assertArrayEquals(new int[]{0, 127, 64, 0}, lamp.argb);
        tap(p.findViewById(R.id.iv_color_palette_switch));
        assertEquals(0, lamp.colourMode);
        tap(p.findViewById(R.id.iv_color_rhythm_switch));
        assertEquals(1, lamp.rhythm);
        // The bar now reads 49, the share of 127 in 255.
        assertEquals("ON | White | Rhythm | 49", screen(p));
        tap(p.findViewById(R.id.iv_color_palette_switch));
        tap(p.findViewById(R.id.iv_color_rhythm_switch));
        assertEquals(1, lamp.colourMode);
        assertEquals(0, lamp.rhythm);
    }

    @Test
    public void inRhythmModeWhileMusicPlaysThePaletteAndBarOnlyToast() throws Exception {
        lamp.workMode = 3;
        lamp.playing = true;
        lamp.rhythm = 1;
        setArgb(0, 0, 0, 255);
        PaletteActivity p = open();
        touch(p);
        assertEquals(p.getString(R.string.action_rhythm_off), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        bar(p, 50);
        assertEquals(p.getString(R.string.action_rhythm_off), ShadowToast.getTextOfLatestToast());
        // Neither action reached the lamp, so its colour is still the blue set before opening.
        assertArrayEquals(new int[]{0, 0, 0, 255}, lamp.argb);
    }

    @Test
    public void brightnessScalesTheColourTheLampReportedWithAFloorOf8() throws Exception {
        setArgb(0, 0x33, 0x19, 0);
        PaletteActivity p = open();
        // 0x33 is 51, and 51 of 255 gives the starting progress of 20.
        assertEquals(20, ((ProgressBar) p.findViewById(R.id.sb_brightness)).getProgress());
        bar(p, 100);
        // Full brightness stretches the colour until red is 255 and keeps the ratio: green becomes
        // 25 × 255 / 51 = 125.
        assertArrayEquals(new int[]{0, 255, 125, 0}, lamp.argb);
        bar(p, 50);
        assertArrayEquals(new int[]{0, 127, 62, 0}, lamp.argb);
        bar(p, 3);
        // A progress of 3 acts as 8: 8% of 255 is 20 and 8% of 125 is 10.
        assertArrayEquals(new int[]{0, 20, 10, 0}, lamp.argb);
        // In white mode the bar value goes into alpha, as the last array shows.
        tap(p.findViewById(R.id.iv_color_palette_switch));
        bar(p, 50);
        touch(p);
        assertArrayEquals(new int[]{50, 112, 112, 112}, lamp.argb);
    }

    @Test
    public void aReportedColourIsScaledByItsExactRatioTo255() throws Exception {
        setArgb(0, 0x80, 0x40, 0);
        PaletteActivity p = open();
        bar(p, 100);
        // 0x80 is 128 and 0x40 is 64, so both are scaled by 255/128: 128 becomes 255 and 64
        // becomes 128.
        assertArrayEquals(new int[]{0, 255, 128, 0}, lamp.argb);
    }

    /**
     * Clicks the first row of the main list, then launches the intent that click started as a
     * PaletteActivity.
     */
    private PaletteActivity open() throws Exception {
        Activity main = Host.launchConnected(lamp).get();
        ListView list = main.findViewById(R.id.lv_swipe);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PaletteActivity p = Host.launch(PaletteActivity.class, shadowOf(main).getNextStartedActivity()).get();
        Host.settle(lamp);
        return p;
    }

    private void setArgb(int... argb) {
        // The lamp's argb array is final, so new values are copied into it rather than replacing
        // it.
        System.arraycopy(argb, 0, lamp.argb, 0, 4);
    }

    private void tap(View view) {
        view.performClick();
        Host.settle(lamp);
    }

    private void touch(Activity p) {
        // One ACTION_DOWN at (170, 170) is all the palette gets to pick a colour.
        p.findViewById(R.id.iv_color_palette).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 170, 170, 0));
        Host.settle(lamp);
    }

    private void bar(Activity p, int progress) {
        // Calling setProgressInternal with fromUser true makes the bar's listener see a change
        // from the user, which setProgress would report as not from the user; the last argument
        // turns animation off.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, p.findViewById(R.id.sb_brightness), "setProgressInternal",
                from(int.class, progress), from(boolean.class, true), from(boolean.class, false));
        Host.settle(lamp);
    }

    private static String screen(Activity p) {
        // Joins the on/off button text, both switch texts and the bar's progress with " | ", so
        // one string checks the whole screen.
        return ((Button) p.findViewById(R.id.bt_onof)).getText() + " | "
                + ((SwitchImageView) p.findViewById(R.id.iv_color_palette_switch)).getText() + " | "
                + ((SwitchImageView) p.findViewById(R.id.iv_color_rhythm_switch)).getText() + " | "
                + ((ProgressBar) p.findViewById(R.id.sb_brightness)).getProgress();
    }
}
