/*
 * Holds the shared strings: the app's broadcast action names, the intent and bundle keys, and the
 * cache names. Classes such as MediaReceiver implement this interface so they can use the names
 * without qualification.
 */
package com.ralderel.blelight.constant;

public interface Constant {
    String SONG_INFO = "<unknown>";
    String ACTION_STOP = "com.ralderel.action.stop";
    String ACTION_MEDIA_STATE_CHANGED = "com.ralderel.action.media.state_changed";
    String ACTION_PAUSE = "com.ralderel.action.play.pause";
    String ACTION_PLAY = "com.ralderel.action.play";
    String ACTION_PLAY_NEXT = "com.ralderel.action.play.next";
    String ACTION_PLAY_PREVIOUS = "com.ralderel.action.play.previous";
    String ACTION_PLAY_ITEM = "com.ralderel.action.play.item";
    /**
     * INTENT_MAC and MAC have the same value, so either one reads the same extra.
     */
    String INTENT_MAC = "mac";
    /**
     * The platform's volume-change action, unlike the com.ralderel app actions above.
     */
    String ACTION_VOLUME = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * CLEAR_SUCCESS is the only int value here; all the others are strings.
     */
    int CLEAR_SUCCESS = 1;
    String SONG_POSITION = "position";
    String STATUS = "status";
    String MAC = "mac";
    String SMALL_INFO = "small_info";
    String LARGE_INFO = "large_info";
    String CACHE_DEVICE = "cache_device";
    String CACHE_TIMER = "cache_timer";
    String CON_CACHE = "con_cache";
    String TIMER_CACHE = "timer_cache";
}
