/*
 * Music player screen for one light, whose address comes from the "mac" extra. It plays either
 * local music held by SongService or songs on the device's TF card (work mode BTR_MODE_SD), which
 * it controls by sending commands through BlueService via sendMsg. Each onResume binds the
 * services; once SongService connects, aliveISongService builds the pager, selects the page
 * matching the work mode, fills the views and registers a play-status listener. Listener callbacks
 * from both services arrive on binder threads and are posted to handler. ProgressAction then
 * advances the elapsed-time display once a second on its own. Choosing a pager page switches the
 * device between TF and local playback.
 */
package com.ralderel.blelight.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.Song;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.fragment.LocalMusicFragment;
import com.ralderel.blelight.fragment.TFMusicFragment;
import com.ralderel.blelight.util.CommandUtil;

import net.qiujuer.genius.ui.widget.SeekBar;

public class PlayerActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ImageView iv_play;
    private TextView tv_musicName;
    private TextView tv_musicStatusTime;
    private TextView tv_music_fullTime;
    private SeekBar musicProgressBar;
    private ProgressAction action = null;

    /**
     * Message codes: 1 is a TF song from BlueService, 2 is a local song from SongService, and 3 is
     * a boolean play state from either service.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Song blueSong = (Song) msg.obj;
                    tv_musicName.setText(blueSong.getTitle());
                    // Only a playing TF song changes the icon here; for other states the current
                    // icon is left as it was.
                    if (blueSong.getIsPlay() == 1) {
                        iv_play.setImageResource(R.mipmap.play_icon);
                    }
                    break;
                case 2:
                    Song localSong = (Song) msg.obj;
                    updateUI(localSong);
                    break;
                case 3:
                    boolean isPlaying = (boolean) msg.obj;
                    UpdateTFPlayStatus(isPlaying);
                    break;
            }
        }
    };

    private String address = null;
    public String getAddress() {
        return address;
    }

    /**
     * Counts playback position in milliseconds, as the division by 1000 for the seconds shown
     * implies. Each run first adds 1000 and then redraws. For example, 64500 becomes 65500, p is
     * 65, and the text reads 01:05. It reposts itself every second until removeCallbacks stops it,
     * so the display ticks locally instead of polling the service.
     */
    public class ProgressAction implements Runnable {
        private long progress;

        private ProgressAction(long progress) {
            this.progress = progress;
        }

        /**
         * Used to resynchronise with the service's position before the ticker is reposted, reusing
         * one instance.
         */
        public void setProgress(long progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            progress += 1000;
            long p = progress / 1000;
            int m = (int) (p / 60);
            int s = (int) (p % 60);
            tv_musicStatusTime.setText(String.format("%02d:%02d", m, s));
            musicProgressBar.setProgress((int) progress);
            // Reposts through the field, which refers to this same instance once it has been
            // created.
            handler.postDelayed(action, 1000);
        }
    }

    private void updateLocalPlayStatus(boolean isPlay) {
        if (isPlay) {
            iv_play.setImageResource(R.mipmap.play_icon);
        } else {
            iv_play.setImageResource(R.mipmap.stop_icon);
        }
    }

    private void UpdateTFPlayStatus(boolean TFISPlay) {
        if (TFISPlay) {
            iv_play.setImageResource(R.mipmap.play_icon);
        } else {
            iv_play.setImageResource(R.mipmap.stop_icon);
        }
    }

    private void updateUI(Song currentSong) {
        tv_musicName.setText(currentSong.getTitle());
        tv_music_fullTime.setText(currentSong.getFormatDuration());
        // The bar's maximum is the song duration, matching the position that ProgressAction feeds
        // to setProgress.
        musicProgressBar.setMax((int) currentSong.getDuration());
        if (currentSong.getIsPlay() == 1) {
            iv_play.setImageResource(R.mipmap.play_icon);
        } else {
            iv_play.setImageResource(R.mipmap.stop_icon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_player);
        // May be null if the extra is missing; it is the target for every sendMsg and getTfPlaying
        // call here.
        address = getIntent().getStringExtra("mac");
        initView();
    }

    private void initView() {
        musicProgressBar = (SeekBar) findViewById(R.id.music_progress);
        tv_musicName = (TextView) findViewById(R.id.tv_musicName);
        if (tv_musicName != null) {
            tv_musicName.setOnClickListener(this);
        }
        tv_musicStatusTime = (TextView) findViewById(R.id.tv_music_statustime);
        tv_music_fullTime = (TextView) findViewById(R.id.tv_music_fulltime);
        ImageView iv_next = (ImageView) findViewById(R.id.iv_next);
        if (iv_next != null) {
            iv_next.setOnClickListener(this);
        }
        iv_play = (ImageView) findViewById(R.id.iv_play);
        if (iv_play != null) {
            iv_play.setOnClickListener(this);
        }
        ImageView iv_previous = (ImageView) findViewById(R.id.iv_previous);
        if (iv_previous != null) {
            iv_previous.setOnClickListener(this);
        }
        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.tapStrip);
        if (tabStrip != null) {
            tabStrip.setTabIndicatorColorResource(R.color.bg_status_color);
            tabStrip.setAlwaysDrawnWithCacheEnabled(true);
            tabStrip.setDrawingCacheEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound on each resume and unbound in onPause, so aliveISongService runs again and
        // rebuilds the pager on every return to this screen.
        RegisterService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticker before unbinding, so it does not run while unbound, and drops the
        // song listener, which would start it again; aliveISongService adds it on resume.
        handler.removeCallbacks(action);
        try {
            if (mISongService != null) {
                mISongService.addIPlayStatusChangeListener(null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unRegisterService();
    }

    @Override
    protected void aliveISongService() throws RemoteException {
        // Needs a product version of at least two characters. A prefix of "A1" gives a two-page
        // pager (local and TF); anything else gives a single local page.
        String productVersion_String = mIBlueService.getProductVersion().substring(0, 2);
        MyPagerAdapter pagerAdapter;
        if (!"A1".equals(productVersion_String)) {
            pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), 1);
        } else {
            pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), 2);
        }
        ViewPager musicPager = (ViewPager) findViewById(R.id.musicPager);
        if (musicPager != null) {
            musicPager.setAdapter(pagerAdapter);
            // The listener is added before setCurrentItem, so a page change below also runs
            // onPageSelected. It is removed first, so a resume does not add it a second time.
            musicPager.removeOnPageChangeListener(this);
            musicPager.addOnPageChangeListener(this);
        }
        // In TF mode no local position is available, so the progress widgets are hidden and only
        // the title and play state are shown.
        if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
            if (musicPager != null) {
                musicPager.setCurrentItem(1, true);
            }
            Song song = mIBlueService.getTfSong();
            if (song != null) {
                tv_musicName.setText(song.getTitle());
                UpdateTFPlayStatus(mIBlueService.getTfPlaying(address));
            }
            if (mIBlueService.getTfPlaying(address)) {
                iv_play.setImageResource(R.mipmap.play_icon);
            } else {
                iv_play.setImageResource(R.mipmap.stop_icon);
            }
            updateVisible(View.INVISIBLE);
        } else {
            if (musicPager != null) {
                musicPager.setCurrentItem(0, true);
            }
            // The local branch reads duration and title from getCurrentSong without a null check.
            Song localSong = mISongService.getCurrentSong();
            musicProgressBar.setMax((int) localSong.getDuration());
            tv_musicName.setText(localSong.getTitle());
            tv_music_fullTime.setText(localSong.getFormatDuration());
            // A prepared and playing song restarts the ticker from the service's current position;
            // a prepared but paused song shows its position once. An unprepared song only shows
            // the stopped icon.
            if (localSong.getIsPrepare() == 1) {
                if (localSong.getIsPlay() == 1) {
                    updateLocalPlayStatus(true);
                    if (action == null) {
                        action = new ProgressAction(mISongService.getCurrentProgress());
                    } else {
                        action.setProgress(mISongService.getCurrentProgress());
                    }
                    // Removing before posting keeps a single chain of ticks; two chains would
                    // advance the clock two seconds per second.
                    handler.removeCallbacks(action);
                    handler.post(action);
                } else {
                    musicProgressBar.setProgress((int) mISongService.getCurrentProgress());
                    tv_musicStatusTime.setText(localSong.getFormatProgress());
                    updateLocalPlayStatus(false);
                }
            } else {
                updateLocalPlayStatus(false);
            }
            updateVisible(View.VISIBLE);
        }
        if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
            UpdateTFPlayStatus(mIBlueService.getTfPlaying(address));
        }
        // Both callbacks run on a binder thread. UI work goes through handler, while the ticker is
        // stopped on pause or restarted on a new playing song directly. Handler's post and remove
        // methods may be called from any thread.
        mISongService.addIPlayStatusChangeListener(new IPlayStatusChangeListener.Stub() {
            @Override
            public void changPlayStatus(boolean isPlay) throws RemoteException {
                handler.obtainMessage(3, isPlay).sendToTarget();
                if (!isPlay) {
                    handler.removeCallbacks(action);
                }
            }

            @Override
            public void oneSongChange(Song song) throws RemoteException {
                handler.obtainMessage(2, song).sendToTarget();
                if (song.getIsPrepare() == 1) {
                    if (song.getIsPlay() == 1) {
                        if (action == null) {
                            action = new ProgressAction(mISongService.getCurrentProgress());
                        } else {
                            action.setProgress(mISongService.getCurrentProgress());
                        }
                        handler.removeCallbacks(action);
                        handler.post(action);
                    }
                }
            }
        });
    }

    @Override
    protected void aliveIBlueService() throws RemoteException {
        // The BlueService listener reports TF-side state: song changes go out as message 1 and
        // play state as message 3.
        mIBlueService.addIPlayStatusChangeListener(new IPlayStatusChangeListener.Stub() {

            @Override
            public void changPlayStatus(boolean isPlay) {
                handler.obtainMessage(3, isPlay).sendToTarget();
            }

            @Override
            public void oneSongChange(Song song) {
                handler.obtainMessage(1, song).sendToTarget();
            }
        });
    }

    /**
     * Tapping the title closes the screen. Previous, play and next send device commands in TF mode
     * and call SongService otherwise. A RemoteException from either service is printed and
     * ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.tv_musicName:
                    finish();
                    break;
                case R.id.iv_previous:
                    if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                        sendMsg(address, CommandUtil.cSetNext((byte) 0));//0-上一曲
                    } else {
                        mISongService.playPrevious();
                        iv_play.setImageResource(R.mipmap.play_icon);
                    }
                    break;
                case R.id.iv_play:
                    if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                        // The TF play state is recorded in BlueService before the play or pause
                        // command is sent to the device.
                        if (mIBlueService.getTfPlaying(address)) {
                            mIBlueService.setTfPlayStatus(false);
                            sendMsg(address, CommandUtil.cSetPlayOrPause(false));
                        } else {
                            mIBlueService.setTfPlayStatus(true);
                            sendMsg(address, CommandUtil.cSetPlayOrPause(true));
                        }
                    } else {
                        Song song = mISongService.getCurrentSong();
                        // An id of -1 is treated like a missing song. An unprepared song starts
                        // from the service's current position, while a prepared one toggles
                        // between play and pause.
                        if (song == null || song.get_id() == -1) {
                            showToast(getString(R.string.music_null), false);
                        } else {
                            if (song.getIsPrepare() == 0) {
                                mISongService.play(mISongService.getCurrentPosition());
                            } else {
                                mISongService.playOrPause();
                            }
                        }
                    }
                    break;
                case R.id.iv_next:
                    if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                        sendMsg(address, CommandUtil.cSetNext((byte) 1));//1-下一曲
                    } else {
                        mISongService.playNext();
                    }
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Page 1 is the TF page: it switches the device to SD mode if needed, pauses local playback,
     * hides progress, and requests the card's song list with the shown argument bytes. Any other
     * page switches the device back to Bluetooth mode if it was in SD mode. It then resumes the
     * local song, toggling it if prepared or starting it from the current position otherwise.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            if (position == 1) {
                if (mIBlueService.getWorkMode() != Btr.BTR_MODE_SD) {
                    sendMsg(address, CommandUtil.cSetPlayMode(Btr.BTR_MODE_SD));
                }
                mISongService.pause();
                updateVisible(View.INVISIBLE);
                sendMsg(address, CommandUtil.cgetListMusic(new byte[]{1, 0, 13, 0}));
            } else {
                if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                    sendMsg(address, CommandUtil.cSetPlayMode(Btr.BTR_MODE_BLUE));
                }
                Song currentSong = mISongService.getCurrentSong();
                if (currentSong != null) {
                    if (currentSong.getIsPrepare() == 1) {
                        mISongService.playOrPause();
                    } else {
                        mISongService.play(mISongService.getCurrentPosition());
                    }
                    updateVisible(View.VISIBLE);
                } else {
                    showToast(getString(R.string.music_null), false);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Version 2 shows one page per title in R.array.music_type, paired by index with the local and
     * TF fragments. Any other version shows only the first title with the local fragment.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = null;
        private int version = 2;

        public MyPagerAdapter(FragmentManager fm, int version) {
            super(fm);
            titles = getResources().getStringArray(R.array.music_type);
            this.version = version;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter only calls getItem when its manager has no fragment for that
            // position yet, so new instances are created only then.
            Fragment[] fragments = new Fragment[]{new LocalMusicFragment(), new TFMusicFragment()};
            return version != 2 ? fragments[0] : fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return version != 2 ? titles[0] : titles[position];
        }

        @Override
        public int getCount() {
            return version != 2 ? 1 : titles.length;
        }
    }

    /**
     * INVISIBLE hides the widgets but keeps their layout space, so the other views do not shift
     * when the mode changes.
     */
    private void updateVisible(int visible) {
        musicProgressBar.setVisibility(visible);
        tv_music_fullTime.setVisibility(visible);
        tv_musicStatusTime.setVisibility(visible);
    }
}
