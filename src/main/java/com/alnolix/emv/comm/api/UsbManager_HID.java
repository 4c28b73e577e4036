package com.alnolix.emv.comm.api;

import android.content.Context;

import com.alnolix.usb.parser.ParserThread;

/**
 * USB channel in HID mode: commands go out as raw 64-byte reports and every report's payload is
 * handed up as received data.
 */
public class UsbManager_HID extends UsbManager_TLV {

	private static final int WRITE_TIMEOUT = 3000;

	public UsbManager_HID(Context context) {
		super(DeviceCommunicationChannel.USB_HID, context);
	}

	/**
	 * @param pisPidVid true: discovery names are device names (bus path), false: product names
	 */
	public static synchronized void setDiscoveryName(boolean pisPidVid) {
		// Static, so it applies to the next startDiscovery of every USB channel, TLV ones
		// included.
		sDisplayProductName = !pisPidVid;
	}

	@Override
	protected ParserThread.UsbMode getUsbMode() {
		return ParserThread.UsbMode.MODE_HID;
	}

	@Override
	protected int write(byte[] data) {
		// The bytes go out as a raw report without a TLV wrapper; replies arrive as type 0.
		return mUsbManagerAPI.writeDevice_hid(data, WRITE_TIMEOUT);
	}
}
