/*
 * Stores BLE lights in a "light" table of one writable SQLite database, keyed by MAC address, and
 * also reads the device's music library. One shared instance, created on the first getInstance
 * call, opens the database once, and every light method runs its statement inside a transaction.
 * Each light method marks the transaction successful only if its statement completes, and ends it
 * in finally. Caught exceptions are printed and become a false, null or partial result instead of
 * being thrown. initSongs reads MediaStore through the ContentResolver and filters the rows into
 * Song objects.
 */
package com.ralderel.blelight.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.BleLight;
import com.ralderel.blelight.bean.Song;
import com.ralderel.blelight.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 灯具数据库的管理
 */
public class DbUtil {

    /**
     * The static instance keeps the Context passed on the first call for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DbUtil instance = null;

    private SQLiteDatabase db;
    private Context context;

    /**
     * Opens the writable database once, and every method below shares this handle.
     */
    private DbUtil(Context context) {
        this.context = context;
        DbHelper dbHelper = DbHelper.getDbHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Double-checked creation: only the first caller's Context is used, and Contexts passed on
     * later calls are ignored.
     */
    public static DbUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (DbUtil.class) {
                if (instance == null) {
                    instance = new DbUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * 根据mac获取灯具详细信息
     */
    public BleLight getBleLight(String mac) {
        Cursor cursor = null;
        BleLight bleLight = null;
        db.beginTransaction();
        try {
            cursor = db.query(
                    "light",
                    null,
                    "l_mac=?",
                    new String[]{
                            mac
                    },
                    null,
                    null,
                    null);
            // Columns are read by position: 0 id, 1 name, 2 mac, 3 online, 4 on/off. If several
            // rows share the MAC, the last one read wins, and if none match the method returns
            // null.
            while (cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                String name = cursor.getString(1);
                String l_mac = cursor.getString(2);
                int online = cursor.getInt(3);
                int onof = cursor.getInt(4);
                bleLight = new BleLight();
                bleLight.set_id(_id);
                bleLight.setName(name);
                bleLight.setMac(l_mac);
                bleLight.setOnline(online);
                bleLight.setOnof(onof);
                // Voice is not stored in the table and always starts at 0.
                bleLight.setVoice(0);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // On any exception the transaction is not marked successful and the method returns
            // whatever light was built before the failure, or null.
            e.printStackTrace();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return bleLight;
    }

    /**
     * 插入mac到数据库
     */
    public boolean insertOneLight(String mac) {
        boolean isOk = false;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("l_mac", mac);
            // A new light takes the app name as its default display name.
            cv.put("l_name", context.getResources().getString(R.string.app_name));
            // A freshly inserted light is recorded as online (1).
            cv.put("l_online", 1);
            long id = db.insert("light", null, cv);
            // insert returns -1 on failure, for example on a constraint violation, so only a
            // positive row id counts as success.
            if (id > 0) {
                isOk = true;
            }
            db.setTransactionSuccessful();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isOk;
    }

    /**
     * 获取全部灯具
     */
    public List<BleLight> queryLights() {
        List<BleLight> bleLights = new ArrayList<BleLight>();
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = db.query("light", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                String name = cursor.getString(1);
                String l_mac = cursor.getString(2);
                int online = cursor.getInt(3);
                int onof = cursor.getInt(4);
                BleLight bleLight = new BleLight();
                bleLight.set_id(_id);
                bleLight.setName(name);
                bleLight.setMac(l_mac);
                bleLight.setOnline(online);
                bleLight.setOnof(onof);
                bleLight.setVoice(0);
                // Online lights are pushed to the front and the others are appended. For example,
                // rows A(online), B(offline), C(online) give [C, A, B]: online lights in reverse
                // read order, then offline lights in read order.
                if (online == 1) {
                    bleLights.add(0, bleLight);
                } else {
                    bleLights.add(bleLight);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return bleLights;
    }

    /**
     * 更改某灯的在线状态
     */
    public boolean updateOneOnline(String mac, int online) {
        boolean isOk = false;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("l_online", online);
            // Returns false when no row has this MAC, because update then reports 0 rows.
            int count = db.update("light", cv, "l_mac=?", new String[]{mac});
            if (count > 0) {
                isOk = true;
            }
            db.setTransactionSuccessful();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isOk;
    }

    /**
     * 删除灯品
     */
    public boolean delOneLight(String mac) {
        boolean isOk = false;
        db.beginTransaction();
        try {
            // The result is true when at least one row with this MAC was deleted.
            int count = db.delete("light", "l_mac=?", new String[]{mac});
            if (count > 0) {
                isOk = true;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isOk;
    }

    /**
     * 更新名称
     */
    public boolean updateOneName(String mac, String name) {
        boolean isOk = false;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("l_name", name);
            // The name is only changed for rows that already exist; an unknown MAC gives count 0
            // and false.
            int count = db.update("light", cv, "l_mac=?", new String[]{mac});
            if (count > 0) {
                isOk = true;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isOk;
    }

    /**
     * 把之前在线的灯设置为离线
     */
    public void updateAllOnlineToOff() {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("l_online", 0);
            // Any nonzero online value, not just 1, is reset to 0, so every light reads as offline
            // until updateOneOnline marks it again.
            db.update("light", cv, "l_online<>?", new String[]{"0"});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取设备上的音乐数据
     */
    public List<Song> initSongs(Context context) {

        Song song;
        List<Song> songList = new ArrayList<>();

        // 要检索的数据列
        String[] projection = {
                MediaStore.Audio.Media.IS_MUSIC/*音乐标志:是否是音乐*/,
                MediaStore.Audio.Media.DISPLAY_NAME,/*音乐文件名*/
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DURATION,/*持续时间*/
                MediaStore.Audio.Media.TITLE,/*标题*/
                MediaStore.Audio.Media.ARTIST,/*艺术家*/
                MediaStore.Audio.Media.ALBUM_ID,/*专辑id*/
        };
        // 不过滤任何行
        String selection = null;
        String[] selectionArgs = null;

        // 程序返回结果排序
        String sortOrder = null;

        // 获取设备上的音乐Uri
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        int isMusic;
        String displayName;
        int id;
        long duration;
        String title;
        String artist;
        long albumId;
        Cursor cursor = null;
        db.beginTransaction();
        try {

            // The query goes to the MediaStore provider rather than the local database, and it may
            // return null, which gives an empty list.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            // The local transaction is marked successful straight after the query, so
            // endTransaction commits even if reading rows fails later.
            db.setTransactionSuccessful();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // 列出所有设备上的音乐
                    isMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    // 只保留时长超过10秒的音频
                    if (isMusic == 0 || duration <= 10000) {
                        continue;
                    }
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    // Rows with an empty name are dropped, as are names ending in .ape or .flac,
                    // compared case-insensitively, so "Track.FLAC" is skipped too.
                    if (TextUtils.isEmpty(displayName) || displayName.toLowerCase().endsWith(".ape") || displayName.toLowerCase().endsWith(".flac")) {
                        continue;
                    }

                    id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    // Playback state starts cleared: not playing, not prepared, progress 0.
                    song = new Song();
                    song.set_id(id);
                    song.setTitle(title);
                    song.setDuration(duration);
                    song.setAlbum_id(albumId);
                    song.setArtist(artist);
                    song.setIsPlay(0);
                    song.setIsPrepare(0);
                    song.setProgress(0L);
                    songList.add(song);
                }
            }

        } catch (SQLException sqlE) {
            // Only SQLException is caught; an IllegalArgumentException from getColumnIndexOrThrow
            // propagates after finally ends the transaction and closes the cursor.
            sqlE.printStackTrace();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return songList;
    }
}
