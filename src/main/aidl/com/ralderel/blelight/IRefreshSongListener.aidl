package com.ralderel.blelight;

import com.ralderel.blelight.bean.Song;

// The songs the lamp reports from its TF card.
interface IRefreshSongListener {
    void addSong(in Song song);
    void ClearSongs(int IS_CLEAR);
}
