/*
 * Binds a list of Song beans to rows of fragment_main_music_list_item, showing each song's title
 * and artist and a play icon only on the song whose isPlay is 1. The list recycles row views:
 * getView inflates a row and caches its three child views in a ViewHolder only when no old view is
 * passed in. It rewrites every field on each call, so nothing from a row's previous song stays
 * behind.
 */
package com.ralderel.blelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.Song;

import java.util.List;

/**
 * Song rows of both music pages: title, artist, and the playing mark on the song that plays.
 */
public class SongAdapter extends BaseAdapter {
    private List<Song> songs;
    private LayoutInflater inflater;

    public SongAdapter(Context context, List<Song> songs) {
        // The list is held by reference, so the caller's edits show after notifyDataSetChanged.
        this.songs = songs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public Object getItem(int i) {
        return songs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift when songs are added or removed before a
        // row.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.fragment_main_music_list_item, viewGroup, false);
            viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_music_item_title);
            viewHolder.tv_artist = (TextView) view.findViewById(R.id.tv_music_item_artist);
            viewHolder.iv_status = (ImageView) view.findViewById(R.id.iv_music_item_status);
            // The holder is kept in the view's tag, so a recycled view skips the findViewById
            // lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Song song = songs.get(i);
        viewHolder.tv_title.setText(song.getTitle());
        viewHolder.tv_artist.setText(song.getArtist());
        if (song.getIsPlay() == 1) {
            viewHolder.iv_status.setImageResource(R.mipmap.play_icon);
            viewHolder.iv_status.setVisibility(View.VISIBLE);
        } else {
            // The icon must be hidden here, or a recycled row would keep the mark of the song it
            // showed before. INVISIBLE keeps the icon's space, so the text does not move.
            viewHolder.iv_status.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public static class ViewHolder {
        TextView tv_title;
        TextView tv_artist;
        ImageView iv_status;
    }
}
