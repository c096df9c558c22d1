/*
 * Drives the app's lamp handling end to end under Robolectric. Every test first calls Host.boot
 * for a fresh process with Bluetooth on, builds one or more simulated Lamp peers, and reaches the
 * app through Host's launch helpers. It then acts as the user or the system, with taps, dialog
 * buttons and Bluetooth broadcasts, and checks whole main-screen strings from Host.mainScreen,
 * toasts, the DbUtil rows and the lamp's recorded state. Lamp.inRange precedes every connection a
 * test expects to succeed, and Lamp.refuse every one it expects to fail. Host.waitFor and
 * Host.settle pump the main looper while the app's and the lamp's threads work, and give up after
 * ten wall-clock seconds.
 */
package com.ralderel.blelight;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.activity.SettingActivity;
import com.ralderel.blelight.lamp.Lamp;
import com.ralderel.blelight.service.BlueService;
import com.ralderel.blelight.util.BluetoothUtil;
import com.ralderel.blelight.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the framework classes, shadows and controllable main looper that Host
 * relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class LampTest {
    /**
     * The lamp's address; its last two bytes show up in the scanned row's name, as "Music
     * Lamp(00:01)".
     */
    private static final String MAC = "20:19:12:17:00:01";
    /**
     * The version string the lamp answers with; the settings screen shows this one as "V2.1.0B
     * 05".
     */
    private static final String VERSION = "A1_V2.1.0B05";

    /**
     * Stores the lamp as a known row marked offline (online 0) before launch, so the main list
     * starts with exactly that row at position 0. Unlike Host.launchConnected it writes no cached
     * address to con_cache.
     */
    private static Activity launchWithStoredLamp(String mac) throws Exception {
        DbUtil.getInstance(Host.app()).insertOneLight(mac);
        DbUtil.getInstance(Host.app()).updateOneOnline(mac, 0);
        return Host.launchApp().get();
    }

    /**
     * Needs at least one row: on an empty list getChildAt(0) is null. The row click opens a
     * confirmation dialog, and only its positive button starts the connection.
     */
    private static void tapRowAndConfirm(Activity main) {
        ListView list = main.findViewById(R.id.lv_swipe);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The scan button only starts discovery; the test then delivers what the system would, a
     * discovery-started broadcast and one ACTION_FOUND per device. A device named "Speaker" and
     * the lamp are both found, but only the lamp becomes a row, and it stays Offline because
     * scanning does not connect.
     */
    @Test
    public void scanListsOnlyLamps() throws Exception {
        BluetoothAdapter adapter = Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        BluetoothDevice speaker = adapter.getRemoteDevice("20:19:12:17:00:02");
        shadowOf(speaker).setName("Speaker");
        Activity main = Host.launchApp().get();

        main.findViewById(R.id.ib_actionbar_scan).performClick();
        assertTrue(adapter.isDiscovering());
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.idle();
        // Advances the looper clock a second so that work posted with a delay of up to a second
        // runs before the toast and the screen are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Scanning."));
        assertEquals("Music Lamp\n  Music Lamp(00:01) - Offline\n", Host.mainScreen(main));
    }

    /**
     * A stored, offline lamp that is in range connects after a tap and confirmation. The test
     * waits for the "Connected" toast, then checks three results of the same connection: the row
     * reads Online, the database row has online 1, and the cached address now names this lamp.
     * That cache is what Host.launchConnected writes to get a reconnect at start.
     */
    @Test
    public void tapOnAStoredLampConnectsAndStoresIt() throws Exception {
        Host.boot();
        new Lamp(MAC, VERSION).inRange();
        Activity main = launchWithStoredLamp(MAC);

        tapRowAndConfirm(main);
        Host.waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Music Lamp\n  Music Lamp - Online\n", Host.mainScreen(main));
        assertEquals(1, DbUtil.getInstance(main).getBleLight(MAC).getOnline());
        assertEquals(MAC, BluetoothUtil.getCacheAddress(main));
    }

    /**
     * The lamp refuses, so the attempt has to end by timeout. The test waits until the row shows
     * "Connecting", then uses idleFor to advance 15 seconds of looper time without real waiting.
     * This proves the app gives up within that span, returns the row to Offline and toasts
     * "Connection failed".
     */
    @Test
    public void aLampOutOfReachFallsBackToOfflineAfterTheTimeout() throws Exception {
        Host.boot();
        new Lamp(MAC, VERSION).refuse();
        Activity main = launchWithStoredLamp(MAC);

        tapRowAndConfirm(main);
        Host.waitFor(() -> Host.mainScreen(main).contains("Connecting"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals("Music Lamp\n  Music Lamp - Offline\n", Host.mainScreen(main));
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two attempts overlap: the second, stored lamp is chosen by the user, while the first lamp's
     * link comes up by itself and refuses. Once the first attempt times out after 15 looper
     * seconds, its failure toast must not disconnect the second lamp, which the service still
     * reports as connected.
     */
    @Test
    public void aTimedOutLampLeavesAnotherLampThatCameOnlineConnected() throws Exception {
        Host.boot();
        String mac2 = "20:19:12:17:00:02";
        Lamp first = new Lamp(MAC, VERSION);
        Lamp second = new Lamp(mac2, VERSION);
        Activity main = launchWithStoredLamp(mac2);
        ListView list = main.findViewById(R.id.lv_swipe);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // While the dialog asks, the first lamp's link comes up but refuses RFCOMM.
        first.refuse();
        // An ACL-connected broadcast for a matching lamp is enough to start a connection, as
        // aMatchingLampWhoseLinkComesUpIsConnected shows.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, first.getDevice()));
        Host.idle();
        // The second lamp comes into range only after the first attempt has started, and just
        // before the dialog is confirmed.
        second.inRange();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(((BaseActivity) main).mIBlueService.ConnectStatus(mac2));
    }

    /**
     * Starts BlueService alone, without an activity. A2DP already reports the lamp connected, so
     * the service connects it and stores it, which the test detects as the database row appearing.
     * After the A2DP proxy is taken away, a raw A2DP state broadcast must still be forwarded as
     * the app's media-state broadcast.
     */
    @Test
    public void theServiceConnectsALampOnA2dpAndFollowsA2dpWithoutItsProxy() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        lamp.inRange();
        shadowOf(Host.a2dp).addDevice(lamp.getDevice(), BluetoothProfile.STATE_CONNECTED);
        BlueService service = Robolectric.setupService(BlueService.class);
        Host.waitFor(() -> DbUtil.getInstance(Host.app()).getBleLight(MAC) != null);
        Host.settle(lamp);

        // Calls the profile-listener callback directly, as the adapter would when the A2DP proxy
        // goes away.
        service.onServiceDisconnected(BluetoothProfile.A2DP);
        Host.app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice())
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        Host.idle();
        // The list also holds the test's own A2DP broadcast. The app's forwarded broadcast comes
        // after it, so it is the last entry, and its "status" extra copies the EXTRA_STATE value
        // sent.
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals("com.ralderel.action.media.state_changed", sent.get(sent.size() - 1).getAction());
        assertEquals(BluetoothProfile.STATE_CONNECTED, sent.get(sent.size() - 1).getIntExtra("status", -1));
    }

    /**
     * Host.launchConnected writes the lamp's address to the connection cache before launch, so the
     * lamp connects with no tap at all.
     */
    @Test
    public void theCachedLampIsConnectedAgainAtStart() throws Exception {
        Host.boot();
        Activity main = Host.launchConnected(new Lamp(MAC, VERSION)).get();

        assertEquals("Music Lamp\n  Music Lamp - Online\n", Host.mainScreen(main));
        assertEquals(1, DbUtil.getInstance(main).getBleLight(MAC).getOnline());
    }

    @Test
    public void settingsShowTheNameAndVersionTheLampAnswered() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        // Set before connecting, so this is the name the lamp reports, and it differs from the
        // list's "Music Lamp" label.
        lamp.product = "Music Lamp M1";
        Activity main = Host.launchConnected(lamp).get();

        main.findViewById(R.id.ib_actionBar_setting).performClick();
        // Robolectric only records the intent from the settings button, so the test launches
        // SettingActivity itself with that same intent.
        Activity settings = Host.launch(SettingActivity.class, shadowOf(main).getNextStartedActivity()).get();

        ListView rows = settings.findViewById(R.id.lv_settings);
        // Row 0 holds the name the lamp answered and row 1 its version, reformatted from VERSION.
        assertEquals("Music Lamp M1", small(rows, 0));
        assertEquals("V2.1.0B 05", small(rows, 1));
    }

    /**
     * Builds a fresh view for row i through the adapter, as Host.mainScreen does, and reads the
     * small info text.
     */
    private static String small(ListView rows, int i) {
        return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_small_info)).getText().toString();
    }

    /**
     * Unsolicited reports from a connected lamp turn into toasts: a battery report of 3400 gives
     * "Battery low", and a signal report of 0 gives "Signal lost". Each wait polls for the latest
     * toast, so the order of the reports matters.
     */
    @Test
    public void batteryAndSignalReportsToast() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        Host.launchConnected(lamp);

        lamp.reportBattery(3400);
        Host.waitFor(() -> "Battery low".equals(ShadowToast.getTextOfLatestToast()));
        lamp.reportSignal(0);
        Host.waitFor(() -> "Signal lost".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMalformedFrameIsDroppedAndTheLinkKeepsReading() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        Host.launchConnected(lamp);

        // The app rejects this frame. The battery report that follows still produces its toast,
        // which shows the reader dropped the bad frame and kept reading the stream.
        lamp.sendRaw(new byte[]{0x11, 0x02, 0x00, 0x12});
        lamp.reportBattery(3400);
        Host.waitFor(() -> "Battery low".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aVolumeChangeInMusicModeIsSentToTheLamp() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        // Mode 3 is the music mode the test name refers to, set before connecting so the app
        // learns it during the handshake.
        lamp.workMode = 3;
        Activity main = Host.launchConnected(lamp).get();

        ((AudioManager) main.getSystemService(Activity.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Sent by hand after the stream volume changes; the app reads the music stream level and
        // forwards it, so the lamp ends at 5.
        main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Host.settle(lamp);

        assertEquals(5, lamp.volume);
    }

    /**
     * Pairing requests are filtered by device. The one from "Speaker" leaves the list empty, which
     * mainScreen renders as the empty text "No device". The one from the lamp leads to a
     * connection and an Online row.
     */
    @Test
    public void aMatchingLampAskingToPairIsConnected() throws Exception {
        BluetoothAdapter adapter = Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        lamp.inRange();
        BluetoothDevice speaker = adapter.getRemoteDevice("20:19:12:17:00:02");
        shadowOf(speaker).setName("Speaker");
        Activity main = Host.launchApp().get();

        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        Host.idle();
        assertEquals("Music Lamp\n  No device\n", Host.mainScreen(main));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.waitFor(() -> Host.mainScreen(main).contains("Online"));
    }

    /**
     * An ACL link coming up for a matching lamp is also enough to make the app connect it, with no
     * scan or tap.
     */
    @Test
    public void aMatchingLampWhoseLinkComesUpIsConnected() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        lamp.inRange();
        Activity main = Host.launchApp().get();

        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.waitFor(() -> Host.mainScreen(main).contains("Online"));
    }

    /**
     * The broadcasts carry no EXTRA_STATE, so the icon can only follow what the A2DP proxy reports
     * for the device. The dark icon means disconnected and the plain icon connected.
     */
    @Test
    public void anA2dpStateChangeReachesTheRowsMusicIcon() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        Activity main = Host.launchConnected(lamp).get();

        shadowOf(Host.a2dp).addDevice(lamp.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
        main.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.idle();
        assertEquals(R.mipmap.icon_yinyue_dark, musicIcon(main));

        shadowOf(Host.a2dp).addDevice(lamp.getDevice(), BluetoothProfile.STATE_CONNECTED);
        main.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.idle();
        assertEquals(R.mipmap.icon_yinyue, musicIcon(main));
    }

    @Test
    public void theRowsMusicIconDropsAndConnectsTheHeadset() throws Exception {
        Host.boot();
        Lamp lamp = new Lamp(MAC, VERSION);
        Activity main = Host.launchConnected(lamp).get();
        // Connecting the lamp also connects the headset profile through the proxy that Host.boot
        // installed.
        assertEquals(BluetoothProfile.STATE_CONNECTED, Host.headset.getConnectionState(lamp.getDevice()));

        // Each tap toggles the headset profile: the first tap drops it, the second tap connects it
        // again.
        musicIconView(main).performClick();
        Host.idle();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, Host.headset.getConnectionState(lamp.getDevice()));
        musicIconView(main).performClick();
        Host.idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, Host.headset.getConnectionState(lamp.getDevice()));
    }

    /**
     * Builds a new view for row 0 on each call, so it reflects the adapter's current data rather
     * than a laid-out child.
     */
    private static ImageView musicIconView(Activity main) {
        ListView list = main.findViewById(R.id.lv_swipe);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.iv_list_item_voice);
    }

    /**
     * Returns the resource id the icon's drawable was created from, so tests compare it against
     * R.mipmap ids.
     */
    private static int musicIcon(Activity main) {
        return shadowOf(musicIconView(main).getDrawable()).getCreatedFromResId();
    }
}
