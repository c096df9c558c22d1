package com.ralderel.blelight;

// A song the phone's player could not play.
interface IMediaErrorListener {
    void postErrorStatus();
}
