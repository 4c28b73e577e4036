package com.alnolix.usb.manager;

import android.content.Context;
import android.os.Message;

import com.alnolix.usb.driver.UsbDeviceDriver;
import com.alnolix.usb.parser.CommPackage;
import com.alnolix.usb.parser.ParserThread;
import com.alnolix.usb.util.BytesUtil;
import com.alnolix.usb.util.Logger;

import java.util.Map;

public class UsbManagerAPI {
	private final static Logger logger = Logger.getLogger("[UsbManagerAPI]");
	private final static String libVersion = "1.1.4.0701";
	private UsbDeviceDriver mUsbDeviceDriver;
	private ParserThread mParserThread;
	/**
	 * One byte of each 64-byte report holds the length, which leaves 63 bytes of payload per
	 * report.
	 */
	private static final int PACKET_LEN = 63;
	private boolean isOpened = false;
	/**
	 * Static, so a new instance replaces the context for all instances.
	 */
	private static Context mContext;

	public UsbManagerAPI(Context context) {
		mContext = context;
		mUsbDeviceDriver = new UsbDeviceDriver(mContext);
	}

	/**
	 * Replaces the driver only when one already exists; the parser thread and callback are not
	 * carried over.
	 */
	private void setContext(Context context) {
		if (mUsbDeviceDriver != null) {
			mUsbDeviceDriver = new UsbDeviceDriver(context);
		}
	}
	
	/**
	 * Searches for USB devices connected to the phone/PAD.
	 * @param immediatelyReturn passed on to the driver's device search
	 * @return the devices found by the driver
	 */
	public synchronized Map<String,String> StartDiscovery(boolean immediatelyReturn) {
		return mUsbDeviceDriver.searchDevice(immediatelyReturn);
	}

	/**
	 * Opens the USB device and starts the parser thread.
	 * 
	 * @param usbCallback
	 *            Object implementing USBCallback interface. It is used by USB
	 *            Manager to send back information received from device.
	 * @param usbMode device use mode
	 * @return 0 if the device was opened or is already open, otherwise the driver's error code
	 */
	public synchronized int openDevice(UsbCallback usbCallback, ParserThread.UsbMode usbMode) {
        
		logger.debug("openDevice | mode: "+usbMode+", callback: "+usbCallback);

		if (isOpened) {
			logger.debug("UsbManager has opened");
			return 0;
		}
        
        
		// A fresh parser thread is started on every attempt; if the open fails it is told to stop
		// with 106.
		mParserThread = new ParserThread(usbCallback, usbMode);
		mParserThread.start();

		mUsbDeviceDriver.setParserThread(mParserThread);
		mUsbDeviceDriver.setCallback(usbCallback);

		int ret = mUsbDeviceDriver.openDeviceUSB();
		if (ret != 0) {
			logger.error("openDevice | open failed, ret: "+ret);
			Message.obtain(mParserThread.getHandler(), 106)
					.sendToTarget();
			try {
				// Gives the parser thread time to handle 106 before returning; isOpened stays
				// false, so a retry starts a new thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			isOpened = true;
			logger.debug("openDevice | UsbManager open successful");
		}

		return ret;
	}

	/**
	 * Opens the USB device with the given identifier and starts the parser thread.
	 *
	 * @param identifier identifier of the device to open
	 * @param usbCallback
	 *            Object implementing USBCallback interface. It is used by USB
	 *            Manager to send back information received from device.
	 * @param usbMode device use mode
	 * @return 0 if the device was opened or is already open, otherwise the driver's error code
	 */
	public synchronized int openDevice(String identifier, UsbCallback usbCallback, ParserThread.UsbMode usbMode) {
		logger.debug("openDevice | mode: "+usbMode+", callback: "+usbCallback+", identifier: "+identifier);

		if (isOpened) {
			logger.debug("UsbManager has opened");
			return 0;
		}
		mParserThread = new ParserThread(usbCallback, usbMode);
		mParserThread.start();

		mUsbDeviceDriver.setParserThread(mParserThread);
		mUsbDeviceDriver.setCallback(usbCallback);

		// Same sequence as the other overload, but opens only the device matching identifier.
		int ret = mUsbDeviceDriver.openDeviceUSB(identifier);
		if(ret != 0) {
			logger.error("openDevice | open failed, ret: "+ret);
			Message.obtain(mParserThread.getHandler(), 106)
					.sendToTarget();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			isOpened = true;
			logger.debug("openDevice | UsbManager open successful");
		}

		return ret;

	}

	/**
	 * Closes the USB device and stops the parser thread.
	 * 
	 * @return 0 if the device is not open, otherwise the driver's close result
	 */
	public synchronized int closeDevice() {
		logger.debug("closeDevice");
		if (!isOpened) {
			logger.debug("UsbManager is not open");
			return 0;
		}

		// The device is closed before the parser is stopped, so nothing new is posted to a handler
		// that is quitting.
		int ret = mUsbDeviceDriver.closeDeviceUSB();

		Message.obtain(mParserThread.getHandler(), 106)
				.sendToTarget();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isOpened = false;
		return ret;
	}

	/**
	 * This method is called to send a command/data from host to the device.
	 * 
	 * @param tlvType
	 * @param tlvLength
	 * @param tlvData
	 * @param timeOut
	 * @return 0 write USBDevice successful
	 *         <p/>
	 *         -1 device not open -2 write USBDevice failed
	 */
	public synchronized int writeDevice(byte tlvType, int tlvLength,
			byte[] tlvData, int timeOut) {
		logger.debug("writeDevice | tlvType: "+tlvType+", tlvLength: "+tlvLength+", tlvData: "+BytesUtil.toHexString(tlvData)+", timeOut: "+timeOut);

		if (!isOpened) {
			logger.debug("UsbManager is not open");
			return -1;
		}

		// Copies only the first tlvLength bytes; tlvData shorter than tlvLength throws
		// ArrayIndexOutOfBoundsException.
		byte[] data = new byte[tlvLength];
		for (int i = 0; i < tlvLength; i++) {
			data[i] = tlvData[i];
		}
		byte[] packet = CommPackage.createCommPacket(tlvType, data);
		int r = writeDevice_hid(packet, timeOut);

		logger.debug("writeDevice | writeDevice_hid, ret: "+r);

		return r;        
	}

	public synchronized int writeDevice_hid(byte[] bInputData, int timeout) {
		logger.debug("writeDevice_hid | data: "+BytesUtil.toHexString(bInputData)+", timeout: "+timeout);

		if (!isOpened) {
			logger.debug("UsbManager is not open");
			return -1;
		}

		int dataSize = 0;
		int nTotalNumOfData = 0;
		int nTotalLenOfData = 0;
        int nOK = 0;
        nTotalLenOfData = bInputData.length;
        // Rounds up to whole reports, e.g. 130 bytes gives 130/63 = 2 remainder 4, so 3 reports of
        // 63, 63 and 4 bytes. Empty input sends nothing and returns 0.
        nTotalNumOfData = ((bInputData.length % PACKET_LEN) == 0) ?
                bInputData.length / PACKET_LEN :
                bInputData.length / PACKET_LEN + 1;
		// each 64-byte report carries the payload length in its first byte
		while (nTotalNumOfData > 0) {
			if (nTotalLenOfData >= PACKET_LEN) {
				dataSize = PACKET_LEN;
			} else {
				dataSize = nTotalLenOfData;
			}
			nTotalNumOfData--;

			byte[] temp = new byte[64];
			// A value of at most 63 fits in the signed byte without wrapping.
			temp[0] = (byte) dataSize;
			System.arraycopy(bInputData, nOK, temp, 1, dataSize);
            
			logger.debug("writeDevice_hid, write dataSize: "+dataSize+" bytes.");
			
			// Always writes the full 64-byte report; bytes past dataSize stay zero.
			int ret = mUsbDeviceDriver.writeUsbDevice(temp, 64, timeout);
			// Stops at the first failed report and returns -2; reports already sent are not
			// undone.
			if (ret <= 0) {
				logger.error("writeDevice_hid, write error: "+ret);
				return -2;
			} else {
				logger.debug("writeDevice_hid, write data: [" + BytesUtil.toHexString(temp) + "] success!");
			}

			nTotalLenOfData = nTotalLenOfData - dataSize;
			nOK = nOK + dataSize;
		}

		return 0;
	}

	public static String getLibVersion() {
		return libVersion;
	}
}
