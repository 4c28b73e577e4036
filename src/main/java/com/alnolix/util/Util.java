package com.alnolix.util;

/**
 * Helpers for the download and Bluetooth logs.
 */
public class Util {

	/**
	 * @return "method:line " of the caller, as a log prefix
	 */
	public static String getMethodLine() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		if (st.length < 3) {
			return "";
		}
		// Index 0 is getStackTrace, 1 this method, 2 its caller.
		StackTraceElement caller = st[2];
		return caller.getMethodName() + ":" + caller.getLineNumber() + " ";
	}

	public static String byte2string(byte[] data, boolean separator) {
		return StringUtil.byte2HexStr(data, separator);
	}
}
