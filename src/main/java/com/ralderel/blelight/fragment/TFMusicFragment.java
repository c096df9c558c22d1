/*
 * Lists the songs stored on the connected light device and lets the user pick one or page further
 * through them. Songs arrive over the IBlueService callback that onResume registers. Its binder
 * calls are turned into Handler messages, so the list and the adapter change only on the thread
 * that ran onCreate. Tapping a row sends a set-music command with that song's id to the device
 * address taken from PlayerActivity. Stopping a scroll at the last row asks the device for the
 * next range.
 */
package com.ralderel.blelight.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderel.blelight.IBlueService;
import com.ralderel.blelight.IRefreshSongListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.activity.PlayerActivity;
import com.ralderel.blelight.adapter.SongAdapter;
import com.ralderel.blelight.bean.Song;
import com.ralderel.blelight.constant.Constant;
import com.ralderel.blelight.util.CommandUtil;

import java.util.ArrayList;
import java.util.List;

public class TFMusicFragment extends Fragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private List<Song> songs = new ArrayList<>();
    private SongAdapter songAdapter = null;
    private PlayerActivity playerActivity = null;
    private Handler mHandler = null;
    /**
     * Device address read once in onAttach and used for every command sent through playerActivity.
     */
    private String address = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playerActivity = (PlayerActivity) context;
        address = playerActivity.getAddress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the looper of the thread calling onCreate, the main thread for fragment
        // callbacks; the binder callback posts here so list edits never run on a binder thread.
        mHandler = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 0 from ClearSongs empties the list; message 1 carries one Song in obj,
                    // which is appended.
                    case 0:
                        // Clearing an already empty list returns early and skips a needless
                        // refresh.
                        if (songs == null || songs.isEmpty()) {
                            return;
                        }
                        songs.clear();
                        notifyData();
                        break;
                    case 1:
                        Song song = (Song) msg.obj;
                        if (songs.add(song)) {
                            notifyData();
                        }
                        break;
                }
            }
        };
    }

    private void notifyData() {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IBlueService blueService = playerActivity.mIBlueService;
        // Each resume starts from an empty list and registers a new listener, so the rows shown
        // are those the device sends after this point.
        if (!songs.isEmpty()) {
            songs.clear();
            notifyData();
        }
        try {
            blueService.addIRefreshSongListener(new IRefreshSongListener.Stub() {
                @Override
                public void addSong(Song song) throws RemoteException {
                    mHandler.obtainMessage(1, song).sendToTarget();
                }

                @Override
                public void ClearSongs(int IS_CLEAR) throws RemoteException {
                    // Only IS_CLEAR == 1 clears the list, on the fragment's thread; any other value
                    // is ignored.
                    if (IS_CLEAR == Constant.CLEAR_SUCCESS) {
                        mHandler.obtainMessage(0).sendToTarget();
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_music_list, container, false);
        // The adapter wraps the same list the handler edits, so notifyData redraws it.
        songAdapter = new SongAdapter(getActivity(), songs);
        ListView listView = (ListView) rootView.findViewById(R.id.lv_music);
        listView.setAdapter(songAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        TextView emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText(getResources().getString(R.string.tf_music_null));
        emptyView.setTextSize(20f);
        emptyView.setTextColor(getResources().getColor(R.color.bg_font_color));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        // The empty text sits in the list's parent, and setEmptyView shows it while no songs have
        // arrived.
        listView.setEmptyView(emptyView);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Playback is asked of the device, not the phone: CommandUtil.cSetMusic builds a command
        // from the song's _id, which is sent to address.
        int _id = songs.get(position).get_id();
        byte[] command = CommandUtil.cSetMusic(_id);
        playerActivity.sendMsg(address, command);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Scrolled to the end: ask the device for the next range of songs
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                // The requested range starts one past the current count and spans ten more; with
                // 20 rows loaded it asks for 21 to 31.
                int size = songs.size() + 1;
                byte id_from[] = CommandUtil.intToByte2(size);
                byte id_to[] = CommandUtil.intToByte2(size + 10);
                // The four-byte payload is the two bytes of the start id followed by the two bytes
                // of the end id, as produced by intToByte2.
                playerActivity.sendMsg(address, CommandUtil.cgetListMusic(new byte[]{id_from[0], id_from[1], id_to[0], id_to[1]}));
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
