package com.ralderel.blelight;

import com.ralderel.blelight.bean.Song;

// Play state and current song, from the phone's player or the lamp's TF card.
interface IPlayStatusChangeListener {
    void changPlayStatus(boolean isPlay);
    void oneSongChange(in Song song);
}
