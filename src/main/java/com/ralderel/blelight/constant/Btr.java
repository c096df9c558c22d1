/*
 * Holds the byte command codes and option values for the lamp protocol, plus the reply status
 * codes. Values repeat across groups, such as 0x00 and 0x01, so a value's meaning depends on which
 * command it goes with.
 */
package com.ralderel.blelight.constant;

public interface Btr {
    byte BTR_TIMER_ADD = 0x01;
    byte BTR_TIMER_DEL = 0x00;
    byte BTR_TIMER_LOOP_OFF = 0x00;//定时器不循环
    byte BTR_TIMER_MUSIC_OR_LAMP_OFF = 0x00;

    byte BTR_GET_RGB_MODE = 0x03;
    byte BTR_RGB_MODE_WHITE = 0x00;
    byte BTR_RGB_MODE_COLOUR = 0x01;

    byte BTR_GET_LAMP_STATUS = 0x01;
    byte BTR_SET_LAMP_STATUS = 0x00;
    byte BTR_LAMP_OFF = 0x00;
    byte BTR_LAMP_ON = 0x01;

    byte BTR_SET_RGB_MODE = 0x02;
    byte BTR_MODE_MANUAL = 0x00;
    byte BTR_MODE_AUTOMATIC = 0x01;
    byte BTR_MODE_LINE = 0x02;

    byte BTR_GET_RGB_VAL = 0x05;
    byte BTR_SET_RGB_VAL = 0x04;

    byte BTR_SET_TIMER = 0x08;

    byte BTR_SET_FREQ_STATUS = 0x06;
    byte BTR_GET_FREQ_STATUS = 0x07;
    byte BTR_FREQ_OFF = 0x00;
    byte BTR_FREQ_ON = 0x01;

    byte BTR_GET_TIMER_NUMBER = 0x0A;
    byte BTR_GET_TIMER_LIST = 0x09;


    byte BTR_MODE_BLUE = 0x00;
    byte BTR_MODE_USB = 0x01;
    byte BTR_MODE_SD = 0x03;
    byte BTR_MODE_UAC = 0x04;
    byte BTR_MODE_FM = 0x05;


    byte BTR_USER_AUTOMATIC_MODE = 0x0B;

    /**
     * These are int rather than byte because 0xAA, 0xAB and 0xAC are above 127 and do not fit a
     * signed byte without a cast.
     */
    int RECIEVE_DATA_OK = 0x55;
    int RECIEVE_DATA_FAILED = 0xAA;
    int RECIEVE_DATA_INVALID = 0xAB;
    int RECIEVE_DATA_UNSUPPORT = 0xAC;
}
