/*
 * Drives one attached USB device through UsbManagerAPI, with this object registered as its
 * UsbCallback. openDevice opens the driver in the mode from getUsbMode. exchangeData writes a
 * command, marks an exchange as pending and starts a timeout timer. The driver's onReceive and
 * onError calls end the exchange and forward the result to the stored CommunicationCallBack.
 * isExchanging and the timer are changed only under this object's monitor, and most callbacks run
 * after the lock is released. Subclasses change the USB mode, the write path and the channel.
 */
package com.alnolix.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.alnolix.download.download;
import com.alnolix.usb.manager.UsbCallback;
import com.alnolix.usb.manager.UsbManagerAPI;
import com.alnolix.usb.parser.ParserThread;
import com.alnolix.usb.parser.TLV;
import com.alnolix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * USB channel in TLV mode over UsbManagerAPI: a command goes out as one DATA TLV, the device
 * answers with DATA (onReceive) and MESSAGE (onProgress) TLVs.
 */
public class UsbManager_TLV extends CommunicationManagerBase implements UsbCallback {

	private final static String DEBUG_TAG = "UsbManager_TLV";

	/** write timeout of one report, ms */
	private static final int WRITE_TIMEOUT = 3000;

	/** map values are product names when true, device names otherwise */
	protected static boolean sDisplayProductName = false;

	/**
	 * Open, write, cancel and close all go through this instance; startDiscovery builds its own.
	 */
	protected UsbManagerAPI mUsbManagerAPI;
	protected CommunicationCallBack mCallback = null;
	/**
	 * In master-slave mode a second exchange is refused while one is pending; duplex allows
	 * overlap.
	 */
	protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
	protected boolean isOpened = false;
	/** set by the driver's -10 (device detached); the channel stays open until closed */
	protected boolean isDetached = false;
	/** true from a send until the answer, the timeout or an error */
	protected boolean isExchanging = false;
	/**
	 * A new daemon Timer is made for each exchange, and stopTimeout cancels it.
	 */
	private Timer mTimeoutTimer = null;
	/**
	 * The most recently started download; cancelDownload reaches only this one.
	 */
	private download mDownload = null;

	public UsbManager_TLV(Context context) {
		this(DeviceCommunicationChannel.USB_TLV, context);
	}

	/**
	 * Subclasses pass their own channel here, for example USB_HID.
	 */
	protected UsbManager_TLV(DeviceCommunicationChannel channel, Context context) {
		super(channel, context);
		mUsbManagerAPI = new UsbManagerAPI(context);
	}

	/**
	 * Handed to UsbManagerAPI.openDevice; subclasses override it to change how the driver parses
	 * reports.
	 */
	protected ParserThread.UsbMode getUsbMode() {
		return ParserThread.UsbMode.MODE_TLV;
	}

	/**
	 * @return device id to name (product name or device name) of the supported devices attached
	 */
	public Map<String, String> startDiscovery(Context ctx) {
		// Does not go through mUsbManagerAPI, so it does not touch an open device.
		return new UsbManagerAPI(ctx).StartDiscovery(sDisplayProductName);
	}

	/**
	 * Sends the payload; TLV mode wraps it into one DATA TLV.
	 * @return 0, -1 not open, -2 write failed
	 */
	protected int write(byte[] data) {
		return mUsbManagerAPI.writeDevice(TLV.TLV_TYPE_DATA, data.length, data, WRITE_TIMEOUT);
	}

	@Override
	public int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode) {
		Log.d(DEBUG_TAG, "openDevice identifier=" + identifier + ", mode=" + mode);
		// A null mode is rejected before any state changes.
		if (mode == null) {
			return -3;
		}
		// If already connected, returns 0 and keeps the old callback and mode.
		if (isConnected()) {
			return 0;
		}
		// a detached device is released before it is opened again
		closeResource();
		mCallback = callback;
		mCommMode = mode;
		isDetached = false;
		int ret;
		// A null or empty identifier calls the overload that takes no identifier.
		if (identifier == null || identifier.length() == 0) {
			ret = mUsbManagerAPI.openDevice(this, getUsbMode());
		} else {
			ret = mUsbManagerAPI.openDevice(identifier, this, getUsbMode());
		}
		// A non-zero driver code is returned as is and leaves the channel closed.
		isOpened = (ret == 0);
		return ret;
	}

	@Override
	public int openDevice(String identifier) {
		// This overload keeps the stored callback and forces master-slave mode; the two-argument
		// overload uses duplex.
		return openDevice(identifier, mCallback, CommunicationMode.MODE_MASTERSLAVE);
	}

	@Override
	public int openDevice(String identifier, CommunicationCallBack callback) {
		return openDevice(identifier, callback, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String identifier, CommParameter param, CommunicationCallBack callback, CommunicationMode mode) {
		// The CommParameter is ignored on USB.
		return openDevice(identifier, callback, mode);
	}

	@Override
	public int openDevice(String identifier, CommParameter param) {
		return openDevice(identifier);
	}

	@Override
	public int openDeviceWithSetpin(String name, String oldPin, CommunicationCallBack callback) {
		// The pin arguments are ignored; the name is used as the identifier.
		return openDevice(name, callback);
	}

	@Override
	public int openDeviceWithSetpin(String name, String oldPin, CommunicationCallBack callback, CommunicationMode mode) {
		return openDevice(name, callback, mode);
	}

	/**
	 * @return 0 sent (the answer comes through the callback), -1 busy, -2 not open or write
	 *         failed, -3 no data
	 */
	@Override
	public synchronized int exchangeData(List<Byte> sendData, long waittime, CommunicationCallBack callback) {
		if (!isConnected()) {
			return -2;
		}
		if (sendData == null || sendData.size() == 0) {
			return -3;
		}
		// In duplex mode a new send replaces the callback and restarts the timer.
		if (isExchanging && mCommMode == CommunicationMode.MODE_MASTERSLAVE) {
			return -1;
		}
		mCallback = callback;
		// The flag is set before the write. A reply that arrives during the write waits on this
		// monitor until exchangeData returns, so its stopTimeout cancels the timer started below.
		isExchanging = true;
		int ret = write(StringUtil.ByteList2byteArray(sendData));
		if (ret != 0) {
			isExchanging = false;
			return -2;
		}
		// When waittime is 0 or less, no timer is started and onTimeout never fires.
		startTimeout(waittime);
		if (callback != null) {
			// Runs on the caller's thread while this object's monitor is held.
			callback.onSendOK();
		}
		return 0;
	}

	@Override
	public int exchangeData(List<Byte> sendData, long waittime) {
		return exchangeData(sendData, waittime, mCallback);
	}

	/**
	 * Sends a CANCEL TLV; the device confirms with CANCEL.
	 */
	@Override
	public synchronized int cancelExchange() {
		if (!isConnected()) {
			return -2;
		}
		// This does not end the exchange; that happens when the device's CANCEL TLV arrives in
		// onReceive.
		return mUsbManagerAPI.writeDevice(TLV.TLV_TYPE_CANCEL, 0, new byte[0], WRITE_TIMEOUT) == 0 ? 0 : -2;
	}

	/**
	 * Any earlier timer is cancelled first, so at most one timeout is pending.
	 */
	private synchronized void startTimeout(long waittime) {
		stopTimeout();
		if (waittime <= 0) {
			return;
		}
		mTimeoutTimer = new Timer("UsbExchangeTimeout", true);
		mTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				CommunicationCallBack cb;
				// If a reply, an error or a cancel has already cleared the flag, the timeout is
				// dropped; the callback runs outside the lock.
				synchronized (UsbManager_TLV.this) {
					if (!isExchanging) {
						return;
					}
					isExchanging = false;
					cb = mCallback;
				}
				if (cb != null) {
					cb.onTimeout();
				}
			}
		}, waittime);
	}

	private synchronized void stopTimeout() {
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			mTimeoutTimer = null;
		}
	}

	@Override
	public void onReceive(byte type, int length, byte[] data) {
		// The callback is read once, so a concurrent setCallBack cannot split one dispatch.
		CommunicationCallBack cb = mCallback;
		switch (type) {
		// Progress does not end the exchange; the timer keeps running.
		case TLV.TLV_TYPE_MESSAGE:
			if (cb != null) {
				cb.onProgress(data);
			}
			return;
		case TLV.TLV_TYPE_CANCEL:
			synchronized (this) {
				stopTimeout();
				isExchanging = false;
			}
			if (cb != null) {
				// A confirmed cancel is reported as error 12.
				cb.onError(12, "Cancel success.");
			}
			return;
		// These types are ignored; the exchange and the timer are left as they are.
		case TLV.TLV_TYPE_ACK:
		case TLV.TLV_TYPE_DEBUG:
			return;
		case TLV.TLV_TYPE_NAK:
			synchronized (this) {
				stopTimeout();
				isExchanging = false;
			}
			if (cb != null) {
				// A NAK ends the exchange as error 8.
				cb.onError(8, "Receive NAK.");
			}
			return;
		default:
			// DATA, or a raw HID report (type 0)
			synchronized (this) {
				stopTimeout();
				isExchanging = false;
			}
			if (cb != null) {
				// Data is handed up even when no exchange is pending, for example after a timeout.
				cb.onReceive(data);
			}
		}
	}

	@Override
	public void onError(int errno) {
		CommunicationCallBack cb = mCallback;
		synchronized (this) {
			stopTimeout();
			isExchanging = false;
			// After -10, isConnected is false while isOpened stays true; the next openDevice
			// closes and reopens.
			if (errno == -10) {
				isDetached = true;
			}
		}
		if (cb != null) {
			cb.onError(errno, errno == -10 ? "usb device unpluged" : "usb error " + errno);
		}
	}

	@Override
	public void closeDevice() {
		closeResource();
	}

	@Override
	public synchronized void closeResource() {
		stopTimeout();
		isExchanging = false;
		// A second call does nothing further.
		if (isOpened) {
			mUsbManagerAPI.closeDevice();
			isOpened = false;
		}
	}

	@Override
	public boolean isConnected() {
		return isOpened && !isDetached;
	}

	@Override
	public int getCommunicationMode() {
		if (!isConnected()) {
			return -1;
		}
		// Returns 1 for duplex, 0 for master-slave and -1 when not connected.
		return mCommMode == CommunicationMode.MODE_DUPLEX ? 1 : 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return currentChannel;
	}

	@Override
	public CommunicationCallBack getCallBack() {
		return mCallback;
	}

	@Override
	public void setCallBack(CommunicationCallBack pCommunicationCallBack) {
		mCallback = pCommunicationCallBack;
	}

	/**
	 * Runs the download engine on this channel in its own thread.
	 */
	@Override
	public void downLoad(final String filePathName, final DownloadCallback callback) {
		startDownload(filePathName, callback, false);
	}

	@Override
	public void newDownload(String filePathName, DownloadCallback callback) {
		startDownload(filePathName, callback, true);
	}

	private void startDownload(final String filePathName, final DownloadCallback callback, final boolean clear) {
		// A new engine is created for each call and run on its own thread.
		final download dl = new download();
		mDownload = dl;
		new Thread("UsbDownload") {
			@Override
			public void run() {
				if (clear) {
					dl.newDownload(UsbManager_TLV.this, filePathName, callback, true);
				} else {
					dl.downLoad(UsbManager_TLV.this, filePathName, callback, true);
				}
			}
		}.start();
	}

	@Override
	public void cancelDownload() {
		if (mDownload != null) {
			mDownload.cancelDownload();
		}
	}

	@Override
	public void breakOpenProcess() {
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		// Returns null rather than an empty list, so callers must check for it.
		return null;
	}

	/** There is nothing to calibrate on USB. */
	@Override
	public boolean calibrateCommParameter(String tac, CalibrateParamCallback callbak) {
		return false;
	}

	@Override
	public void stopCalibrate() {
	}
}
