package com.ralderel.blelight;

import com.ralderel.blelight.IMediaErrorListener;
import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.bean.Song;

// The phone's music player kept by SongService.
interface ISongService {
    void addIPlayStatusChangeListener(IPlayStatusChangeListener iPlayStatusChangeListener);
    void addIMediaErrorListener(IMediaErrorListener iMediaErrorListener);
    void playOrPause();
    void pause();
    void stop();
    void reset();
    void release();
    boolean isPlaying();
    void play(int position);
    void playNext();
    void playPrevious();
    void prepareAsync();
    void seekTo(int progress);
    long getCurrentProgress();
    int getCurrentPosition();
    Song getCurrentSong();
    List<Song> getSongs();
}
