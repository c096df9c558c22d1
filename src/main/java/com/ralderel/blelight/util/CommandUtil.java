/*
 * Builds the byte frames sent to the device, each as a new array. Every frame starts with 0x11 and
 * ends with 0x12, and byte 1 holds the total length minus 4. Most frames put an opcode at byte 3,
 * computed as startCmd plus a command code. Checksums take two forms: a one-byte sum followed by a
 * zero, or a 16-bit unsigned sum written low byte first. startCmd is static state shared by every
 * builder that adds it, so setStartCMD must run before any frame that should use a new base.
 */
package com.ralderel.blelight.util;

import android.util.Log;

import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;

import java.util.Calendar;

/**
 * Command util
 */

public class CommandUtil implements Cmd {
    private static final String TAG = "CommandUtil";

    /**
     * Base added to command codes: with the default 0x28, a code of 5 gives opcode 0x2D. Only
     * setStartCMD changes it, and the new value applies to every later frame that adds it.
     */
    private static int startCmd = 0x28;

    public static byte[] cShakeHands(boolean control) {
        Log.i(TAG, "cShakeHands " + control);
        byte[] command = new byte[9];
        command[0] = 0x11;
        command[1] = 0x05;
        command[2] = 0x00;

        if(control){
            command[3] = 0x01;
        }else {
            command[3] = 0x02;
        }

        command[4] = 0x02;
        command[5] = 0x55;
        // Byte 6 is the sum of bytes 1 to 5: 0x05 + 0x02 + 0x55 = 0x5C, plus 1 or 2 from byte 3.
        // So cShakeHands(true) produces the same bytes as cMakeResponse((byte) 1).
        command[6] = control ? (byte) 0x5D : (byte) 0x5E;
        command[7] = 0x00;
        command[8] = 0x12;
        return command;
    }

    public static byte[] cShackCommand(int cmd) {
        byte[] command = new byte[10];
        command[0] = 0x11;
        command[1] = 0x06;
        command[2] = 0x00;
        // Unlike cMakeCommand, this writes the code as given, without adding startCmd.
        command[3] = (byte) cmd;
        command[4] = 0x00;
        command[5] = 0x00;
        command[6] = 0x00;

        // Adding the bytes as ints and casting back keeps the low eight bits, which equals the
        // unsigned sum modulo 256.
        command[7] = (byte) (command[1] + command[2] + command[3] + command[4]
                + command[5] + command[6]);
        command[8] = 0x00;
        command[9] = 0x12;
        return command;
    }


    public static byte[] cMakeResponse(byte b) {
        // Byte 6 is 0x5C + b, the low byte of the sum of bytes 1 to 5; for example, b = 3 gives
        // 0x5F.
        return new byte[]{0x11, 0x05, 0x00, b, 0x02, 0x55, (byte) (0x5C + b), 0x00, 0x12};
    }


    public static byte[] cMakeCommand(int cmd, byte data, boolean getData) {
        byte[] command;
        // With getData the frame grows by one byte to carry data at index 7, which moves the
        // checksum to 8 and the zero to 9. Without getData, data is ignored.
        if (getData) {
            command = new byte[11];
        } else {
            command = new byte[10];
        }
        command[0] = 0x11;
        command[1] = getData ? (byte) 0x07 : (byte) 0x06;
        command[2] = 0x00;
        // The cast keeps only the low eight bits, so a startCmd + cmd above 0xFF wraps around.
        command[3] = (byte) (startCmd + cmd);
        command[4] = 0x00;
        command[5] = (byte) (getData ? 0x01 : 0x00);
        command[6] = 0x00;
        if (getData) {
            command[7] = data; //Parameter
            command[8] = (byte) (command[1] + command[2] + command[3] + command[4]
                    + command[5] + command[6] + command[7]);
            command[9] = 0x00;
        } else {
            command[7] = (byte) (command[1] + command[2] + command[3] + command[4]
                    + command[5] + command[6]);
            command[8] = 0x00;
        }
        // Indexing from the end puts 0x12 at 10 or 9, whichever length was chosen.
        command[command.length - 1] = 0x12;
        return command;
    }

    public static byte[] cGetTFStatus() {
        return cMakeCommand(BTR_GET_TF_STATUS, (byte) 0x00, false);
    }

    public static byte[] cGetVol() {
        return cMakeCommand(BTR_GET_VOL, (byte) 0x00, false);
    }


    public static byte[] cSetRTC(int cmd) {
        // One calendar read, so every field comes from the same instant.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // The year is split into a high and a low byte, and bytes 7 and 8 below store them low
        // byte first, so a year of 0x0ABC is sent as 0xBC then 0x0A.
        byte[] yearBytes = new byte[]{
                (byte) (year >> 8), (byte) (year & 0xff)};
        // Calendar.MONTH counts from 0, so adding 1 sends January as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar counts from Sunday = 1; the device expects Monday = 1 ... Sunday = 7
        switch (week) {
            case 1:
                week = 7;
                break;
            case 2:
                week = 1;
                break;
            case 3:
                week = 2;
                break;
            case 4:
                week = 3;
                break;
            case 5:
                week = 4;
                break;
            case 6:
                week = 5;
                break;
            case 7:
                week = 6;
                break;
            default:
                // Only a value outside 1 to 7 reaches this branch, and it is sent as 0.
                week = 0;
                break;
        }
        byte[] command = new byte[18];
        command[0] = 0x11;
        command[1] = 0x0E;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + cmd);
        command[4] = 0x00;
        command[5] = 0x08;
        command[6] = 0x00;
        command[7] = yearBytes[1];
        command[8] = yearBytes[0];
        command[9] = (byte) (month);
        command[10] = (byte) (day);
        command[11] = (byte) (hour);
        command[12] = (byte) (minute);
        command[13] = (byte) (second);
        command[14] = (byte) (week);

        // Each byte is masked to 0..255 before adding, so the sum of bytes 1 to 14 is unsigned; a
        // sum of 300 is stored as 0x2C at 15 and 0x01 at 16.
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF)
                + (command[9] & 0xFF) + (command[10] & 0xFF)
                + (command[11] & 0xFF) + (command[12] & 0xFF)
                + (command[13] & 0xFF) + (command[14] & 0xFF);
        command[15] = (byte) (sum % 256);
        command[16] = (byte) (sum / 256);
        command[17] = 0x12;
        return command;
    }

    /**
     * obtain Specified timer
     *
     * @param timer
     * @return
     */

    public static byte[] cGetSpecifiedTimer(int timer) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        // Under BTR_USERDEFINE, the payload is a Btr sub-command followed by the timer number,
        // which the cast truncates to one byte.
        command[3] = (byte) (startCmd + BTR_USERDEFINE);
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        command[7] = Btr.BTR_GET_TIMER_NUMBER;
        command[8] = (byte) timer;
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF);
        command[9] = (byte) (sum % 256);
        command[10] = (byte) (sum / 256);
        command[11] = 0x12;
        return command;
    }

    public static byte[] cDelSpecifiedTimer(int timer) {
        byte[] command = new byte[13];
        command[0] = 0x11;
        command[1] = 0x09;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + BTR_USERDEFINE);
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        command[7] = Btr.BTR_SET_TIMER;
        command[8] = Btr.BTR_TIMER_DEL;
        // The sub-command, the delete selector and the timer number fill bytes 7 to 9, and the
        // checksum covers bytes 1 through 9.
        command[9] = (byte) timer;
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF)
                + (command[9] & 0xFF);
        command[10] = (byte) (sum % 256);
        command[11] = (byte) (sum / 256);
        command[12] = 0x12;
        return command;
    }


    public static byte[] cMakeCommand(int cmd, byte[] data, boolean getData) {
        byte[] command;
        // Only a 5-byte data array selects the 15-byte layout. Any other length gets 12 bytes and
        // reads data[0] and data[1], so an array shorter than 2 throws
        // ArrayIndexOutOfBoundsException.
        if (data.length == 5) {
            command = new byte[15];
        } else {
            command = new byte[12];
        }

        command[0] = 0x11;
        command[1] = data.length != 5 ? (byte) 0x08 : (byte) 0x0B;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + cmd); // command
        command[4] = 0x00;
        command[5] = (byte) (getData ? (data.length != 5 ? 0x02 : 0x05) : 0x00); // Length
        command[6] = 0x00;

        if (data.length == 5) {
            command[7] = data[0];
            command[8] = data[1];
            command[9] = data[2];
            command[10] = data[3];
            command[11] = data[4];
            // The 5-byte layout takes the 16-bit unsigned checksum at 12 and 13; the other layout
            // takes the one-byte sum at 9 with a zero at 10.
            int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                    + (command[3] & 0xFF) + (command[4] & 0xFF)
                    + (command[5] & 0xFF) + (command[6] & 0xFF)
                    + (command[7] & 0xFF) + (command[8] & 0xFF)
                    + (command[9] & 0xFF) + (command[10] & 0xFF)
                    + (command[11] & 0xFF);
            command[12] = (byte) (sum % 256);
            command[13] = (byte) (sum / 256);
        } else {

            command[7] = data[0];
            command[8] = data[1];
            command[9] = (byte) (command[1] + command[2] + command[3]
                    + command[4] + command[5] + command[6] + command[7]
                    + command[8]);
            command[10] = 0x00;
        }
        command[command.length - 1] = 0x12;
        return command;
    }

    public static byte[] cSetTimer(int cmd, byte[] data) {
        // The payload is a fixed 9 bytes: data must hold at least 9 or indexing throws, and any
        // extra bytes are ignored.
        byte[] command = new byte[19];
        command[0] = 0x11;
        command[1] = 0x0F;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + cmd);
        command[4] = 0x00;
        command[5] = 0x09;
        command[6] = 0x00;
        command[7] = data[0];
        command[8] = data[1];
        command[9] = data[2];
        command[10] = data[3];
        command[11] = data[4];
        command[12] = data[5];
        command[13] = data[6];
        command[14] = data[7];
        command[15] = data[8];
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF)
                + (command[9] & 0xFF) + (command[10] & 0xFF)
                + (command[11] & 0xFF) + (command[12] & 0xFF)
                + (command[13] & 0xFF) + (command[14] & 0xFF)
                + (command[15] & 0xFF);

        command[16] = (byte) (sum % 256);
        command[17] = (byte) (sum / 256);
        command[18] = 0x12;
        return command;
    }

    /**
     * Keeps the low 16 bits, low byte first: 0x1234 gives {0x34, 0x12}, and any higher bits are
     * discarded.
     */
    public static byte[] intToByte2(int i) {
        byte[] bt = new byte[2];
        bt[0] = (byte) (0xff & i);
        bt[1] = (byte) ((0xff00 & i) >> 8);
        return bt;
    }

    public static byte[] cSetMusic(int musicNo) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + BTR_SET_PLAY_MUSICID);
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        // The track number goes low byte first, so 300 gives 0x2C then 0x01; above 65535 the high
        // part loses bits in the cast.
        command[7] = (byte) (musicNo % 256);
        command[8] = (byte) (musicNo / 256);
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF);
        command[9] = (byte) (sum % 256);
        command[10] = (byte) (sum / 256);
        command[11] = 0x12;
        return command;
    }


    public static byte[] queryPlayMode() {
        return cMakeCommand(BTR_GET_PLAY_MODE, (byte) 0x00, false);
    }



    /**
     * Set playback loop mode
     *
     * @param loop
     * @return
     */

    public static byte[] cSetPlayLoopMode(byte loop) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        // The opcode is a fixed 0x35 rather than startCmd plus a code, so setStartCMD does not
        // affect this frame. The same holds for cSetVolume, cSetNext and cSetPlayOrPause.
        command[3] = 0x35;
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        command[7] = loop;
        command[8] = 0x00;
        command[9] = (byte) (command[1] + command[2] + command[3] + command[4]
                + command[5] + command[6] + command[7] + command[8]);
        command[10] = 0x00;
        command[11] = 0x12;
        return command;
    }


    public static byte[] cSetVolume(byte vol) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        command[3] = 0x2D;
        command[4] = 0x00;
        command[5] = 0x01;
        command[6] = 0x00;
        // vol is copied unchanged into byte 7, and byte 9 is the low byte of the sum of bytes 1 to
        // 8.
        command[7] = vol;
        command[8] = 0x00;
        command[9] = (byte) (command[1] + command[2] + command[3] + command[4]
                + command[5] + command[6] + command[7] + command[8]);
        command[10] = 0x00;
        command[11] = 0x12;
        return command;
    }


    public static byte[] cSetNext(byte flag) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        command[3] = 0x39;
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        command[7] = flag;
        command[8] = 0x00;
        command[9] = (byte) (command[1] + command[2] + command[3] + command[4]
                + command[5] + command[6] + command[7] + command[8]);
        command[10] = 0x00;
        command[11] = 0x12;
        return command;
    }


    public static byte[] cgetListMusic(byte[] array) {
        byte[] command = new byte[14];
        command[0] = 0x11;
        command[1] = 0x0A;
        command[2] = 0x00;
        command[3] = (byte) (startCmd + BTR_REQUEST_MUSIC_LIST);
        command[4] = 0x00;
        command[5] = 0x04;
        command[6] = 0x00;
        // The payload is exactly the first four bytes of array; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        command[7] = array[0];
        command[8] = array[1];
        command[9] = array[2];
        command[10] = array[3];
        int sum = (command[1] & 0xFF) + (command[2] & 0xFF)
                + (command[3] & 0xFF) + (command[4] & 0xFF)
                + (command[5] & 0xFF) + (command[6] & 0xFF)
                + (command[7] & 0xFF) + (command[8] & 0xFF)
                + (command[9] & 0xFF) + (command[10] & 0xFF);
        command[11] = (byte) (sum % 256);
        command[12] = (byte) (sum / 256);
        command[13] = 0x12;
        return command;

    }

    /**
     * Play pause
     *
     * @param b
     * @return
     */
    public static byte[] cSetPlayOrPause(boolean b) {
        byte[] command = new byte[12];
        command[0] = 0x11;
        command[1] = 0x08;
        command[2] = 0x00;
        command[3] = 0x2F;
        command[4] = 0x00;
        command[5] = 0x02;
        command[6] = 0x00;
        // true sends 0x00 and false sends 0x01 in the parameter byte.
        if (b) {
            command[7] = 0x00;
        } else {
            command[7] = 0x01;
        }
        command[8] = 0x00;
        command[9] = (byte) (command[1] + command[2] + command[3] + command[4]
                + command[5] + command[6] + command[7] + command[8]);
        command[10] = 0x00;
        command[11] = 0x12;
        return command;
    }


    public static byte[] cSetPlayMode(byte b) {
        // Uses the 11-byte form of cMakeCommand, so b goes at index 7 and the one-byte checksum at
        // 8.
        return cMakeCommand(BTR_SWITCH_MODE, b, true);
    }

    public static void setStartCMD(int cmd) {
        // There is no range check. Later frames add this value to a code and cast the result, so
        // only the low eight bits of that sum reach the frame.
        startCmd = cmd;
    }

    public static byte[] intToByte4(int i) {
        byte[] bt = new byte[4];
        bt[0] = (byte) (0xff & i);
        bt[1] = (byte) ((0xff00 & i) >> 8);
        bt[2] = (byte) ((0xff0000 & i) >> 16);
        // 0xff000000 is a negative int, but masking, shifting and casting still yield the top
        // byte: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        bt[3] = (byte) ((0xff000000 & i) >> 24);
        return bt;
    }


}
