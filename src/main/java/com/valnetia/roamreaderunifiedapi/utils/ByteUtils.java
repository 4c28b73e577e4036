/*
 * Converts between byte arrays and hexadecimal or text strings, and trims zero padding from byte
 * buffers. The two hex parsers share hexCharToNibble and return null for null, odd-length or
 * non-hex input. byteArray2HexString instead logs a failure and returns an empty string.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ByteUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String byte2HexString(byte b) {
		// Masking with 0xFF removes sign extension, so byte -1 becomes 255 and renders as "FF"
		// rather than indexing out of range.
		int v = b & 0xFF;

		char[] hexStr = new char[2];
		hexStr[0] = HEX_DIGITS[(v >>> 4)];
		hexStr[1] = HEX_DIGITS[(v & 0xF)];
		return new String(hexStr);
	}

	public static String byteArray2ASCIIString(byte[] b) {
		// Decodes with the platform default charset. Null and empty arrays both give null, not an
		// empty string.
		return (b != null) && (b.length > 0) ? new String(b, 0, b.length) : null;
	}

	public static String byteArray2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : bytes) {
				String v = Integer.toHexString(b & 0xFF);
				// Pads single-digit values: 0x0A gives "a", which is padded to "0a" and
				// upper-cased to "0A" at the end.
				if (v.length() < 2) {
					sb.append(0);
				}
				sb.append(v);
			}
			return sb.toString().toUpperCase();
		} catch (Exception e) {
			LogUtils.write("ByteUtil", e);
		}
		return "";
	}

	public static String byteArray2StringFromIndexWithLength(byte[] b, int index, int length) throws UnsupportedEncodingException {
		byte[] arrayAfterIndex = new byte[length];
		// Throws IndexOutOfBoundsException when index plus length runs past the array, before any
		// decoding happens.
		System.arraycopy(b, index, arrayAfterIndex, 0, length);

		return new String(arrayAfterIndex, "UTF-8");
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int i = 0;
		while (i < bytes.length) {
			int v = bytes[i] & 0xFF;
			hexChars[(i * 2)] = HEX_DIGITS[(v >>> 4)];
			hexChars[(i * 2 + 1)] = HEX_DIGITS[(v & 0xF)];
			i++;
		}
		return new String(hexChars);
	}

	public static List<Byte> hexString2ByteArrayList(String hexString) {
		if (hexString == null) {
			return null;
		}
		if (hexString.length() % 2 != 0) {
			return null;
		}
		List<Byte> byteList = new ArrayList<>();
		int n = hexString.length() / 2;
		for (int i = 0; i < n; i++) {
			char c1 = hexString.charAt(i * 2);
			char c2 = hexString.charAt(i * 2 + 1);

			byte b1 = hexCharToNibble(c1);
			byte b2 = hexCharToNibble(c2);

			if ((b1 < 0) || (b2 < 0)) {
				return null;
			}
			// Combines the high and low nibble: "3F" gives (3 << 4) + 15 = 63.
			int b = (b1 << 4) + b2;
			byteList.add((byte) b);
		}
		return byteList;
	}

	public static byte[] hexString2Bytes(String hexString) {
		if (hexString == null)
			return null;
		if (hexString.length() % 2 != 0)
			return null;
		byte[] buf = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length() / 2; i++) {
			char c1 = hexString.charAt(i * 2);
			char c2 = hexString.charAt(i * 2 + 1);

			byte b1 = hexCharToNibble(c1);
			byte b2 = hexCharToNibble(c2);

			if ((b1 < 0) || (b2 < 0))
				return null;
			int b = (b1 << 4) + b2;
			buf[i] = (byte)b;
		}
		return buf;
	}

	/**
	 * Returns 0 to 15 for 0-9, a-f or A-F, and -1 for anything else, which both parsers treat as
	 * failure.
	 */
	private static byte hexCharToNibble(char c) {
		if ((c >= '0') && (c <= '9'))
			return (byte)(c - '0');
		if ((c >= 'a') && (c <= 'f')) {
			return (byte)(c - 'a' + 10);
		}
		if ((c >= 'A') && (c <= 'F'))
			return (byte)(c - 'A' + 10);
		return -1;
	}

	public static char byte2char(byte b)
	{
		return (char)(b & 0xFF);
	}

	/**
	 * Strips leading and trailing zero bytes but keeps inner zeros: {0,5,0,7,0} gives {5,0,7},
	 * with from ending at the last non-zero index and to at the first. Null, empty or all-zero
	 * input returns null.
	 */
	public static byte[] trim(byte[] value)
	{
		if ((value == null) || (value.length <= 0)) {
			return null;
		}

		byte[] result = null;
		int from = value.length - 1; int to = 0;
		for (; from >= 0; )
		{
			if (value[from] != 0) {
				break;
			}
			from--;
		}

		for (; to <= value.length - 1; )
		{
			if (value[to] != 0) {
				break;
			}
			to++;
		}

		if ((from < 0) || (to > value.length - 1)) {
			return result;
		}

		result = new byte[from - to + 1];
		for (int i = 0; to <= from; to++) {
			result[(i++)] = value[to];
		}
		return result;
	}
}
