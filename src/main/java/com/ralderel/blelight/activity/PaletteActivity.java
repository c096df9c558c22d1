/*
 * Controls a Bluetooth lamp from a colour-wheel screen and shows and controls the current song.
 * Touches on the colour view and moves of the brightness bar become colour and brightness
 * commands, built by CommandUtil and sent to the device at the "mac" address. A new command goes
 * out only after the device answers or 770 ms have passed. Most service callbacks arrive on binder
 * threads and are passed as numbered messages to a Handler on the main thread, which updates the
 * lamp switch, colour/white mode, rhythm mode and song widgets. Once the blue service is live, a
 * lamp-status request starts a chain in which each status callback asks the device for the next
 * value, ending with the RGB value that inverseColor turns back into the colour fields and the
 * brightness bar.
 */
package com.ralderel.blelight.activity;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderel.blelight.ILightStatusChangeListener;
import com.ralderel.blelight.IPlayStatusChangeListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.Song;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;
import com.ralderel.blelight.ui.ColorPaletteView;
import com.ralderel.blelight.ui.SwitchImageView;
import com.ralderel.blelight.util.CommandUtil;
import com.ralderel.blelight.util.DbUtil;

import net.qiujuer.genius.ui.widget.SeekBar;

/**
 * The activity is its own listener for clicks, swipes on the root layout, brightness bar changes
 * and both palette callbacks. initView registers each of them, and only for views that the layout
 * actually contains.
 */
public class PaletteActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, ColorPaletteView.ShowToastListener, ColorPaletteView.ColorChangedListener {
    private static final String TAG="PaletteActivity";

    /**
     * Base MediaStore album-art URI. iniBitmap appends a song's album id to it, so album id 42
     * becomes .../albumart/42.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    //记录触摸开始的X坐标
    private float startX = 0;
    private ColorPaletteView iv_color_palette;

    /**
     * Sets byte two of every RGB command in fluctuateAlphaColor: 0 while this is true, the
     * brightness value while it is false (white mode).
     */
    private boolean isColour = false;//记录当前是否彩色
    /**
     * Starts true. When this and isPlay are both set, mode switching and brightness changes are
     * refused with a toast.
     */
    private boolean isRhythm = true;//记录当前是否是节奏模式
    private boolean isPlay = false;//记录当前音乐的播放状态
    private boolean isOnof = false;//记录当前灯的开关状态
    /**
     * True while no light command is waiting for an answer. sendLightCmd clears it. get4FResponse,
     * or the 770 ms timeout in isOkResponse, sets it again.
     */
    private boolean isResponseOK = true;
    /**
     * Time of the last positive device answer. It starts at 0, so the first timeout check in
     * isOkResponse always passes.
     */
    private long lastResponseTime = 0;
    /**
     * Guards onProgressChanged. While false, progress changes send nothing. This lets the handler
     * move the bar to the device's brightness without echoing a command back.
     */
    private boolean mInit = false;
    /**
     * Only a positive value lets the play button and swipes reach the song service. Otherwise they
     * show the music_null toast.
     */
    private long id=1;

    private SeekBar sb_brightness;
    /**
     * Brightness percentage and colour components last taken from the device (inverseColor) or the
     * palette (onColorChange). They are read when the next RGB command is built.
     */
    private int apha = 0;
    private int red = 0;
    private int green = 0;
    private int blue = 0;

    private Button bt_onof;

    private ImageView iv_color_music_play; //歌曲播放状态
    private ImageView iv_color_music_album; //歌曲封面

    private TextView tv_color_music_name; //歌曲名字
    private TextView tv_color_music_artist; //歌手名字

    private SwitchImageView iv_color_palette_switch; //彩色/白色模式切换
    private SwitchImageView iv_color_rhythm_switch; //音乐节奏灯/手动节奏灯模式切换

    /**
     * 初始化选中彩色或白色图片
     */
    private Bitmap bm = null;


    /* 处理服务返回的消息 */
    private Handler handler = new Handler(Looper.myLooper()) {

        // Runs on the looper that was current when the activity was built. Codes: 0 play state, 1
        // and 2 song from the blue service, 3 apply brightness, 4 lamp on/off, 5 colour/white
        // mode, 6 rhythm on/off, 10 song from the song service.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                // The Boolean is unboxed here, so a message 0 without a Boolean obj would throw.
                case 0:
                    boolean isPlaying = (boolean) msg.obj;
                    updatePlayStatus(isPlaying);
                    break;

                // A null song leaves the previous title, artist and cover unchanged.
                case 1:
                    Song song = (Song) msg.obj;
                    if (song != null){
                        updateSongUI(song);
                        iniBitmap(song);
                    }
                    break;
                // Same handling as code 1. The cover is reset to the default by updateSongUI
                // before iniBitmap tries the album art.
                case 2:
                    Song currentSong = (Song) msg.obj;
                    if (currentSong != null){
                        updateSongUI(currentSong);
                        iniBitmap(currentSong);
                    }
                    break;
                // Posted by inverseColor after it resets mInit. That makes the bar take the new
                // apha exactly once, and then re-enables user-driven brightness commands.
                case 3:
                    if (!mInit){
                        sb_brightness.setProgress(apha);
                        mInit = true;
                    }
                    break;
                // Device-reported lamp state. Only the UI and isOnof change here; no command is
                // sent back.
                case 4:
                    int onof = (Integer)msg.obj;
                    if (onof == Btr.BTR_LAMP_ON) {
                        initOnofBg();
                        bt_onof.setText(getString(R.string.action_on));
                        isOnof = true;
                    } else {
                        bt_onof.setBackgroundResource(R.drawable.action_bt_onof_off_bg);
                        bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                        bt_onof.setText(getString(R.string.action_off));
                        //判断之前的彩光灯状态是否在播放  如果不是那么不能开启节奏彩光灯
                        if (!isPlay) {
                            // When switching off, the rhythm animation is cleared only if nothing
                            // is playing and rhythm mode is off. In other cases the animation is
                            // left as it was.
                            if (!isRhythm){
                                iv_color_palette.setRhythm(false);
                            }
                        }
                        isOnof = false;
                    }
                    break;
                // Device-reported mode. The palette bitmap and moving-circle colour are swapped to
                // match it, and the on/off button style follows the mode only while the lamp is
                // on.
                case 5:
                    int mode = (Integer)msg.obj;
                    if (mode == Btr.BTR_RGB_MODE_COLOUR){
                        bm = BitmapFactory.decodeResource(getResources(), R.mipmap.caiguang);
                        iv_color_palette.setColorPalette(bm);
                        iv_color_palette.setImageBitmap(bm);
                        iv_color_palette.setMoveCircleColor(getResources().getColor(android.R.color.white));
                        if (isOnof){
                            bt_onof.setBackgroundResource(R.drawable.action_bt_color_onof_on_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
                            bt_onof.setText(getString(R.string.action_on));
                        } else {
                            bt_onof.setBackgroundResource(R.drawable.action_bt_onof_off_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                            bt_onof.setText(getString(R.string.action_off));
                        }
                        iv_color_palette_switch.setImageResource(R.mipmap.switch_open);
                        iv_color_palette_switch.setText(getString(R.string.palette_colour));
                        iv_color_palette_switch.setIsOn(true);
                        // The flag is written last, after the UI, so that later clicks and RGB
                        // commands use the device's mode.
                        if (!isColour ){
                            isColour = true;
                        }
                    } else {
                        bm = BitmapFactory.decodeResource(getResources(), R.mipmap.baiguang);
                        iv_color_palette.setImageBitmap(bm);
                        iv_color_palette.setColorPalette(bm);
                        iv_color_palette.setMoveCircleColor(getResources().getColor(R.color.bg_actionbar_color));
                        if (isOnof) {
                            bt_onof.setBackgroundResource(R.drawable.action_bt_white_onof_on_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                            bt_onof.setText(getString(R.string.action_on));
                        } else {
                            bt_onof.setBackgroundResource(R.drawable.action_bt_onof_off_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                            bt_onof.setText(getString(R.string.action_off));
                        }

                        iv_color_palette_switch.setImageResource(R.mipmap.switch_close);
                        iv_color_palette_switch.setText(getString(R.string.palette_white));
                        iv_color_palette_switch.setIsOn(false);
                        if (isColour){
                            isColour = false;
                        }
                    }
                    break;

                // Device-reported rhythm state. Turning it on starts the palette animation only
                // while music plays. Turning it off always stops it.
                case 6:
                    int freq = (Integer)msg.obj;
                    if (freq == Btr.BTR_FREQ_ON) {
                        iv_color_rhythm_switch.setImageResource(R.mipmap.switch_open);
                        iv_color_rhythm_switch.setText(getString(R.string.palette_rhythm));
                        iv_color_rhythm_switch.setIsOn(true);
                        if (isPlay) {
                            iv_color_palette.setRhythm(true);
                        }

                        if (!isRhythm){
                            isRhythm = true;
                        }
                    } else {
                        iv_color_rhythm_switch.setImageResource(R.mipmap.switch_close0);
                        iv_color_rhythm_switch.setText("");
                        iv_color_rhythm_switch.setIsOn(false);
                        iv_color_palette.setRhythm(false);

                        if (isRhythm){
                            isRhythm = false;
                        }
                    }
                    break;

                // Unlike codes 1 and 2, the artist is shown as given, with no unknown-artist
                // fallback, and the play icon and isPlay follow the song's own isPlay field.
                case 10:
                    Song s = (Song) msg.obj;
                    tv_color_music_name.setText(s.getTitle());
                    tv_color_music_artist.setText(s.getArtist());

                    if (s.getIsPlay() == 1) {
                        iv_color_music_play.setImageResource(R.mipmap.foot_zanting);
                        if (!isPlay){
                            isPlay = true;
                        }
                    } else {
                        iv_color_music_play.setImageResource(R.mipmap.foot_bofang);
                        if (isPlay){
                            isPlay = false;
                        }
                    }
                    iniBitmap(s);
                    break;
            }
        }
    };
    /**
     * Device MAC from the launching intent. Every sendMsg call and the TF play-state queries use
     * it.
     */
    private String address = null;

    /**
     * 初始化歌曲数据以及界面
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_palette);
        // Songs are loaded into DbUtil before the view is built, so the song services can offer a
        // current song once they are registered.
        DbUtil instance = DbUtil.getInstance(getApplicationContext());
        instance.initSongs(getApplicationContext());

        address = getIntent().getStringExtra("mac");

        initView();
    }

    @Override
    protected void onResume() {
        // Registration happens here and is undone in onPause, so the service callbacks only reach
        // this screen while it is in the foreground.
        super.onResume();
        //注册服务
        RegisterService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //注销服务
        unRegisterService();
    }

    /**
     * 控制当前歌曲的播放状态
     *
     * @param status ;
     */
    private void updatePlayStatus(Boolean status) {
        // Play icon foot_zanting is shown while playing and foot_bofang while paused. The null
        // check on the Boolean is not done, so callers pass a real value.
        if (status) {
            iv_color_music_play.setImageResource(R.mipmap.foot_zanting);
            if (!isPlay){
                isPlay = true;
            }

            // The rhythm animation starts only if rhythm mode is on. Pausing stops it whatever the
            // mode.
            if (isRhythm){
                iv_color_palette.setRhythm(true);
            }
        } else {
            iv_color_music_play.setImageResource(R.mipmap.foot_bofang);
            if (isPlay) {
                isPlay = false;
            }

            iv_color_palette.setRhythm(false);
        }
    }
    /**
     * Applies the "lamp on" button style for the current mode. Callers set the on text and isOnof
     * themselves.
     */
    private void initOnofBg(){
        if (isColour){
            bt_onof.setBackgroundResource(R.drawable.action_bt_color_onof_on_bg);
            bt_onof.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
        } else {
            bt_onof.setBackgroundResource(R.drawable.action_bt_white_onof_on_bg);
            bt_onof.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * 更新当前歌曲名字
     * @param song ;
     */
    private void updateSongUI(Song song) {
        tv_color_music_name.setText(song.getTitle());
        // An artist that is null, empty, or the literal two-character string '' is shown as the
        // unknown text.
        if (song.getArtist() == null || song.getArtist().length() == 0 || "''".equals(song.getArtist())){
            tv_color_music_artist.setText(getString(R.string.text_unknown));
        } else {
            tv_color_music_artist.setText(song.getArtist());
        }

        // The cover is reset to the default here. iniBitmap then replaces it when album art can be
        // loaded.
        iv_color_music_album.setImageResource(R.mipmap.morenfengmian);
    }
    /**
     * 更新当前歌曲的专辑图片
     */
    private void iniBitmap(Song currentSong) {
        // setImageURI leaves a null drawable when no art exists for the album id, and that case
        // falls back to the default cover. SD mode always uses the default, and so does a
        // RemoteException from getWorkMode.
        try {
            Uri album_uri = ContentUris.withAppendedId(albumArtUri, currentSong.getAlbum_id());
            iv_color_music_album.setImageURI(album_uri);
            Drawable drawable = iv_color_music_album.getDrawable();
            if (drawable == null || mIBlueService.getWorkMode() == Btr.BTR_MODE_SD){
                iv_color_music_album.setImageResource(R.mipmap.morenfengmian);
            }
        } catch (RemoteException e) {
            iv_color_music_album.setImageResource(R.mipmap.morenfengmian);
        }
    }

    /**
     * Each view is null-checked before a listener is set. The album image and the two text views
     * are not checked, and later code uses them directly.
     */
    private void initView(){

        // Swipes and taps on the root layout are handled in onTouch.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
        if (rl != null) {
            rl.setOnTouchListener(this);
        }
        iv_color_palette = (ColorPaletteView) findViewById(R.id.iv_color_palette);
        if (iv_color_palette != null) {
            iv_color_palette.setOnColorChangedListener(this);
            //当前节奏模式下不能随意更改颜色
            iv_color_palette.setmShowToastListener(this);
        }

        sb_brightness = (SeekBar) findViewById(R.id.sb_brightness);
        if (sb_brightness != null) {
            sb_brightness.setOnSeekBarChangeListener(this);
        }


        iv_color_palette_switch = (SwitchImageView) findViewById(R.id.iv_color_palette_switch);
        if (iv_color_palette_switch != null) {
            iv_color_palette_switch.setOnClickListener(this);
        }

        iv_color_rhythm_switch = (SwitchImageView) findViewById(R.id.iv_color_rhythm_switch);
        if (iv_color_rhythm_switch != null) {
            iv_color_rhythm_switch.setOnClickListener(this);
        }

        bt_onof = (Button) findViewById(R.id.bt_onof);
        if (bt_onof != null) {
            bt_onof.setOnClickListener(this);
        }

        iv_color_music_play = (ImageView) findViewById(R.id.iv_color_music_play);
        if (iv_color_music_play != null) {
            iv_color_music_play.setOnClickListener(this);
        }
        iv_color_music_album = (ImageView) findViewById(R.id.iv_color_album);

        tv_color_music_name = (TextView) findViewById(R.id.tv_color_music_name);
        tv_color_music_artist = (TextView) findViewById(R.id.tv_color_music_artist);


    }
    /**
     * 白色模式下 改变灯的亮度  彩色模式下 改变灯的颜色以及亮度
     * 字节一 命令 0x04
     * 字节二 彩色模式为 0，白色模式为亮度（最低为8）
     * 字节三~五 按亮度换算后的红绿蓝分量
     *
     * @param brightness
     */
    private boolean fluctuateAlphaColor(int brightness) {
        // Progress 100 sends the stored components unchanged. Any other value is clamped to at
        // least 8 and scales each component. The progress also becomes byte two in white mode.
        if (brightness != 100) {
            if (brightness<=8){
                brightness = 8;
            }
            // The division is done in integer arithmetic before Math.round. For example, red 200
            // at brightness 50 gives 100, and red 255 at brightness 33 gives 8415/100 = 84.
            int redT = Math.round(red*brightness/100);
            int greenT = Math.round(green*brightness/100);
            int blueT = Math.round(blue*brightness/100);
            // The byte casts keep the low 8 bits, so components up to 255 go out as unsigned byte
            // values (255 becomes 0xFF).
            byte[] b = new byte[]{Btr.BTR_SET_RGB_VAL, (byte) (isColour ? 0 : brightness), (byte) redT, (byte) greenT, (byte) blueT};
            //改变颜色以及亮度
            sendLightCmd(b);
        } else {
            // At full brightness in white mode, byte two carries 100.
            byte[] b = new byte[]{Btr.BTR_SET_RGB_VAL, (byte) (isColour ? 0 : brightness), (byte) red, (byte) green, (byte) blue};
            sendLightCmd(b);
        }
        // The method always returns true, so both callers always go on to fluctuateColor.
        return true;
    }

    /**
     * 将ARGB十六进制字符串解析为亮度以及各颜色分量
     * @param argb
     */
    private void inverseColor(String argb) {

        //颜色分量的最大值
        final int ICutProportion = 255;

        //颜色十六进制字符串前8个字符每两个转化成一个整数
        int apha = Integer.parseInt(argb.substring(0, 2), 16);
        // argb must hold at least 8 hex characters. A shorter or non-hex string makes substring or
        // parseInt throw. The locals shadow the fields until they are written back below.
        int red = Integer.parseInt(argb.substring(2, 4), 16);
        int green = Integer.parseInt(argb.substring(4, 6), 16);
        int blue = Integer.parseInt(argb.substring(6, 8), 16);

        // 取RGB中最大的分量作为最大比例
        int imax = Math.max(Math.max(red, green), blue);

        // 根据最大的分量换算出亮度百分比
        if (apha == 0) {
            // With zero alpha, the brightness comes from the largest component. For "00804000",
            // imax is 128 and apha is 12800/255 = 50.
            this.apha = (imax * 100) / ICutProportion;
        } else {
            this.apha = apha;
        }
        // If all three components are 0, the stored colour fields keep their previous values and
        // only apha is updated.
        if (imax != 0) {
            if (imax == red) {
                this.red = ICutProportion;
                // The largest component is stretched to 255 and the others grow by the same
                // factor. For red 128 and green 64, the factor is 1 + 127/128, so green becomes
                // round(127.5) = 128.
                this.green = Math.round((rowthRate(red) + 1) * green);
                this.blue = Math.round((rowthRate(red) + 1) * blue);
            } else if (imax == green) {
                this.red = Math.round((rowthRate(green) + 1) * red);
                this.green = ICutProportion;
                this.blue = Math.round((rowthRate(green) + 1) * blue);
            } else {
                this.red = Math.round((rowthRate(blue) + 1) * red);
                this.green = Math.round((rowthRate(blue) + 1) * green);
                this.blue = ICutProportion;
            }
        }
        // Clearing mInit blocks onProgressChanged until message 3 has moved the bar. The colour
        // just read is therefore not sent straight back to the device.
        if (mInit){
            mInit = false;
        }
        handler.obtainMessage(3).sendToTarget();
    }

    /**
     * 根据当前最大的数值换算出量255亮度的比例
     *
     * @param imax
     * @return
     */
    private float rowthRate(int imax) {
        // Gives the growth factor minus one that lifts imax to 255. For imax 255 it returns 0, and
        // for imax 85 it returns 2. Callers only pass a nonzero imax.
        return (255f - imax) / imax;
    }

    /**
     * 向UI页面设置当前歌曲的状态
     * @throws RemoteException
     */
    @Override
    protected void aliveISongService() throws RemoteException {
        // In SD mode the song comes from the blue service as a TF song. Otherwise it comes from
        // the song service, and its play icon is trusted only once the song reports it is
        // prepared.
        if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD){
            Song song = mIBlueService.getTfSong();
            if (song != null){
                tv_color_music_name.setText(song.getTitle());
                tv_color_music_artist.setText(song.getArtist());
                updatePlayStatus(mIBlueService.getTfPlaying(address));
            }
            // isPlay is set to the opposite of the real state because initPlay flips it. A playing
            // TF card sets false here, and initPlay turns it back to true with the pause icon and
            // rhythm animation.
            if (mIBlueService.getTfPlaying(address)) {
                isPlay = false;
                initPlay();
            } else {
                isPlay = true;
                initPlay();
            }
        } else {
            Song so = mISongService.getCurrentSong();
            if (so != null){
                // A song with no title shows the unknown text for both title and artist, even if
                // it has an artist.
                if (so.getTitle() == null || TextUtils.isEmpty(so.getTitle())){
                    tv_color_music_name.setText(getString(R.string.text_unknown));
                    tv_color_music_artist.setText(getString(R.string.text_unknown));
                } else {
                    tv_color_music_name.setText(so.getTitle());
                    tv_color_music_artist.setText(so.getArtist());
                }
                // An unprepared song leaves the play icon and isPlay untouched.
                if (so.getIsPrepare() == 1){
                    if (so.getIsPlay()==1){
                        iv_color_music_play.setImageResource(R.mipmap.foot_zanting);
                        if (!isPlay){
                            isPlay = true;
                        }
                    } else {
                        iv_color_music_play.setImageResource(R.mipmap.foot_bofang);
                        if (isPlay){
                            isPlay = false;
                        }
                    }
                }
                iniBitmap(so);
            }
        }

        // Song-service events are forwarded as messages 0 and 10 because this stub is called off
        // the main thread.
        mISongService.addIPlayStatusChangeListener(new IPlayStatusChangeListener.Stub() {
            @Override
            public void changPlayStatus(boolean isPlay) throws RemoteException {
                PaletteActivity.this.handler.obtainMessage(0, isPlay).sendToTarget();
            }

            @Override
            public void oneSongChange(Song song) throws RemoteException {
                if (song != null) {
                    PaletteActivity.this.handler.obtainMessage(10, song).sendToTarget();
                }
            }
        });
    }

    /**
     * 注册监听蓝牙动作的服务
     *
     * @throws RemoteException
     */
    @Override
    protected void aliveIBlueService()throws RemoteException{
        // Blue-service song changes use message 1, unlike the song service's message 10. The cover
        // logic differs between them.
        mIBlueService.addIPlayStatusChangeListener(new IPlayStatusChangeListener.Stub() {

            @Override
            public void changPlayStatus(boolean play_status) throws RemoteException {
                handler.obtainMessage(0, play_status).sendToTarget();
            }

            @Override
            public void oneSongChange(Song song) throws RemoteException {
                if (song != null) {
                    handler.obtainMessage(1, song).sendToTarget();
                }
            }
        });

        // Each status callback below updates the UI through the handler and then asks the device
        // for the next value: lamp status leads to rhythm status, rhythm status to RGB mode, and
        // RGB mode to RGB value.
        mIBlueService.addILightStatusChangeListener(new ILightStatusChangeListener.Stub(){
            @Override
            public void get4FResponse(boolean isResponse) throws RemoteException {
                // An answer is recorded only while a command is outstanding. A positive answer
                // also restarts the 770 ms window used by isOkResponse.
                if (!isResponseOK){
                    isResponseOK = isResponse;
                    if (isResponse) lastResponseTime = System.currentTimeMillis();
                }
            }

            @Override
            public void changeARGB(final String argb) throws RemoteException {
                // Runs on a binder thread; the colour fields are set on the main thread that
                // reads them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaletteActivity.this.inverseColor(argb);
                    }
                });
            }

            @Override
            public void changeStatusLamp(String mac, int onofStatus) throws RemoteException {
                // The next request goes to the MAC given in the callback, while the later steps of
                // the chain use this.address.
                PaletteActivity.this.handler.obtainMessage(4, onofStatus).sendToTarget();
                byte[] command = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_FREQ_STATUS, true);
                PaletteActivity.this.sendMsg(mac, command);

            }

            @Override
            public void changeModeARGB(int mode) throws RemoteException {
                // Asking for the RGB value after the mode lets changeARGB refill the colour fields
                // and brightness for the new mode.
                PaletteActivity.this.handler.obtainMessage(5, mode).sendToTarget();
                byte[] command = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_RGB_VAL, true);
                PaletteActivity.this.sendMsg(PaletteActivity.this.address, command);

            }

            @Override
            public void changeStatusFreq(int status) throws RemoteException {
                // This step asks for the RGB mode, so the chain always passes through message 5
                // after message 6.
                PaletteActivity.this.handler.obtainMessage(6, status).sendToTarget();
                byte[] command = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_RGB_MODE, true);
                PaletteActivity.this.sendMsg(PaletteActivity.this.address, command);

            }
        });
        // Starts the status chain. Without this call, the lamp, mode and rhythm widgets keep their
        // layout defaults until the device reports on its own.
        mIBlueService.getOnofStatus(address);
    }

    @Override
    public void onClick(View v) {
        // Each branch updates the local flags and widgets at once, without waiting for a device
        // answer. The status callbacks later overwrite them if the device disagrees.
        switch (v.getId()) {
            case R.id.bt_onof:
                // Switching off always stops the rhythm animation. Switching on restarts it only
                // when rhythm mode is on and music is playing.
                if (isOnof) {
                    sendLightCmd(new byte[]{Btr.BTR_SET_LAMP_STATUS, Btr.BTR_LAMP_OFF});
                    bt_onof.setText(getString(R.string.action_off));
                    bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                    bt_onof.setBackgroundResource(R.drawable.action_bt_onof_off_bg);
                    isOnof = false;
                    iv_color_palette.setRhythm(false);

                } else {
                    sendLightCmd(new byte[]{Btr.BTR_SET_LAMP_STATUS, Btr.BTR_LAMP_ON});
                    //更新切换按钮状态  以及针对切换进行适当的处理
                    bt_onof.setText(getString(R.string.action_on));
                    if (isColour) {
                        bt_onof.setBackgroundResource(R.drawable.action_bt_color_onof_on_bg);
                        bt_onof.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
                    } else {
                        bt_onof.setBackgroundResource(R.drawable.action_bt_white_onof_on_bg);
                        bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                    }
                    isOnof = true;
                    if (isRhythm && isPlay) {
                        iv_color_palette.setRhythm(true);
                    }
                }
                break;
            case R.id.iv_color_music_play:
                try {
                    // In SD mode the UI is flipped first by initPlay, and the command follows the
                    // new isPlay value: true sends play and refreshes the TF song text, false
                    // sends pause.
                    if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD){
                        initPlay();
                        if (isPlay){
                            Song song = mIBlueService.getTfSong();
                            byte[] cmd = CommandUtil.cSetPlayOrPause(true);
                            sendMsg(address, cmd);
                            if (song != null){
                                tv_color_music_name.setText(song.getTitle());
                                tv_color_music_artist.setText(song.getArtist());
                            }
                        } else {
                            byte[] cmd = CommandUtil.cSetPlayOrPause(false);
                            sendMsg(address, cmd);
                        }
                    } else {
                        if (id>0){
                            Song so = mISongService.getCurrentSong();
                            if (so != null){
                                // An unprepared current song is started at the song service's
                                // current position. A prepared one is toggled between play and
                                // pause.
                                if (so.getIsPrepare() == 0){
                                    mISongService.play(mISongService.getCurrentPosition());
                                } else {
                                    mISongService.playOrPause();
                                }
                            }
                        } else {
                            showToast(getString(R.string.music_null), true);
                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_color_palette_switch:
                //切换白色以及彩色模式
                if (isRhythm && isPlay) {
                    showToast(getString(R.string.action_rhythm_off), true);
                } else {

                    if (isColour) {
                        iv_color_palette_switch.setImageResource(R.mipmap.switch_close);
                        iv_color_palette_switch.setText(getString(R.string.palette_white));
                        iv_color_palette_switch.setIsOn(false);

                        bm = BitmapFactory.decodeResource(getResources(), R.mipmap.baiguang);
                        iv_color_palette.setImageBitmap(bm);
                        iv_color_palette.setColorPalette(bm);
                        iv_color_palette.setMoveCircleColor(getResources().getColor(R.color.bg_actionbar_color));
                        bt_onof.setBackgroundResource(R.drawable.action_bt_white_onof_on_bg);
                        bt_onof.setTextColor(getResources().getColor(android.R.color.white));

                        //防止在关闭灯的情况下会设置一次颜色(在开关灯的前提下判断是三色还是白灯)
                        if (!isOnof) {
                            bt_onof.setText(getResources().getString(R.string.action_on));
                            isOnof = true;
                        }

                        // The mode command goes out after the UI is updated and marked on.
                        // isColour is set afterwards, so the bitmap code above uses the old mode
                        // only for its branch choice.
                        sendLightCmd(new byte[]{Btr.BTR_SET_RGB_MODE, Btr.BTR_RGB_MODE_WHITE});
                        isColour = false;

                    } else {

                        iv_color_palette_switch.setImageResource(R.mipmap.switch_open);
                        iv_color_palette_switch.setText(getString(R.string.palette_colour));
                        iv_color_palette_switch.setIsOn(true);

                        bm = BitmapFactory.decodeResource(getResources(), R.mipmap.caiguang);
                        iv_color_palette.setImageBitmap(bm);
                        iv_color_palette.setColorPalette(bm);
                        iv_color_palette.setMoveCircleColor(getResources().getColor(android.R.color.white));
                        bt_onof.setBackgroundResource(R.drawable.action_bt_color_onof_on_bg);
                        bt_onof.setTextColor(getResources().getColor(android.R.color.holo_orange_light));

                        //防止在关闭灯的情况下会设置一次颜色
                        if (!isOnof) {
                            bt_onof.setText(getResources().getString(R.string.action_on));
                            isOnof = true;
                        }

                        sendLightCmd(new byte[]{Btr.BTR_SET_RGB_MODE, Btr.BTR_RGB_MODE_COLOUR});
                        isColour = true;
                    }

                    // Asks for the RGB value so that changeARGB refills the colour fields for the
                    // new mode.
                    byte[] cmd = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, Btr.BTR_GET_RGB_VAL, true);
                    sendMsg(address, cmd);
                }
                break;
            case R.id.iv_color_rhythm_switch:
                //切换音乐节奏彩色灯以及手动节奏彩色灯
                if (isRhythm) {
                    // Turning rhythm off stops the animation and sends the off command. isOnof is
                    // left as it was.
                    iv_color_rhythm_switch.setImageResource(R.mipmap.switch_close0);
                    iv_color_rhythm_switch.setText("");
                    iv_color_rhythm_switch.setIsOn(false);
                    iv_color_palette.setRhythm(false);
                    sendLightCmd(new byte[]{Btr.BTR_SET_FREQ_STATUS, Btr.BTR_FREQ_OFF});
                    isRhythm = false;
                } else {
                    iv_color_rhythm_switch.setImageResource(R.mipmap.switch_open);
                    iv_color_rhythm_switch.setText(getString(R.string.palette_rhythm));
                    iv_color_rhythm_switch.setIsOn(true);

                    if (!isOnof) {     //更新切换按钮状态   以及针对切换进行适当的处理
                        bt_onof.setText(getString(R.string.action_on));
                        if (isColour) {
                            bt_onof.setBackgroundResource(R.drawable.action_bt_color_onof_on_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
                        } else {
                            bt_onof.setBackgroundResource(R.drawable.action_bt_white_onof_on_bg);
                            bt_onof.setTextColor(getResources().getColor(android.R.color.white));
                        }
                        isOnof = true;
                    }
                    // Turning rhythm on also marks the lamp on in the UI. The animation runs only
                    // while music is playing.
                    isRhythm = true;
                    if (isPlay) {
                        iv_color_palette.setRhythm(true);
                    } else {
                        iv_color_palette.setRhythm(false);
                    }
                    sendLightCmd(new byte[]{Btr.BTR_SET_FREQ_STATUS, Btr.BTR_FREQ_ON});
                }
                break;
        }

    }

    /**
     * Flips isPlay along with the play icon and the rhythm animation. Callers that need a set
     * state preset isPlay to its opposite first.
     */
    private void initPlay() {
        if (isPlay) {
            iv_color_music_play.setImageResource(R.mipmap.foot_bofang);
            iv_color_palette.setRhythm(false);
            isPlay = false;
        } else {
            iv_color_music_play.setImageResource(R.mipmap.foot_zanting);
            isPlay = true;
            if (isRhythm){
                iv_color_palette.setRhythm(true);
            }
        }
    }

    /**
     * Lets a command through when the last one was answered. It also lets one through if 770 ms or
     * more have passed since the last positive answer, and then reopens the gate. For example,
     * with an answer at 1000 ms, a drag at 1500 ms is dropped and one at 1800 ms is sent.
     */
    private boolean isOkResponse(boolean isResponse){
        boolean isOk = true;
        if (!isResponse){
            long now = System.currentTimeMillis();
            if (now - lastResponseTime >= 770){
                if (!isResponseOK) {
                    isResponseOK = true;
                }
            } else {
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * Wraps data as a user-defined command and sends it to address. Clearing isResponseOK
     * afterwards makes isOkResponse hold back further colour and brightness commands until an
     * answer or the timeout.
     */
    private void sendLightCmd(byte[] data){
        byte[] cmd = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, data, true);
        sendMsg(address, cmd);
        if (isResponseOK){
            isResponseOK = false;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN keeps the following ACTION_UP coming to this listener,
        // which is where a swipe or tap is decided.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //获取开始坐标
                startX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                //获取结束坐标
                float endX = event.getX();
                // dx below -40 is a left swipe and above 40 a right swipe. A dx from -30 up to 19
                // is a tap. Values in -40..-31 and 20..40 do nothing, so dx 25 is ignored.
                int speceX = (int) (endX - startX);
                if (speceX < -40) {
                    try {
                        if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                            if (isPlay) {
                                byte[] cmd = CommandUtil.cSetNext((byte) 0);
                                sendMsg(address, cmd);
                            } else {
                                // In SD mode with nothing playing, the swipe starts playback. It
                                // sends a next command when no TF song is known, and otherwise a
                                // play command while marking the TF card as playing.
                                isPlay = true;
                                if (mIBlueService.getTfSong() == null){
                                    byte[] cmd = CommandUtil.cSetNext((byte) 0);
                                    sendMsg(address, cmd);
                                } else {
                                    byte[] cmd = CommandUtil.cSetPlayOrPause(isPlay);
                                    sendMsg(address, cmd);
                                    mIBlueService.setTfPlayStatus(true);
                                }
                            }
                        } else {
                            if (id>0){
                                mISongService.playPrevious();
                            }else {
                                showToast(getString(R.string.music_null),true);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (speceX > 40) {
                    try {
                        if (mIBlueService.getWorkMode() == Btr.BTR_MODE_SD) {
                            if (isPlay) {
                                byte[] cmd = CommandUtil.cSetNext((byte) 1);
                                sendMsg(address, cmd);
                            } else {
                                isPlay = true;
                                if (mIBlueService.getTfSong() == null){
                                    byte[] cmd = CommandUtil.cSetNext((byte) 1);
                                    sendMsg(address, cmd);
                                } else {
                                    byte[] cmd = CommandUtil.cSetPlayOrPause(isPlay);
                                    sendMsg(address, cmd);
                                    mIBlueService.setTfPlayStatus(true);
                                }
                            }
                        } else {
                            if (id>0){
                                mISongService.playNext();
                            }else {
                                showToast(getString(R.string.music_null),true);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if ((speceX >= -30 && speceX < 20)) {
                    //跳转到播放界面
                    startActivity(address, PlayerActivity.class);
                }
                break;
        }
        // Always consumes the event, so the layout does no further handling of it.
        return true;
    }
    /**
     * 动作调节完成之后进行的公共操作
     */
    private void fluctuateColor() {
        // Sending a colour is treated as lighting the lamp, so the button is switched to its on
        // state without a separate lamp command.
        if (!isOnof) {
            bt_onof.setText(getString(R.string.action_on));
            initOnofBg();
            isOnof = true;
        }
        // Recomputes the animation from both flags after every colour or brightness change.
        if (isRhythm && isPlay) {
            iv_color_palette.setRhythm(true);
        } else {
            iv_color_palette.setRhythm(false);
        }
    }

    /**
     * 如果正在播放音乐中交还控制权在音乐，那么弹出提示
     */
    @Override
    public void onShowToast() {
        // Called by ColorPaletteView through the ShowToastListener registered in initView.
        showToast( getResources().getString(R.string.action_rhythm_off), true);
    }

    /**
     * 当取色器颜色发生改变的时候的回调
     * @param color
     */
    @Override
    public void onColorChange(int color) {
        // The palette colour is stored only when a command may be sent. A drag throttled by
        // isOkResponse leaves red, green and blue unchanged.
        if (isOkResponse(isResponseOK)){
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            // The current bar position is used as the brightness for the new colour.
            if (fluctuateAlphaColor(sb_brightness.getProgress())){
                fluctuateColor();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for programmatic changes as well. mInit is false while the handler is aligning the
        // bar with the device, so those changes send nothing.
        if (mInit) {
            if (isPlay && isRhythm) {
                //播放节奏模式
                showToast(getString(R.string.action_rhythm_off), true);
            } else {
                // A valid change clears any rhythm toast still showing before the throttled
                // command is built.
                cancelToast();
                if (isOkResponse(isResponseOK)){
                    if (fluctuateAlphaColor(progress)){
                        fluctuateColor();
                    }
                }
            }
        }
    }

    /**
     * Required by the listener interface. All work is done in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Required by the listener interface. No command is sent on release.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


}
