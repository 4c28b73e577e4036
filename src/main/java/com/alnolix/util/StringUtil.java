package com.alnolix.util;

import java.util.List;

/**
 * Byte and sample conversions for logs and dumps.
 */
public class StringUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex; with separator true the bytes are separated by spaces.
	 */
	public static String byte2HexStr(byte[] data, boolean separator) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (separator && i > 0) {
				sb.append(' ');
			}
			// The masks keep sign extension out: byte 0xA5 prints "A5".
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 16-bit PCM samples as little-endian bytes.
	 */
	public static byte[] shortArrayToByteArray(short[] data) {
		if (data == null) {
			return new byte[0];
		}
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Low byte first: sample 0x1234 gives 34 12.
			out[2 * i] = (byte) data[i];
			out[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return out;
	}

	public static byte[] ByteList2byteArray(List<Byte> list) {
		if (list == null) {
			// Null stays null, unlike the other helpers here, which return text or an empty array.
			return null;
		}
		byte[] out = new byte[list.size()];
		for (int i = 0; i < out.length; i++) {
			// A null element would fail when unboxed.
			out[i] = list.get(i);
		}
		return out;
	}
}
