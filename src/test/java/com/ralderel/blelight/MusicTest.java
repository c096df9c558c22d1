/*
 * Tests music playback, both local songs played by the app's song service and songs on the
 * connected lamp's TF card. boot fills the shadow MediaStore with songs and gives every
 * ShadowMediaPlayer source a 200-second length. player() launches PlayerActivity for MAC and keeps
 * its controller in a static field for pause and resume. Tests act through clicks, swipes, list
 * item clicks and broadcasts (media keys and the app's own play, stop and item actions). They
 * check texts, icon resource ids, the song service reached through BaseActivity.mISongService and,
 * for the card, the simulated Lamp's fields. tfPage is the shared setup for card tests.
 */
package com.ralderel.blelight;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.activity.BaseActivity;
import com.ralderel.blelight.activity.PaletteActivity;
import com.ralderel.blelight.activity.PlayerActivity;
import com.ralderel.blelight.fragment.TFMusicFragment;
import com.ralderel.blelight.lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Needs Robolectric's shadow MediaStore, ShadowMediaPlayer and paused main looper, which tick()
 * advances by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * The lamp address that every activity here receives as its "mac" extra.
     */
    private static final String MAC = "20:19:12:17:00:01";

    /**
     * Takes alternating file names and durations in milliseconds, so an odd count throws
     * ArrayIndexOutOfBoundsException. Every row is marked as music with artist "Band", and the
     * DISPLAY_NAME is written by an update on the row that insert returned.
     */
    private static void boot(Object... rows) throws Exception {
        Host.boot();
        // Every data source reports a duration of 200000 ms and a preparation delay of 0, whatever
        // the MediaStore row says. So prepare completes at once, and a song ends after 200 s of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        for (int i = 0; i < rows.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // The title is the name with everything from its first dot removed: "One.mp3" becomes
            // "One", "Loss.Flac" becomes "Loss", and an empty name stays empty.
            v.put(MediaStore.Audio.Media.TITLE, ((String) rows[i]).replaceAll("\\..*", ""));
            v.put(MediaStore.Audio.Media.ARTIST, "Band");
            v.put(MediaStore.Audio.Media.DURATION, (Integer) rows[i + 1]);
            Uri row = Host.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            v.clear();
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, (String) rows[i]);
            Host.app().getContentResolver().update(row, v, null, null);
        }
    }

    /**
     * Each player() call overwrites it; controller.pause and resume always act on the most
     * recently launched player.
     */
    private static ActivityController<PlayerActivity> controller;

    private static Activity player() {
        // Goes through Host.launch, so any service the activity starts stays bound for the rest of
        // the test.
        controller = Host.launch(PlayerActivity.class, new Intent(Host.app(), PlayerActivity.class).putExtra("mac", MAC));
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins the palette's song name and artist with a space, for example "One Band".
     */
    private static String strip(Activity palette) {
        return text(palette, R.id.tv_color_music_name) + " " + text(palette, R.id.tv_color_music_artist);
    }

    /**
     * Returns the resource id the drawable came from, for comparison with R.mipmap ids.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Renders each row as "title/artist" joined by spaces; trim drops only the trailing space. An
     * empty artist leaves a bare slash, as in "Solo/".
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.tv_music_item_title)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.tv_music_item_artist)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Collects the titles of the rows whose status icon is visible; the tests expect exactly one.
     */
    private static String playing(Activity player) {
        ListView list = player.findViewById(R.id.lv_music);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.iv_music_item_status).getVisibility() == View.VISIBLE) {
                s.append(((TextView) row.findViewById(R.id.tv_music_item_title)).getText()).append(' ');
            }
        }
        return s.toString().trim();
    }

    /**
     * Idles after the click so that work posted to the main looper has run before the caller
     * checks anything.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Sends a down and an up event at the same time and height. A move from 10 to 60 goes to the
     * next song and from 60 to 10 back, while equal x values act as a tap that opens the player.
     */
    private static void swipe(View v, float x0, float x1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, 5, 0));
        Host.idle();
    }

    /**
     * Delivers the key the way a headset button does, as a media-button broadcast; only ACTION_UP
     * keys take effect.
     */
    private static void key(int action, int code) {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    /**
     * Waits for the title and the play icon together: play_icon shows while playing and stop_icon
     * while paused.
     */
    private static void waitForSong(Activity a, String title, int iconId) {
        Host.waitFor(() -> text(a, R.id.tv_musicName).equals(title) && icon(a, R.id.iv_play) == iconId);
    }

    /**
     * Advances the looper's clock and runs whatever becomes due, without real waiting.
     */
    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Turns RemoteException into AssertionError so the call can sit inside waitFor lambdas.
     */
    private static boolean isPlaying(Activity a) {
        try {
            return ((BaseActivity) a).mISongService.isPlaying();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Parses the elapsed time from index 3, the seconds part of "mm:ss"; for example "00:07" gives
     * 7. It ignores minutes, which the short ticks here never reach.
     */
    private static int seconds(Activity a) {
        return Integer.parseInt(text(a, R.id.tv_music_statustime).substring(3));
    }

    /**
     * Sets up the card page. It loads one local song, connects the lamp, plays that song locally
     * until play_icon shows, then moves the pager to page 1 and waits for the lamp to go quiet.
     * The card test then expects lamp mode 3 and no local playback.
     */
    private static Activity tfPage(Lamp lamp) throws Exception {
        boot("One.mp3", 200000);
        Host.launchConnected(lamp);
        Activity player = player();
        ((ListView) player.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
        Host.waitFor(() -> icon(player, R.id.iv_play) == R.mipmap.play_icon);
        ((ViewPager) player.findViewById(R.id.musicPager)).setCurrentItem(1);
        Host.settle(lamp);
        return player;
    }

    /**
     * Assumes the card fragment is the second one in the support fragment manager, matching pager
     * page 1.
     */
    private static TFMusicFragment tf(Activity player) {
        return (TFMusicFragment) ((FragmentActivity) player).getSupportFragmentManager().getFragments().get(1);
    }

    private static ListView tfList(Activity player) {
        return tf(player).getView().findViewById(R.id.lv_music);
    }

    /**
     * The list keeps insertion order, and without a connected lamp the pager has a single page.
     * "03:20" comes from the MediaStore duration of 200000 ms.
     */
    @Test
    public void localMusicIsListedPlaysPausesAndSkips() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000, "Three.mp3", 65000);
        Activity player = player();
        ListView list = player.findViewById(R.id.lv_music);
        assertEquals("One/Band Two/Band Three/Band", rows(list));
        assertEquals(1, ((ViewPager) player.findViewById(R.id.musicPager)).getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForSong(player, "One", R.mipmap.play_icon);
        assertTrue(((BaseActivity) player).mISongService.isPlaying());
        assertEquals("03:20", text(player, R.id.tv_music_fulltime));
        int start = seconds(player);
        tick(3000);
        int ticked = seconds(player) - start;
        // The shown time moves in whole seconds on its own update schedule, so 3000 ms of looper
        // time shows as a gain of 2 or 3.
        assertTrue(ticked >= 2 && ticked <= 3);

        click(player, R.id.iv_play);
        waitForSong(player, "One", R.mipmap.stop_icon);
        String paused = text(player, R.id.tv_music_statustime);
        // While paused, 2000 ms of looper time must leave the shown time unchanged.
        tick(2000);
        assertEquals(paused, text(player, R.id.tv_music_statustime));
        click(player, R.id.iv_play);
        waitForSong(player, "One", R.mipmap.play_icon);

        click(player, R.id.iv_next);
        waitForSong(player, "Two", R.mipmap.play_icon);
        // 180000 ms gives "03:00". The full time comes from MediaStore, not from the 200-second
        // shadow length.
        assertEquals("03:00", text(player, R.id.tv_music_fulltime));
        click(player, R.id.iv_previous);
        waitForSong(player, "One", R.mipmap.play_icon);
    }

    /**
     * While the activity is paused, a next key still reaches the service and moves it to "Two",
     * but the paused screen must not update its time over 3 s. After resume, the card page must
     * list the lamp's songs once each, with no duplicates from a second page selection.
     */
    @Test
    public void aPausedPlayerNeitherTicksNorSelectsPagesTwiceOnResume() throws Exception {
        Lamp lamp = new Lamp(MAC, "A1_V2.1.0B05", "Band-Song.mp3", "Duo-Tune.mp3");
        boot("One.mp3", 200000, "Two.mp3", 180000);
        Host.launchConnected(lamp);
        Activity player = player();
        // With no song chosen yet, play starts the first song in the list.
        click(player, R.id.iv_play);
        waitForSong(player, "One", R.mipmap.play_icon);
        controller.pause();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        Host.settle(lamp);
        assertEquals("Two", ((BaseActivity) player).mISongService.getCurrentSong().getTitle());
        String shown = text(player, R.id.tv_music_statustime);
        tick(3000);
        assertEquals(shown, text(player, R.id.tv_music_statustime));
        controller.resume();
        Host.settle(lamp);
        ((ViewPager) player.findViewById(R.id.musicPager)).setCurrentItem(1);
        Host.settle(lamp);
        assertEquals("Song/Band Tune/Duo", rows(tfList(player)));
    }

    @Test
    public void aSongPlayedToItsEndIsFollowedByTheNext() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000);
        Activity player = player();
        ((ListView) player.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
        waitForSong(player, "One", R.mipmap.play_icon);
        // 201000 ms is just past the 200000 ms shadow length, so completion fires and the service
        // moves on to the next song.
        tick(201000);
        waitForSong(player, "Two", R.mipmap.play_icon);
    }

    /**
     * The second song's content URI is made to throw IOException when the player opens it.
     * Choosing that song must leave nothing playing, and the first song must still play
     * afterwards.
     */
    @Test
    public void aSongThatCannotBeOpenedLeavesThePlayerUsable() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000);
        Activity player = player();
        ISongService songs = ((BaseActivity) player).mISongService;
        // The URI is built as the service does, by appending the song's _id to the external audio
        // URI; otherwise the registered exception would not match.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player, Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + songs.getSongs().get(1).get_id())), new IOException("unreadable"));
        ListView list = player.findViewById(R.id.lv_music);
        list.performItemClick(null, 1, 1);
        Host.idle();
        assertFalse(isPlaying(player));
        list.performItemClick(null, 0, 0);
        waitForSong(player, "One", R.mipmap.play_icon);
    }

    /**
     * A play that follows a stop broadcast must restart the same song from position 0 rather than
     * fail.
     */
    @Test
    public void playAfterAStopBroadcastPlaysTheSameSongAgain() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000);
        Activity player = player();
        ISongService songs = ((BaseActivity) player).mISongService;
        // The player keeps Android's state rules: start after stop is an error.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(songs, "mediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ((ListView) player.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
        waitForSong(player, "One", R.mipmap.play_icon);
        Host.app().sendBroadcast(new Intent("com.ralderel.action.stop"));
        Host.idle();
        Host.app().sendBroadcast(new Intent("com.ralderel.action.play"));
        Host.waitFor(() -> isPlaying(player));
        assertEquals(0, songs.getCurrentPosition());
    }

    /**
     * With no songs, the list shows its empty view, and the play button only toasts the same "No
     * music" text without starting the service.
     */
    @Test
    public void withNoSongsTheEmptyTextShowsAndPlayOnlyToasts() throws Exception {
        boot();
        Activity player = player();
        ListView list = player.findViewById(R.id.lv_music);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No music", ((TextView) list.getEmptyView()).getText().toString());
        click(player, R.id.iv_play);
        assertEquals("No music", ShadowToast.getTextOfLatestToast());
        assertFalse(((BaseActivity) player).mISongService.isPlaying());
    }

    /**
     * The palette's bottom strip mirrors local playback. It shows the first song with the idle
     * foot_bofang icon, switches to foot_zanting while playing, and swipes to the next or the
     * previous song. A tap starts PlayerActivity with the same "mac" extra, and the player then
     * shows the strip's current song.
     */
    @Test
    public void paletteStripShowsTheSongPlaysSwipesAndOpensThePlayer() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000, "Three.mp3", 65000);
        Activity palette = Host.launch(PaletteActivity.class, new Intent().putExtra("mac", MAC)).get();
        View strip = palette.findViewById(R.id.rl);
        assertEquals("One Band", strip(palette));
        assertEquals(R.mipmap.foot_bofang, icon(palette, R.id.iv_color_music_play));

        click(palette, R.id.iv_color_music_play);
        Host.waitFor(() -> icon(palette, R.id.iv_color_music_play) == R.mipmap.foot_zanting);
        swipe(strip, 10, 60);
        Host.waitFor(() -> strip(palette).equals("Two Band"));
        swipe(strip, 60, 10);
        Host.waitFor(() -> strip(palette).equals("One Band"));
        click(palette, R.id.iv_color_music_play);
        Host.waitFor(() -> icon(palette, R.id.iv_color_music_play) == R.mipmap.foot_bofang);

        swipe(strip, 30, 30);
        // Robolectric records the started intent instead of opening the activity, so the test
        // launches it itself.
        Intent next = shadowOf(palette).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("mac"));
        Activity player = Host.launch(PlayerActivity.class, next).get();
        assertEquals("One", text(player, R.id.tv_musicName));
    }

    /**
     * After a card song is picked, the palette strip follows the lamp instead of local playback.
     * It shows the card song "Tune Duo", its play button stops and restarts the lamp, and a
     * backward swipe moves to "Song Band", the other card song.
     */
    @Test
    public void inMusicModeThePaletteStripDrivesTheLamp() throws Exception {
        Lamp lamp = new Lamp(MAC, "A1_V2.1.0B05", "Band-Song.mp3", "Duo-Tune.mp3");
        tfList(tfPage(lamp)).performItemClick(null, 1, 1);
        Host.settle(lamp);
        Activity palette = Host.launch(PaletteActivity.class, new Intent().putExtra("mac", MAC)).get();
        Host.settle(lamp);
        assertEquals("Tune Duo", strip(palette));
        click(palette, R.id.iv_color_music_play);
        Host.settle(lamp);
        assertFalse(lamp.playing);
        assertEquals(R.mipmap.foot_bofang, icon(palette, R.id.iv_color_music_play));
        click(palette, R.id.iv_color_music_play);
        Host.settle(lamp);
        assertTrue(lamp.playing);
        swipe(palette.findViewById(R.id.rl), 60, 10);
        Host.settle(lamp);
        assertEquals("Song Band", strip(palette));
    }

    /**
     * With 16 songs on the card, the first load fills 13 rows. Picking position 2 makes the lamp
     * play song 3, so the lamp counts songs from 1. Next and previous step the lamp's number, and
     * returning to page 0 puts the lamp back in mode 0.
     */
    @Test
    public void theLampsTfCardListsPlaysSkipsAndLoadsMore() throws Exception {
        Lamp lamp = new Lamp(MAC, "A1_V2.1.0B05");
        for (int i = 1; i <= 16; i++) {
            lamp.songs.add("Artist" + i + "-Title" + i + ".mp3");
        }
        Activity player = tfPage(lamp);
        assertEquals(3, lamp.workMode);
        assertFalse(((BaseActivity) player).mISongService.isPlaying());
        ListView list = tfList(player);
        assertEquals(13, list.getCount());
        assertTrue(rows(list).startsWith("Title1/Artist1 Title2/Artist2"));

        list.performItemClick(null, 2, 2);
        Host.settle(lamp);
        assertTrue(lamp.playing);
        assertEquals(3, lamp.song);
        assertEquals("Title3", text(player, R.id.tv_musicName));
        click(player, R.id.iv_play);
        Host.settle(lamp);
        assertFalse(lamp.playing);
        click(player, R.id.iv_next);
        Host.settle(lamp);
        assertEquals(4, lamp.song);
        assertEquals("Title4", text(player, R.id.tv_musicName));
        click(player, R.id.iv_previous);
        Host.settle(lamp);
        assertEquals(3, lamp.song);

        list.setSelection(12);
        tick(100);
        // The scroll callback is called directly with the idle state after selecting the last
        // loaded row; that triggers loading the remaining 3 songs, for 16 rows.
        tf(player).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.settle(lamp);
        assertEquals(16, list.getCount());
        assertTrue(rows(list).endsWith("Title16/Artist16"));

        ((ViewPager) player.findViewById(R.id.musicPager)).setCurrentItem(0);
        Host.settle(lamp);
        assertEquals(0, lamp.workMode);
    }

    /**
     * Each media key acts on local playback. From a fresh player, next starts "Two"; pause and
     * play-pause toggle; headphones being unplugged (ACTION_AUDIO_BECOMING_NOISY) pauses.
     */
    @Test
    public void mediaKeysAndUnpluggedHeadphonesControlLocalPlayback() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000, "Three.mp3", 65000);
        Activity player = player();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitForSong(player, "Two", R.mipmap.play_icon);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitForSong(player, "Two", R.mipmap.stop_icon);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForSong(player, "Two", R.mipmap.play_icon);
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForSong(player, "Two", R.mipmap.stop_icon);
        // A key going down is ignored, so previous leads from "Two" to "One".
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitForSong(player, "One", R.mipmap.play_icon);
    }

    /**
     * Skipping wraps at both ends: previous from the start goes to "Three" and next from "Three"
     * to "One". Of the play-item broadcasts, positions 3 and -1 lie outside the three songs and
     * change nothing, and only position 1 plays "Two".
     */
    @Test
    public void skippingWrapsRoundAndOutOfRangeItemsAreIgnored() throws Exception {
        boot("One.mp3", 200000, "Two.mp3", 180000, "Three.mp3", 65000);
        Activity player = player();
        click(player, R.id.iv_previous);
        waitForSong(player, "Three", R.mipmap.play_icon);
        click(player, R.id.iv_next);
        waitForSong(player, "One", R.mipmap.play_icon);
        assertEquals("One", playing(player));
        click(player, R.id.iv_previous);
        waitForSong(player, "Three", R.mipmap.play_icon);
        assertEquals("Three", playing(player));
        for (int position : new int[]{3, -1, 1}) {
            Host.app().sendBroadcast(new Intent("com.ralderel.action.play.item").putExtra("position", position));
        }
        waitForSong(player, "Two", R.mipmap.play_icon);
    }

    /**
     * Only "Keep" and "Last" survive the filter. A duration of exactly 10000 ms is dropped while
     * 10001 ms is kept. ".APE" and ".Flac" names are dropped in these letter cases, as is an empty
     * display name.
     */
    @Test
    public void songListKeepsMusicOverTenSecondsExceptApeFlacAndNameless() throws Exception {
        boot("Ten.mp3", 10000, "Keep.mp3", 10001, "Big.APE", 90000, "Loss.Flac", 90000, "", 90000, "Last.ogg", 90000);
        assertEquals("Keep/Band Last/Band", rows(player().findViewById(R.id.lv_music)));
    }

    /**
     * Right after a pause and resume, before the lamp has answered again, the card list is empty.
     * After the card is emptied and the lamp reports music mode, the list stays empty rather than
     * keeping earlier rows.
     */
    @Test
    public void theTfListStaysInStepWhenThePlayerResumesAndTheLampClearsIt() throws Exception {
        Lamp lamp = new Lamp(MAC, "A1_V2.1.0B05", "Band-Song.mp3", "Solo.mp3");
        Activity player = tfPage(lamp);
        controller.pause().resume();
        assertEquals(0, tfList(player).getCount());
        Host.settle(lamp);
        // The card is taken out and the lamp reports music mode (0x28, mode 3): the list empties.
        lamp.songs.clear();
        lamp.sendRaw(new byte[]{0x11, 0x07, 0x00, 0x28, 0x00, 0x01, 0x00, 0x03, 0x33, 0x00, 0x12});
        Host.settle(lamp);
        assertEquals(0, tfList(player).getCount());
    }

    /**
     * The card's file names are split on dashes into title and artist: "Band-Song.mp3" becomes
     * title Song, artist Band, and "Solo.mp3" has an empty artist. The names with more dashes must
     * match the rest of the expected string.
     */
    @Test
    public void tfSongNamesSplitIntoTitleAndArtist() throws Exception {
        Activity player = tfPage(new Lamp(MAC, "A1_V2.1.0B05",
                "Band-Song.mp3", "Solo.mp3", "A-B-C", "Band-Hi", "A-B-C-D"));
        assertEquals("Song/Band Solo/ B/A / A-B-C-D/", rows(tfList(player)));
    }
}
