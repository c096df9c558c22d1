package com.ralderel.blelight.constant;

import java.util.UUID;

public interface Cmd {
    /**
     * The well-known Serial Port Profile UUID for classic Bluetooth serial connections.
     */
    String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Parsed once when the interface is first initialised.
     */
    UUID uuid = UUID.fromString(SPP_UUID);
    /**
     * Media command codes from 0x00 to 0x27. They overlap numerically with the Btr codes (0x0B is
     * in both), so the two sets cannot be mixed.
     */
    int BTR_SWITCH_MODE = 0x00;
    int BTR_REQUEST_MUSIC_NAME = 0x01;// 主动请求某个id的歌名名字
    int BTR_SEND_MUSIC_NAME = 0x02;// 回传某个id的歌名名字
    int BTR_REQUEST_MUSIC_LIST = 0x03;// 请求列表
    int BTR_SEND_MUSIC_LIST = 0x04;// 回传歌曲列表
    int BTR_SET_VOL = 0x05;// 设置音量
    int BTR_GET_VOL = 0x06;// 请求音量
    int BTR_SET_PLAY_STATUS = 0x07;// 设置播放状态
    int BTR_GET_PLAY_STATUS = 0x08;// 请求播放状态
    int BTR_SET_EQ_MODE = 0x09;// 设置EQ模式
    int BTR_GET_EQ_MODE = 0x0A;// 请求EQ模式
    int BTR_SET_EQ_USER_DEFINE = 0x0B;// 设置自定义EQ的参数；
    int BTR_GET_EQ_USER_DEFINE = 0x0C;// 请求自定义EQ的参数；
    int BTR_SET_PLAY_MODE = 0x0D;// 设置播放模式
    int BTR_GET_PLAY_MODE = 0x0E;// 请求播放模式
    int BTR_GET_VOLTAGE = 0x0F;// 请求电池电压
    int BTR_SET_PLAY_MUSICID = 0x10;// 设置播放的歌曲ID
    int BTR_SET_LAST_NEXT = 0x11;// 上一首/下一首
    int BTR_GET_STDB_MODE = 0x12;// 请求待机模式
    int BTR_SEND_LIST_OVER = 0x13;// 列表发送完毕
    int BTR_SEND_TF_STATUS = 0x14;// 回传tf卡的状态
    int BTR_GET_TF_STATUS = 0x15;// 请求关于tf卡的状态
    int BTR_GET_FM_LIST = 0x16;// 请求FM列表里的信息
    int BTR_GET_FM_PLAY_ID = 0x17;// 请求FM的播放ID
    int BTR_SET_FM_PLAY_ID = 0x18;// 设置FM的播放ID
    int BTR_SET_SYSTEM_TIME = 0x19;// 设置系统时间
    int BTR_GET_SYSTEM_TIME = 0x1A;// 请求系统时间
    int BTR_GET_ALARM_TIME = 0x1B;// 请求闹钟时间
    int BTR_SET_ALARM_TIME = 0x1C;// 设置闹钟时间
    int BTR_SET_PLAY_BACK_FORWARD_START = 0x1D;//长按快进
    int BTR_SET_PLAY_BACK_FORWARD_STOP = 0x1E;//长按停止快进
    int BTR_GET_PLAY_BACK_FORWARD_STATE = 0x1F;//获取快进状态
    int BTR_GET_PRODUCE_NAME = 0x20;// 请求设备型号
    int BTR_GET_SOFTWARE_VERSION = 0x21;// 请求软件版本号，
    int BTR_GET_PRODUCER_SERIAL_ID = 0x22;//请求底部芯片产品序列号（ID）
    int BTR_GET_BT_SIGNA = 0x23;//获取蓝牙信号的强度
    int BTR_SET_BT_SIGNAL = 0x24;//设置蓝牙信号的强度
    int BTR_SET_BT_VOLTAGE = 0x25;//设置蓝牙电压
    int BTR_GET_A2DP_CONNECT_STATE = 0x26;//获取a2dp蓝牙连接状态

    int BTR_USERDEFINE = 0x27;//返回自定义的控制值
}
