/*
 * Holds one song's data, including its play and prepare flags and a progress value, and turns
 * duration and progress into mm:ss text. writeToParcel and the Parcel constructor are the two
 * halves of a trip across a process boundary. CREATOR calls the constructor, which reads the
 * fields back in the same order that writeToParcel wrote them.
 */
package com.ralderel.blelight.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A song of the phone's music or of the lamp's TF card. It crosses the binder, so it is
 * Parcelable. isPlay and isPrepare are 1 or 0; duration and progress are in milliseconds.
 */
public class Song implements Parcelable {
    private int _id;
    private String title;
    private String artist;
    private long duration;
    private long album_id;
    private int isPlay;
    private int isPrepare;
    private long progress;

    public Song() {
    }

    /**
     * Duration and album_id stay 0 here, so getFormatDuration gives 00:00 until setDuration is
     * called.
     */
    public Song(int _id, String title, String artist, int isPlay, int isPrepare, long progress) {
        this._id = _id;
        this.title = title;
        this.artist = artist;
        this.isPlay = isPlay;
        this.isPrepare = isPrepare;
        this.progress = progress;
    }

    /**
     * The reads must follow writeToParcel field by field. Swapping two reads of the same type
     * would silently exchange their values, and a type mismatch would misread every field after
     * it.
     */
    protected Song(Parcel in) {
        _id = in.readInt();
        title = in.readString();
        artist = in.readString();
        duration = in.readLong();
        album_id = in.readLong();
        isPlay = in.readInt();
        isPrepare = in.readInt();
        progress = in.readLong();
    }

    /**
     * A Parcelable type needs a public static CREATOR so the framework can rebuild single songs
     * and arrays of songs.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        // Parcel.writeString accepts null and readString gives it back, so a missing title or
        // artist survives the trip.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeLong(duration);
        dest.writeLong(album_id);
        dest.writeInt(isPlay);
        dest.writeInt(isPrepare);
        dest.writeLong(progress);
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Milliseconds as mm:ss, e.g. 65000 gives 01:05.
     */
    private static String format(long millis) {
        // Integer division drops the leftover milliseconds, so 65999 also gives 01:05. Minutes are
        // not capped at 59, so 3725000 gives 62:05.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public String getFormatDuration() {
        return format(duration);
    }

    public String getFormatProgress() {
        return format(progress);
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(long album_id) {
        this.album_id = album_id;
    }

    public int getIsPlay() {
        return isPlay;
    }

    public void setIsPlay(int isPlay) {
        this.isPlay = isPlay;
    }

    public int getIsPrepare() {
        return isPrepare;
    }

    public void setIsPrepare(int isPrepare) {
        this.isPrepare = isPrepare;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
