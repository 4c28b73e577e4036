/*
 * Turns bytes into upper-case hex, two digits per byte with no separators; a null array gives
 * "null".
 */
package com.alnolix.usb.util;

/**
 * Hex dump for the USB logs.
 */
public class BytesUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign extension: byte 0xA5 gives A and 5.
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}
}
