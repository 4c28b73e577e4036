package com.alnolix.btprotocol.comm.api;

import android.util.Log;

/**
 * The bluetoothLog can output the Bluetooth log if the Bluetooth log is enabled.<br>
 * 
 *
 */
public class BluetoothLog {

	static final private String DEBUG_TAG = "BluetoothLog";
	/**
	 * This flag is static and shared by all callers in the process. Logging is on by default.
	 */
	static private boolean logEnable = true;
	
	/**
	 * If it returns true, display the log, false, disable the log display.
	 * 
	 * @return getBluetoothLogStatus
	 */
	public static boolean getBluetoothLogStatus(){
		return logEnable;
	}
	
	/**
	 * Set the bluetoothLog status (enable) to true (default) or false (disabled).
	 * 
	 * @param enable Whether to enable the bluetoothLog value
	 */
	public static void setBluetoothLog(boolean enable){
		// This line is logged even when logging is being disabled, so every change of state shows
		// in logcat.
		Log.d(DEBUG_TAG,"log enable=" + enable);
		logEnable = enable;
	}
	
	/**
	 * Use the log.v() method to send verbose (detailed) output to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * 
	 * @return the value of log.v ()
	 */
	public static int v(String tag, String msg) {
		if( logEnable == true ) {
			return Log.v(tag,msg);
		}
		// A constant 1 is returned when logging is disabled, not a value from Log.
		return 1;
	}

	/**
	 * Use the log.d() method to send debug log output to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * 
	 * @return the value of log.d ()
	 */
	public static int d(String tag, String msg) {
		if( logEnable == true ) {
			return Log.d(tag,msg);
		}
		return 1;
	}

	/**
	 * Use the log.i() method to send information to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * 
	 * @return the value of log.i ()
	 */
	public static int i(String tag, String msg) {
		if( logEnable == true ) {
			return Log.i(tag, msg);
		}
		return 1;
	}

	/**
	 * Use the log.w() method to send warning information to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * 
	 * @return the value of log.w ()
	 */
	public static int w(String tag, String msg) {
		if( logEnable == true ) {
			return Log.w(tag, msg);
		}
		return 1;
	}

	/**
	 * Use the log.e() method to send error log output to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * 
	 * @return the value of log.e ()
	 */
	public static int e(String tag, String msg) {
		if( logEnable == true ) {
			return Log.e(tag, msg);
		}
		return 1;
	}

	/**
	 * Use the log.e () method to send the error log and exception log output to logcat.
	 * @param tag Tags later to be used in the log.
	 * @param msg Log
	 * @param tr Throwable exception
	 * 
	 * @return the value of log.e ()
	 */
	public static int e(String tag, String msg, Throwable tr) {
		if( logEnable == true ) {
			return Log.e(tag, msg, tr);
		}
		return 1;
	}

}
