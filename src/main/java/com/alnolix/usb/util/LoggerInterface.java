package com.alnolix.usb.util;

/**
 * Logger that receives the USB driver's and the device's log lines.
 */
public interface LoggerInterface {

	/**
	 * Same methods as com.alnolix.util.LoggerInterface, but a separate type.
	 */
	void i(String tag, String msg);

	void e(String tag, String msg);

	void d(String tag, String msg);
}
