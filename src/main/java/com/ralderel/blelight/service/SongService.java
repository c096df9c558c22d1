/*
 * An Android service that builds one SongImpl binder when it is created, fills it with the song
 * list DbUtil reads, and returns that same binder to every client that binds. When the service is
 * destroyed, it calls release() and then unRegisterReceiver() on the binder.
 */
package com.ralderel.blelight.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralderel.blelight.impl.SongImpl;
import com.ralderel.blelight.util.DbUtil;

/**
 * Plays the phone's music: hands the phone's songs to SongImpl and returns it to clients.
 */
public class SongService extends Service {
    private SongImpl songImpl = null;

    @Override
    public void onCreate() {
        super.onCreate();
        songImpl = new SongImpl(getApplicationContext());
        songImpl.setSongs(DbUtil.getInstance(getApplicationContext()).initSongs(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return songImpl;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A RemoteException is only printed, so unRegisterReceiver still runs.
            songImpl.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        songImpl.unRegisterReceiver();
    }
}
