/*
 * Implements the ISongService binder over one MediaPlayer that plays device audio by MediaStore id
 * from the list given to setSongs. play resets the player, sets the chosen song's content URI and
 * prepares asynchronously. onPrepared takes audio focus, and asyStart then starts playback in an
 * AsyncTask whose onPostExecute informs the status listener. Completion and errors move on to the
 * next song with wraparound, and focus changes pause or resume. A receiver registered in the
 * constructor maps six broadcast actions onto these calls, while the current Song's isPlay,
 * isPrepare and progress fields are updated alongside the player.
 */
package com.ralderel.blelight.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.ralderel.blelight.IMediaErrorListener;
import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.ISongService;
import com.ralderel.blelight.bean.Song;

import java.io.IOException;
import java.util.List;

public final class SongImpl extends ISongService.Stub implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "SongImpl";
    /**
     * Set only by setSongs; play and getCurrentSong treat null as no songs.
     */
    private List<Song> songs = null;
    /**
     * The Song at currentPosition after play or getCurrentSong has run; asyStart does nothing
     * while it is null.
     */
    private Song currentSong = null;
    private Context context = null;
    /**
     * Index into songs of the selected track, 0 until play picks another.
     */
    private int currentPosition = 0;
    private MediaPlayer mediaPlayer;
    /**
     * MediaStore external audio base; play appends a song's _id to it.
     */
    private final Uri contentUri;
    /**
     * Each listener field holds one listener; a later add replaces the earlier one.
     */
    private IMediaErrorListener mIMediaErrorListener;
    private IPlayStatusChangeListener mIPlayStatusChangeListener;
    private AudioManager am;
    /**
     * Registered by the constructor; unRegisterReceiver must be called to remove it from context.
     */
    private BroadcastReceiver localReceiver;

    public SongImpl(Context context) {
        this.context = context;
        if ((songs != null) && (!songs.isEmpty())) {
            currentSong = songs.get(0);
        }
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The player and its listeners exist before the receiver below can deliver play actions
        // that use them.
        initMediaPlayer();
        registerLocalBroadcast();
    }

    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Looping stays off, so the end of a track reports completion and onCompletion moves
            // on to the next song.
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
    }

    /**
     * Writes the play flag and the current progress into both currentSong and the list row at
     * currentPosition, and marks currentSong prepared. The two branches differ only in the flag
     * value. Progress is 0 unless the song is already marked prepared, since getCurrentProgress
     * checks that flag.
     */
    private void setCurrentSongIsPlay(int isPlay) throws RemoteException {
        if (isPlay == 1) {
            currentSong.setIsPlay(1);
            currentSong.setProgress(getCurrentProgress());
            setCurrentSongIsPrepare();
        } else {
            currentSong.setIsPlay(0);
            currentSong.setProgress(getCurrentProgress());
            setCurrentSongIsPrepare();
        }
        songs.get(currentPosition).setIsPlay(isPlay);
        songs.get(currentPosition).setProgress(getCurrentProgress());
    }

    /**
     * Only turns 0 into 1, on currentSong and its list row; a song already marked prepared is left
     * alone.
     */
    private void setCurrentSongIsPrepare() {
        if (currentSong.getIsPrepare() == 0) {
            currentSong.setIsPrepare(1);
            songs.get(currentPosition).setIsPrepare(1);
        }
    }

    /**
     * Returns false only when setDataSource throws IOException; with no player it returns true
     * without setting anything.
     */
    private boolean setSongSource(Uri uri) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only AUDIOFOCUS_REQUEST_GRANTED returns true; any other result falls through to false.
     */
    private boolean getFocus() {
        int result = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                return false;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                return true;
        }
        return false;
    }

    @Override
    public void addIPlayStatusChangeListener(IPlayStatusChangeListener iPlayStatusChangeListener) throws RemoteException {
        mIPlayStatusChangeListener = iPlayStatusChangeListener;
    }

    @Override
    public void addIMediaErrorListener(IMediaErrorListener iMediaErrorListener) throws RemoteException {
        mIMediaErrorListener = iMediaErrorListener;
    }

    /**
     * Resuming goes through asyStart, which calls start without preparing, so the player must
     * already be prepared or paused.
     */
    @Override
    public void playOrPause() throws RemoteException {
        if (isPlaying()) {
            pause();
        } else {
            asyStart();
        }
    }

    private void asyStart() {
        if (currentSong != null) {
            SongPlayAsy songPlayAsy = new SongPlayAsy();
            songPlayAsy.execute(currentSong);
        }
    }

    /**
     * Does nothing unless the player is playing. Otherwise it records isPlay 0 with the paused
     * progress and reports false to the status listener.
     */
    @Override
    public void pause() throws RemoteException {
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
            setCurrentSongIsPlay(0);
            if (mIPlayStatusChangeListener != null) {
                mIPlayStatusChangeListener.changPlayStatus(false);
            }
        }
    }

    @Override
    public void stop() throws RemoteException {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // A stopped player must be prepared again before it can start.
            if (currentSong != null) currentSong.setIsPrepare(0);
        }
    }

    /**
     * Returns the player to Idle, which play needs before it can set a new data source.
     */
    @Override
    public void reset() throws RemoteException {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * Frees the player and, with it, gives up audio focus.
     */
    @Override
    public void release() throws RemoteException {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            if (am != null) {
                am.abandonAudioFocus(this);
            }
        }
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void play(int position) throws RemoteException {
        if (songs != null && songs.size() > 0) {
            if (position < 0 || position >= songs.size()) {
                return;
            }
            // Moving to another row resets the old row; for example, going from 2 to 5 sets row
            // 2's isPlay, isPrepare and progress to 0. Replaying the same position keeps its
            // flags.
            if (currentPosition != position) {
                songs.get(currentPosition).setIsPlay(0);
                songs.get(currentPosition).setIsPrepare(0);
                songs.get(currentPosition).setProgress(0);
            }
            currentPosition = position;
            currentSong = songs.get(currentPosition);
            // The song's content URI is the base plus its _id, so _id 42 gives the external audio
            // URI ending in /42.
            Uri uri = Uri.withAppendedPath(contentUri, "" + currentSong.get_id());
            // MediaPlayer order: reset to Idle, set the source, set the stream type before
            // preparing, then prepareAsync. onPrepared starts playback. A source that cannot be
            // set leaves the player idle, unprepared.
            reset();
            if (!setSongSource(uri)) return;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            prepareAsync();
        }
    }

    @Override
    public void playNext() throws RemoteException {
        // Wraps around. With 5 songs, index 4 goes to 0, and playPrevious takes 0 to 4. play
        // ignores the result if the list is empty. play gets the new index while currentPosition
        // still holds the old one, so it clears the old row.
        int position;
        if (currentPosition == songs.size() - 1) {
            position = 0;
        } else {
            position = currentPosition + 1;
        }
        play(position);
    }

    @Override
    public void playPrevious() throws RemoteException {
        int position;
        if (currentPosition == 0) {
            position = songs.size() - 1;
        } else {
            position = currentPosition - 1;
        }
        play(position);
    }

    @Override
    public void prepareAsync() throws RemoteException {
        if (mediaPlayer != null) {
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * The position is in milliseconds and is passed straight to the player without checking its
     * state.
     */
    @Override
    public void seekTo(int progress) throws RemoteException {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Milliseconds into the track, read from the player. It is 0 when there is no player or
     * current song or the song is not marked prepared, which keeps getCurrentPosition off an
     * unprepared player.
     */
    @Override
    public long getCurrentProgress() throws RemoteException {
        return (mediaPlayer != null
                && currentSong != null
                && currentSong.getIsPrepare() == 1) ?
                mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getCurrentPosition() throws RemoteException {
        return currentPosition;
    }

    /**
     * Re-reads the current row so currentSong follows list changes, and stamps it with the live
     * progress. With no songs it returns a fresh placeholder with id -1 and
     * MediaStore.UNKNOWN_STRING texts.
     */
    @Override
    public Song getCurrentSong() throws RemoteException {
        if (songs != null && songs.size() > 0) {
            currentSong = songs.get(currentPosition);
            currentSong.setProgress(getCurrentProgress());
            return currentSong;
        } else {
            currentSong = new Song(-1, MediaStore.UNKNOWN_STRING,
                    MediaStore.UNKNOWN_STRING, 0, 0, 0);
            return currentSong;
        }
    }

    @Override
    public List<Song> getSongs() throws RemoteException {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * End of a track: playNext advances, wrapping from the last song to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            playNext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback starts only when focus is granted; otherwise the player stays prepared and idle
     * until something starts it. The song is marked prepared before asyStart so progress reads
     * work once it is playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (getFocus()) {
            if (!mp.isPlaying()) {
                currentSong.setIsPrepare(1);
                asyStart();
            } else {
                Log.e(TAG, "onPrepared  be playing...");
            }
        }
    }

    /**
     * Reports to the error listener, skips to the next song, and returns true to mark the error
     * handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            if (mIMediaErrorListener != null) {
                mIMediaErrorListener.postErrorStatus();
            }
            playNext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Regaining focus restarts at full volume only while Bluetooth A2DP output is on and nothing
     * is playing. Permanent loss pauses and gives up focus; transient and duckable losses only
     * pause, so a later gain can resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (am.isBluetoothA2dpOn()) {
                        if (!isPlaying()) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                            asyStart();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            // Focus is abandoned here, so only a new getFocus call in onPrepared takes it back.
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (isPlaying()) {
                        pause();
                    }
                    am.abandonAudioFocus(this);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (isPlaying()) {
                        pause();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (isPlaying()) {
                        pause();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            // pause itself checks isPlaying, so no check is needed here.
            case AudioManager.AUDIOFOCUS_NONE:
                try {
                    pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * doInBackground calls start and sets the play and prepare flags on a worker thread.
     * onPostExecute, on the main thread, then reports play status true and the song to the status
     * listener.
     */
    public class SongPlayAsy extends AsyncTask<Song, Void, Song> {

        @Override
        protected Song doInBackground(Song... params) {
            Song song = params[0];
            if (mediaPlayer != null) {
                mediaPlayer.start();
                songs.get(currentPosition).setIsPlay(1);
                songs.get(currentPosition).setIsPrepare(1);
                currentSong.setIsPlay(1);
            }
            return song;
        }

        @Override
        protected void onPostExecute(Song song) {
            super.onPostExecute(song);
            // song is the currentSong that asyStart passed to execute, and asyStart never passes
            // null.
            if (song != null) {
                try {
                    if (mIPlayStatusChangeListener != null) {
                        mIPlayStatusChangeListener.changPlayStatus(true);
                    }
                    if (mIPlayStatusChangeListener != null) {
                        mIPlayStatusChangeListener.oneSongChange(song);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps each action to a service call. play.item plays the int extra "position", defaulting to
     * 0. play toggles a prepared song but calls play(currentPosition) for an unprepared one, since
     * resuming needs a prepared player. pause and stop act only on a prepared song.
     */
    private void registerLocalBroadcast() {
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.ralderel.action.play.item":
                            int position = intent.getIntExtra("position", 0);
                            try {
                                play(position);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "com.ralderel.action.play":
                            try {
                                if (currentSong != null) {
                                    if (currentSong.getIsPrepare() == 1) {
                                        playOrPause();
                                    } else {
                                        play(currentPosition);
                                    }
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "com.ralderel.action.play.next":
                            try {
                                playNext();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "com.ralderel.action.play.pause":
                            try {
                                if (currentSong != null) {
                                    if (currentSong.getIsPrepare() == 1) {
                                        pause();
                                    }
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "com.ralderel.action.play.previous":
                            try {
                                playPrevious();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "com.ralderel.action.stop":
                            try {
                                if (currentSong != null) {
                                    if (currentSong.getIsPrepare() == 1) {
                                        stop();
                                    }
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralderel.action.play.item");
        filter.addAction("com.ralderel.action.play");
        filter.addAction("com.ralderel.action.play.next");
        filter.addAction("com.ralderel.action.play.pause");
        filter.addAction("com.ralderel.action.play.previous");
        filter.addAction("com.ralderel.action.stop");
        // Registered on the context passed to the constructor, so it receives these actions until
        // unRegisterReceiver runs.
        context.registerReceiver(localReceiver, filter);
    }

    /**
     * Undoes the registration made in the constructor.
     */
    public void unRegisterReceiver() {
        if (localReceiver != null) {
            context.unregisterReceiver(localReceiver);
        }
    }
}
