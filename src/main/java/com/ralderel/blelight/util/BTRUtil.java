package com.ralderel.blelight.util;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BTRUtil {
	/**
	 * Get command
	 *
	 * @param cmd
	 * @return
	 */
	public static String getCmd(String cmd) {
		// Characters 6 and 7 hold the fourth byte of the response.
		return cmd.substring(6, 8);
	}

	/**
	 * Get product information
	 *
	 * @param res
	 * @return
	 */
	public static String cGetProductInfo(String res) {
		// Skips the first six bytes and the last three, then decodes the rest with the platform
		// default charset.
		String result = res.substring(12, res.length() - 6);
		return Hex2String(result);
	}

	public static String cAlign(String res) {
		String result = "";
		// Swaps the two bytes in each four-digit group, so "1234ABCD" becomes "3412CDAB"; digits
		// past the last full group are dropped.
		for (int i = 0; i < res.length() / 4; i++) {
			String one = res.substring(i * 4, i * 4 + 4);
			String head = one.substring(0, 2);
			String foot = one.substring(2, 4);
			result = result + foot + head;
		}

		return result;
	}

	public static int cGetSignal(String res) {
		return Integer.parseInt(res.substring(14, 16), 16);
	}

	/**
	 * Power query
	 *
	 * @param res
	 * @return
	 */
	public static int cGetVolgate37(String res) {
		int low = Integer.parseInt(res.substring(12, 14), 16);
		int high = Integer.parseInt(res.substring(14, 16), 16);
		// Low byte first: "3412" at offset 12 gives 0x12 * 256 + 0x34 = 4660.
		return high * 256 + low;
	}

	public static int cGetVolgate4d(String res) {
		int low = Integer.parseInt(res.substring(14, 16), 16);
		int high = Integer.parseInt(res.substring(16, 18), 16);
		return high * 256 + low;
	}

	public static String cGetMusicNo(String res) {
		return res.substring(14, 16);
	}



	public static String unicodeToString(String str) {
		Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern.matcher(str);
		char ch;
		while (matcher.find()) {
			ch = (char) Integer.parseInt(matcher.group(2), 16);
			// replace swaps every copy of this escape at once, while the matcher keeps scanning
			// the original string.
			str = str.replace(matcher.group(1), ch + "");
		}

		return str;
	}


	public static String cGetCommandInfo(String cmd) {
		return cmd.substring(8, 10);
	}

	public static String cGetMusicName(String res) {
		String result = "";
		String info = cAlign(res.substring(18, res.length() - 6));
		for (int i = 0; i < info.length() / 4; i++) {
			result = result + "\\u" + info.substring(i * 4, i * 4 + 4);
		}

		return result;
	}

	public static String Hex2String(String bytes) {
		String s = bytes.toUpperCase();
		String N = "0123456789ABCDEF";
		ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length() / 2);

		for (int i = 0; i < s.length(); i += 2) {
			int j = N.indexOf(s.charAt(i)) << 4 | N.indexOf(s.charAt(i + 1));
			baos.write(j);
		}

		return new String(baos.toByteArray());
	}


}
