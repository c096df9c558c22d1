package com.ralderel.blelight.util;

/**
 * Hex text of bytes and back.
 */
public class ByteUtil {

    /**
     * Two hex digits a byte, e.g. {0x11, 0x05} gives "11 05" with a space and "1105" without.
     */
    public static String byte2hex(byte[] bytes, boolean space) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (space && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String byte2hex(byte[] bytes) {
        return byte2hex(bytes, false);
    }

    /**
     * Reads hex digit pairs and skips spaces, so "11 05 0012" gives {0x11, 0x05, 0x00, 0x12}.
     */
    public static byte[] hex2byte(String hex) {
        String s = hex.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
