/*
 * Shows the song list held by the player service in a single-choice list and turns taps into play
 * or pause calls on that service. onAttach fetches the list from the PlayerActivity's
 * ISongService, and onCreateView wraps that same list object in a SongAdapter. onItemClick edits
 * each Song's isPlay and isPrepare flags in place before calling the service, then refreshes the
 * adapter so the rows reflect the change. A centred text view is shown instead while the list is
 * empty.
 */
package com.ralderel.blelight.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.ISongService;
import com.ralderel.blelight.R;
import com.ralderel.blelight.activity.PlayerActivity;
import com.ralderel.blelight.adapter.SongAdapter;
import com.ralderel.blelight.bean.Song;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicFragment extends Fragment implements AdapterView.OnItemClickListener {

    private List<Song> songs = new ArrayList<>();
    private ISongService mISongService = null;
    private SongAdapter adapter = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needs the host to be a PlayerActivity whose service is already bound; if mISongService
        // is still null, songs stays the empty list from the field.
        mISongService = ((PlayerActivity) context).mISongService;
        try {
            if (mISongService != null) {
                songs = mISongService.getSongs();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_music_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.lv_music);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        // The adapter holds the same list that onItemClick edits, so notifyData is enough to
        // redraw it.
        adapter = new SongAdapter(getActivity(), songs);
        listView.setAdapter(adapter);

        TextView emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText(getResources().getString(R.string.music_null));
        emptyView.setTextSize(20f);
        emptyView.setTextColor(getResources().getColor(R.color.bg_font_color));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        // The empty text was added to the list's parent just above, so setEmptyView can show it in
        // the list's place while the adapter has no rows.
        listView.setEmptyView(emptyView);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            int currentPosition = mISongService.getCurrentPosition();
            // Row flags are updated before the remote call so the new row shows as playing
            // straight away. The current row is played too while it is not yet prepared.
            if (currentPosition != position || songs.get(position).getIsPrepare() == 0) {
                songs.get(currentPosition).setIsPrepare(0);
                songs.get(currentPosition).setIsPlay(0);
                songs.get(position).setIsPrepare(1);
                songs.get(position).setIsPlay(1);
                notifyData();
                mISongService.play(position);
            } else {
                // Same row, already prepared: only the row's play flag is flipped, for example 1
                // becomes 0, and the service toggles between pause and resume.
                if (songs.get(position).getIsPlay() == 1) {
                    songs.get(position).setIsPlay(0);
                } else {
                    songs.get(position).setIsPlay(1);
                }
                notifyData();
                mISongService.playOrPause();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
