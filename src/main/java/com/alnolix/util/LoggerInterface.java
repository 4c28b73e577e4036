package com.alnolix.util;

/**
 * Logger supplied by the app; receives the SDK's log lines.
 */
public interface LoggerInterface {

	/**
	 * Distinct from the USB package's LoggerInterface; one does not satisfy the other.
	 */
	void d(String tag, String msg);

	void e(String tag, String msg);

	void i(String tag, String msg);
}
