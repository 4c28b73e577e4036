package com.alnolix.usb.manager;

/**
 * Receives what the USB device sends: a TLV (type 0 and length 0 for a raw HID report) or an
 * error code.
 */
public interface UsbCallback {

	void onReceive(byte type, int length, byte[] data);

	/**
	 * UsbManager_TLV treats -10 as the device being detached.
	 */
	void onError(int errno);
}
