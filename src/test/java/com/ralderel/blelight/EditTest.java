/*
 * Robolectric tests of the lamp list's swipe menu (rename, timer, delete), the settings screen and
 * the timer screen. They drive the activities through views, dialogs and touch events, then check
 * the screen text, toasts, DbUtil rows and the bytes a Lamp holds under key 1 of its timers. The
 * private helpers at the bottom carry the gestures: swipe opens a row's menu and taps an item,
 * press taps a dialog button, timer opens TimerActivity for row 0, tap, pick and days work the
 * timer rows, and rows renders the timer list as text. swipe, press and click clear ShadowToast
 * first, so a null toast from them means that step showed none.
 */
package com.ralderel.blelight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.activity.SettingActivity;
import com.ralderel.blelight.activity.TimerActivity;
import com.ralderel.blelight.lamp.Lamp;
import com.ralderel.blelight.util.BluetoothUtil;
import com.ralderel.blelight.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * MAC is the address of the connected lamp. ROW is that address without its last character, so
     * ROW plus a letter or digit gives the addresses of the stored lamps.
     */
    private static final String MAC = "20:19:12:17:00:01";
    private static final String ROW = "20:19:12:17:00:0";
    /**
     * The text that rows() gives for a row whose switch is off and whose text reads Not set.
     */
    private static final String NONE = "-Not set|";

    @Test
    public void swipeMenuRenamesOpensTimerAndDeletesAConnectedLamp() throws Exception {
        Activity main = Host.launchConnected(lamp()).get();
        // Items 0, 1 and 2 of row 0's menu are rename, timer and delete, as the checks after each
        // swipe show.
        swipe(main, 0, 0);
        ((EditText) shadowOf(dialog()).getView()).setText("Desk");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Music Lamp\n  Desk - Online\n", Host.mainScreen(main));
        assertEquals("Desk", db().getBleLight(MAC).getName());
        swipe(main, 0, 1);
        assertEquals(TimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        swipe(main, 0, 2);
        assertEquals(text(R.string.action_del_question), shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // The disconnect does not happen at once, so the test polls the service until the lamp is
        // no longer linked before checking the screen.
        Host.waitFor(() -> !linked(main));
        assertEquals("Music Lamp\n  " + text(R.string.device_null) + "\n", Host.mainScreen(main));
        assertNull(db().getBleLight(MAC));
        // Deleting the lamp also removes its address from BluetoothUtil's cache.
        assertNull(BluetoothUtil.getCacheAddress(main));
    }

    @Test
    public void storedLampsListOnlineFirst() throws Exception {
        // B was set offline in stored(), and the online lamps are listed before it.
        assertEquals("Music Lamp\n  C - Online\n  A - Online\n  B - Offline\n", Host.mainScreen(stored()));
    }

    @Test
    public void swipeMenuRefusesOfflineLampsAndBlankNamesAndDeletesOfflineLampsAtOnce() throws Exception {
        Activity main = stored();
        String offline = text(R.string.device_off_online);
        // On an offline lamp, rename and timer only toast device_off_online and open nothing,
        // while delete removes the lamp at once without asking.
        assertEquals(offline, swipe(main, 2, 0));
        assertEquals(offline, swipe(main, 2, 1));
        assertNull(dialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(text(R.string.action_del_device_success), swipe(main, 2, 2));
        assertNull(dialog());
        assertNull(db().getBleLight(ROW + "B"));
        swipe(main, 0, 0);
        ((EditText) shadowOf(dialog()).getView()).setText("  ");
        // A name of only spaces counts as blank: OK toasts action_cancel_set, and the stored name
        // stays C.
        assertEquals(text(R.string.action_cancel_set), press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("C", db().getBleLight(ROW + "C").getName());
        // After the refused rename, the screen reports C offline, and its timer item is refused.
        assertEquals(offline, swipe(main, 0, 1));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Music Lamp\n  C - Offline\n  A - Online\n", Host.mainScreen(main));
    }

    @Test
    public void settingsShowProductAndVersionAndTheVersionRowToasts() throws Exception {
        Host.boot();
        Activity main = Host.launchApp().get();
        main.findViewById(R.id.ib_actionBar_setting).performClick();
        Activity settings = Host.launch(SettingActivity.class, shadowOf(main).getNextStartedActivity()).get();
        ListView list = settings.findViewById(R.id.lv_settings);
        String rows = "";
        // Each settings row's tv_large_info text is joined with |, so both expected rows can be
        // compared in one string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_large_info)).getText() + "|";
        }
        assertEquals(text(R.string.action_settings_info) + "|" + text(R.string.action_settings_soft_version) + "|", rows);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The first row gives no toast; only the version row reports that the app is the latest.
        assertNull(ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(text(R.string.action_settings_is_last_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerLoadsTimerOneSavesItOnceAndDeletesIt() throws Exception {
        // Days 5 (bits 0 and 2), row 2 not set, row 3 at 22:15, and a last byte of 1 with only row
        // 0 switched on.
        Lamp lamp = lamp(5, 255, 255, 22, 15, 1);
        Activity timer = timer(Host.launchConnected(lamp).get(), lamp);
        // Row 4 shows Mon Wed for the days byte 5, and rows 0 and 1 follow the last byte 1: row 0
        // on, row 1 off.
        assertEquals("+Set|" + NONE + NONE + "+22:15|+Mon Wed|", rows(timer));
        tap(timer, 1, lamp);
        pick(timer, 2, 7, 30, lamp);
        assertEquals("+Set|+Set|+07:30|+22:15|+Mon Wed|", rows(timer));
        assertEquals(text(R.string.action_set_success), click(timer, R.id.bt_timer_save, lamp));
        // Switching row 1 on turns the last byte from 1 into 3, and the picked 07:30 goes into
        // bytes 1 and 2. The days and 22:15 are kept.
        assertTimer(lamp, 5, 7, 30, 22, 15, 3);
        // The lamp's copy is overwritten with zeros. Saving the unchanged timer again must send
        // nothing, so the zeros stay.
        lamp.timers.put(1, new byte[6]);
        click(timer, R.id.bt_timer_save, lamp);
        assertTimer(lamp, 0, 0, 0, 0, 0, 0);
        // Deleting removes key 1 from the lamp and shows every row as Not set and off.
        assertEquals(text(R.string.action_reset_timer_success), click(timer, R.id.bt_timer_del, lamp));
        assertFalse(lamp.timers.containsKey(1));
        assertEquals(NONE + NONE + NONE + NONE + NONE, rows(timer));
    }

    @Test
    public void theSameTimerSavedOnOneLampIsStillSentToTheNext() throws Exception {
        // The same edits as in the previous test first save this timer on the first lamp.
        Lamp first = lamp(5, 255, 255, 22, 15, 1);
        Activity main = Host.launchConnected(first).get();
        Activity timer = timer(main, first);
        tap(timer, 1, first);
        pick(timer, 2, 7, 30, first);
        click(timer, R.id.bt_timer_save, first);
        first.leave();
        Host.waitFor(() -> Host.mainScreen(main).contains("Offline"));
        // The first lamp is forgotten, and a second address holding identical timer bytes is
        // stored as offline, so the app must connect to it from the list.
        db().delOneLight(MAC);
        Lamp next = new Lamp(ROW + "9", "V2.1.0B05");
        next.timers.put(1, bytes(5, 255, 255, 22, 15, 1));
        next.inRange();
        db().insertOneLight(ROW + "9");
        db().updateOneOnline(ROW + "9", 0);
        Activity again = Host.launchApp().get();
        ListView list = again.findViewById(R.id.lv_swipe);
        // Tapping the stored offline lamp opens a dialog; its OK leads to the row showing Online.
        list.performItemClick(list.getChildAt(0), 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> Host.mainScreen(again).contains("Online"));
        timer = timer(again, next);
        tap(timer, 1, next);
        pick(timer, 2, 7, 30, next);
        // The memory of the last saved timer must not carry over to a different lamp, so the
        // identical timer is sent again and succeeds.
        assertEquals(text(R.string.action_set_success), click(timer, R.id.bt_timer_save, next));
        assertTimer(next, 5, 7, 30, 22, 15, 3);
    }

    @Test
    public void timerShowsWeekDaysInBitOrderMondayFirst() throws Exception {
        // A days byte of 255 and, below, one of 0 both show the repeat row as Not set; 127, all
        // seven bits, shows Every day.
        Lamp lamp = lamp(255, 7, 30, 255, 255, 1);
        Activity main = Host.launchConnected(lamp).get();
        String head = "+Set|" + NONE + "+07:30|" + NONE;
        assertEquals(head + NONE, rows(timer(main, lamp)));
        lamp.timers.put(1, bytes(0, 7, 30, 255, 255, 1));
        assertEquals(head + NONE, rows(timer(main, lamp)));
        lamp.timers.put(1, bytes(127, 7, 30, 255, 255, 1));
        Activity timer = timer(main, lamp);
        assertEquals(head + "+Every day|", rows(timer));
        // Ticking items 1 and 6 out of an every-day timer yields exactly 66, bits 1 and 6 (Tue
        // Sun). So the dialog opened by switching the row back on starts with no day ticked.
        days(timer, lamp, 1, 6);
        assertEquals(head + "+Tue Sun|", rows(timer));
        click(timer, R.id.bt_timer_save, lamp);
        assertTimer(lamp, 66, 7, 30, 255, 255, 1);
        days(timer, lamp, 0, 1, 2, 3, 4, 5, 6);
        assertEquals(head + "+Every day|", rows(timer));
        click(timer, R.id.bt_timer_save, lamp);
        assertTimer(lamp, 127, 7, 30, 255, 255, 1);
    }

    @Test
    public void timerNeedsAFlagAndOneFullySetTimeToSaveOrDelete() throws Exception {
        // No days are set, and the on time has only its hour (minute 255), so neither time is
        // fully set.
        Lamp lamp = lamp(0, 7, 255, 255, 255, 1);
        Activity timer = timer(Host.launchConnected(lamp).get(), lamp);
        String fail = text(R.string.action_set_fail);
        // Without a fully set time, both save and delete fail.
        assertEquals(fail, click(timer, R.id.bt_timer_save, lamp));
        assertEquals(fail, click(timer, R.id.bt_timer_del, lamp));
        // Tapping row 0 switches its flag off, so even after row 3 gets 22:15 the save fails and
        // the lamp keeps its bytes.
        tap(timer, 0, lamp);
        pick(timer, 3, 22, 15, lamp);
        assertEquals(fail, click(timer, R.id.bt_timer_save, lamp));
        assertTimer(lamp, 0, 7, 255, 255, 255, 1);
        tap(timer, 0, lamp);
        // With row 0 back on and one fully set time, saving succeeds, and only bytes 3 and 4
        // change.
        assertEquals(text(R.string.action_set_success), click(timer, R.id.bt_timer_save, lamp));
        assertTimer(lamp, 0, 7, 255, 22, 15, 1);
    }

    /**
     * The optional values become the lamp's timer 1, six bytes: the day bits with Monday at bit 0,
     * the hour and minute shown in row 2, the hour and minute shown in row 3, and a last byte that
     * is 1 with only row 0 on and 3 with rows 0 and 1 on. A time byte of 255 shows as not set.
     */
    private static Lamp lamp(int... timer) throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, "V2.1.0B05");
        if (timer.length > 0) {
            lamp.timers.put(1, bytes(timer));
        }
        return lamp;
    }

    private static Activity stored() throws Exception {
        Host.boot();
        // Three lamps, A, B and C, are stored with their letter as their name; only B is then set
        // offline.
        for (String name : new String[]{"A", "B", "C"}) {
            db().insertOneLight(ROW + name);
            db().updateOneName(ROW + name, name);
        }
        db().updateOneOnline(ROW + "B", 0);
        return Host.launchApp().get();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 255 is stored as the byte -1.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void assertTimer(Lamp lamp, int... timer) {
        // Compares against the bytes held under key 1 of the lamp's timers.
        assertArrayEquals(bytes(timer), lamp.timers.get(1));
    }

    private static DbUtil db() {
        return DbUtil.getInstance(Host.app());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    private static boolean linked(Activity main) {
        try {
            // A RemoteException becomes an AssertionError, so a failed call fails the test instead
            // of reading as not linked.
            return ((BaseActivity) main).mIBlueService.ConnectStatus(MAC);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the row's swipe menu, taps the item; returns its toast. */
    private static String swipe(Activity main, int row, int item) {
        // Cleared first, so a null result means this step showed no toast.
        ShadowToast.reset();
        ListView list = main.findViewById(R.id.lv_swipe);
        // Child 1 of this row container is its menu, one view per item; the item is clicked there
        // after the gesture.
        ViewGroup child = (ViewGroup) list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x 300, then a move to x 100: 200 pixels left and sideways past the touch slop,
        // which SwipeMenuListView takes as a swipe that slides the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
        ((ViewGroup) child.getChildAt(1)).getChildAt(item).performClick();
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String press(int button) {
        ShadowToast.reset();
        // Clicks a button of the most recent AlertDialog, the one opened by the step before.
        dialog().getButton(button).performClick();
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Activity timer(Activity main, Lamp lamp) {
        // Item 1 of row 0's menu starts TimerActivity, which is launched from the intent the main
        // screen recorded.
        swipe(main, 0, 1);
        Activity timer = Host.launch(TimerActivity.class, shadowOf(main).getNextStartedActivity()).get();
        Host.settle(lamp);
        return timer;
    }

    /** Each row: switch (+ on, - off) and text. */
    private static String rows(Activity timer) {
        ListView list = timer.findViewById(R.id.lv_timer);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView on = row.findViewById(R.id.iv_list_item_iconSwitch);
            // The switch counts as on only when its drawable came from kaiguan_open_kongzhi; any
            // other image gives -.
            rows.append(shadowOf(on.getDrawable()).getCreatedFromResId() == R.mipmap.kaiguan_open_kongzhi ? '+' : '-')
                    .append(((TextView) row.findViewById(R.id.tv_list_item_online)).getText().toString().trim()).append('|');
        }
        return rows.toString();
    }

    private static void tap(Activity timer, int row, Lamp lamp) {
        ListView list = timer.findViewById(R.id.lv_timer);
        // Clicks the switch icon of a visible timer row, not the row itself.
        list.getChildAt(row).findViewById(R.id.iv_list_item_iconSwitch).performClick();
        Host.settle(lamp);
    }

    private static String click(Activity timer, int button, Lamp lamp) {
        ShadowToast.reset();
        timer.findViewById(button).performClick();
        Host.settle(lamp);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void pick(Activity timer, int row, int hour, int minute, Lamp lamp) {
        tap(timer, row, lamp);
        // Tapping a time row opens a TimePickerDialog; its time is set, then confirmed with OK.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Repeat row off, on again: ticks the days in its dialog, OK. */
    private static void days(Activity timer, Lamp lamp, int... items) {
        // Two taps turn the repeat row off and back on, which opens the week dialog.
        tap(timer, 4, lamp);
        tap(timer, 4, lamp);
        ListView week = (ListView) shadowOf(dialog()).getView();
        for (int i : items) {
            // Item i is the day of bit i, so index 0 is Monday.
            week.performItemClick(week.getChildAt(i), i, i);
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
