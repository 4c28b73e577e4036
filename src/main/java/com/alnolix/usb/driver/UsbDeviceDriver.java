package com.alnolix.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alnolix.usb.manager.UsbCallback;
import com.alnolix.usb.parser.ParserThread;
import com.alnolix.usb.util.BytesUtil;
import com.alnolix.usb.util.LoggerInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbDeviceDriver {

	private static final String TAG = "usbDeviceDriver";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String libManagerVersion = "1.1.6.0516";
	
	/**
	 * Static, so it is shared by every driver instance in the process. It holds the device names
	 * currently opened through openDeviceUSB. searchDevice leaves these names out, and
	 * closeDeviceUSB removes them again.
	 */
	private static final Set<String> pairedDevices = new HashSet<>(); // already paired device

	private final int mIngenicoVendorID = 9969;
	private int mInEndpointMaxPacketSize = 64;
	private int mOutEndpointMaxPacketSize = 64;
	private int mVendorId = 0;
	private int mProductId = 0;
	/**
	 * Static, so the context passed to the most recently built instance is the one every instance
	 * uses.
	 */
	private static Context mContext;
	private UsbManager mUsbManager;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mEpoutEndpoint;
	private UsbEndpoint mEpinEndpoint;
	private UsbDevice mUsbDevice;// Donnees relatives au Usb peripherique actuellement connecte
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private PendingIntent pendingIntent;
	private ConditionVariable mPermissionCondition = null;
	private Lock mUsbDeviceLock = new ReentrantLock();// Verrou bloquant

	private HandlerThread broadcastUsbReceiverThread = null;
	private Handler broadcastUsbReceiverHandler = null;
	private HandlerThread broadcastUsbPermissionThread = null;
	private Handler broadcastUsbPermissionHandler = null;

	private boolean isInterfaceAndEndpointInited = false;
	private boolean isOpened = false;

	private UsbCallback mCallback = null;
	private ReadThread mReadThread = null;
	private ParserThread mParserThread = null;
	
	public void setCallback(UsbCallback callback) {
		if(callback != null) {
			mCallback = callback;
		}
	}

	private void setContext(Context context) {
		mContext = context;
	}
	private Context getContext(){return mContext;}

	public UsbDeviceDriver(Context context) {
		Log.i(TAG, "*********************************************");
		Log.i(TAG, "Moby UsbDeviceDriver version="+libManagerVersion);
		Log.i(TAG, "*********************************************");
		setContext(context);
	}

	/**
	 * Opens the device and configures it as a CDC/ACM serial port
	 */
	public int openDeviceUSB_cdcAcm() {
		int ret;
		mUsbDeviceLock.lock();
		if (isOpened) {
			Log.d(TAG, "usb device has opened");
			mUsbDeviceLock.unlock();
			return 0;
		}
		mUsbDeviceLock.unlock();
		// open device
		ret = openDeviceUSB();
		if (ret != 0) {
			Log.d(TAG, "openDeviceUSB failed,ret=" + ret);
			return ret;
		}
		// Waits 100 ms between opening and each control request before the line setup is sent.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ret = cdcAcm_SetControlLineState();
		if (ret < 0) {
			Log.d(TAG, "cdcAcm_SetControlLineState failed,ret=" + ret);
			// If either CDC/ACM request fails, the freshly opened device is closed again, and the
			// caller gets -10 whatever the control transfer returned.
			closeDeviceUSB();
			return -10;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		//set baudrate 9600
		ret = cdcAcm_SetLineCoding();
		if (ret < 0) {
			Log.d(TAG, "cdcAcm_SetLineCoding failed--2," + "ret=" + ret);
			closeDeviceUSB();
			return -10;
		}
		return 0;
	}

	/**
	 * check the kind and finds the usable device to return it
	 * @param isDisplayProductName : map values are product names if true, device names otherwise
	 * @return : return all correct device
	 */
	public Map<String, String> searchDevice(boolean isDisplayProductName) {
		if (mUsbManager == null) {
			// get UsbManager
			mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		}

		// 解析获取到的usb设备
		HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
		Log.d(TAG, "device counts:" + deviceHashMap.size());
		Map<String, String> devicelist = new HashMap<>();
		for (UsbDevice usbDevice : deviceHashMap.values()) {

			Log.d(TAG, "usb info:" + usbDevice.getDeviceId() + ";"
					+ Integer.toHexString(usbDevice.getVendorId()) + ";"
					+ Integer.toHexString(usbDevice.getProductId()) + ";"
					+ usbDevice.getDeviceClass() + ";"
					+ usbDevice.getDeviceSubclass() + ";"
					+ usbDevice.getDeviceProtocol());


			// check if connected or not
			if (pairedDevices.contains(usbDevice.getDeviceName())) {
				continue;
			}

			//VendorId & ProductId check
			boolean isIngenicoDevice =
					(usbDevice.getVendorId() == 1317 && usbDevice.getProductId() == 42151) ||
					(usbDevice.getVendorId() == 9969 && usbDevice.getProductId() == 22105) ||
					(usbDevice.getVendorId() == 9969 && usbDevice.getProductId() == 22096) ||
					(usbDevice.getVendorId() == 9969 && usbDevice.getProductId() == 22192) ||
					(usbDevice.getVendorId() == 2816 && usbDevice.getProductId() == 288) ||
					(usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21248) ||
					(usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21249);

			//Check if corresponding to the right kind
			if (isIngenicoDevice) {
				Log.i(TAG, "search correct device:" + usbDevice.getProductName()
						+ ", bus:" + usbDevice.getDeviceName() + ", id:"
						+ usbDevice.getDeviceId());

				devicelist.put(Integer.toString(usbDevice.getDeviceId()),
						isDisplayProductName ? usbDevice.getProductName() : usbDevice.getDeviceName());
			}
		}
		return devicelist;
	}

	/**
	 * Opens the first supported device found in the device list, in the order the map returns it.
	 * Return codes: 0 success or already open, -1 no UsbManager, -2 no supported device, -3
	 * permission or interface setup did not complete, -4 a receiver could not be registered. The
	 * lock is held for the whole call, so reads, writes and closes wait on it.
	 */
	public int openDeviceUSB() {
		mUsbDeviceLock.lock();
		if (isOpened) {
			Log.d(TAG, "usb device has opened");
			mUsbDeviceLock.unlock();
			return 0;
		}

		// Clears state from any earlier session before a new attempt. A fresh ConditionVariable
		// starts closed, so block() below really waits.
		mUsbManager = null;
		mUsbInterface = null;
		mEpoutEndpoint = null;
		mEpinEndpoint = null;
		mUsbDevice = null;
		mUsbDeviceConnection = null;
		isInterfaceAndEndpointInited = false;
		isOpened = false;
		mReadThread = null;
		mPermissionCondition =  new ConditionVariable();

		// unregister exist broadcast
		try {
			mContext.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--1--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--1--");
		}

		broadcastUsbReceiverThread = new HandlerThread("mobyUsbReceiver");
		broadcastUsbReceiverThread.start();
		broadcastUsbReceiverHandler= new Handler(broadcastUsbReceiverThread.getLooper());

		// register Usb attach and Usb detach broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		try {
			// Receivers are given their own HandlerThread rather than the main looper.
			// openDeviceUSB may block its caller for up to 30 seconds. If that caller is the main
			// thread, a receiver on the main looper could not run until the wait ended, so the
			// permission result would arrive too late.
			mContext.registerReceiver(mUsbReceiver, filter, null, broadcastUsbReceiverHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--1-1-");
			broadcastUsbReceiverThread.quit();
			broadcastUsbReceiverThread=null;
			mUsbDeviceLock.unlock();
			return -4;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--1--");
			broadcastUsbReceiverThread.quit();
			broadcastUsbReceiverThread=null;
			mUsbDeviceLock.unlock();
			return -4;
		}

		// get UsbManager
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (mUsbManager == null) {
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--3--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--3--");
			}

			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--3--");
			}
			mUsbDeviceLock.unlock();
			return -1;
		}
		Log.d(TAG, "UsbManager:" + mUsbManager.toString());

		// 解析获取到的usb设备
		HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
		Log.d(TAG, "device counts:" + deviceHashMap.size());
		for (UsbDevice usbDevice : deviceHashMap.values()) {
			Log.d(TAG, "usb info:" + usbDevice.getDeviceId() + ";"
					+ Integer.toHexString(usbDevice.getVendorId()) + ";"
					+ Integer.toHexString(usbDevice.getProductId()) + ";"
					+ usbDevice.getDeviceClass() + ";"
					+ usbDevice.getDeviceSubclass() + ";"
					+ usbDevice.getDeviceProtocol());
			//supported VendorId & ProductId pairs
			if ((usbDevice.getVendorId() == 1317 && usbDevice.getProductId() == 42151)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22105)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22096)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22192)
					|| (usbDevice.getVendorId() == 2816 && usbDevice.getProductId() == 288)
					|| (usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21248)
					|| (usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21249)) {
				mVendorId = usbDevice.getVendorId();
				mProductId = usbDevice.getProductId();
				mUsbDevice = usbDevice;
				Log.d(TAG, "find correct device:" + mUsbDevice);
				break;
			}
		}

		// 未发现Usb peripherique,返回-2
		if (mUsbDevice == null) {
			Log.d(TAG, "not find correct device");
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--4--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--4--");
			}
			
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--4--");
			}
			mUsbDeviceLock.unlock();
			return -2;
		}

		// unregister exist broadcast
		try {
			mContext.unregisterReceiver(mUsbPermissionReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--2--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--2--");
		}
		
		broadcastUsbPermissionThread = new HandlerThread("mobyUsbPermissionReceiver");
		broadcastUsbPermissionThread.start();
		broadcastUsbPermissionHandler= new Handler(broadcastUsbPermissionThread.getLooper());

		// 未取得权限
		final Intent intent = new Intent(ACTION_USB_PERMISSION);
		// From Android 12 a PendingIntent must declare its mutability. It is mutable because the
		// system adds the device and the grant result as extras when it fires the permission
		// broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			// From Android 14 a mutable PendingIntent needs an explicit target. Setting the
			// package makes the broadcast reach only this app.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
				Log.d(TAG, "SetPackage for intent to be compatible with Android SDK 34 or higher");
				intent.setPackage(mContext.getPackageName());
			}
			pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_MUTABLE);
		}else{
			pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		IntentFilter filter2 = new IntentFilter(ACTION_USB_PERMISSION);
		try {
			// From Android 13 the receiver must state whether it is exported. Not exported means
			// only this app's own permission broadcast is accepted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mUsbPermissionReceiver, filter2,
						null,
						broadcastUsbPermissionHandler,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mUsbPermissionReceiver, filter2,
						null,
						broadcastUsbPermissionHandler);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--2-1-");
			broadcastUsbPermissionThread.quit();
			broadcastUsbPermissionThread=null;
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e2) {
				Log.d(TAG, "Receiver not registered--5--");
			} catch (Exception e2) {
				Log.d(TAG, "--unknown Exception catched--5--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--5--");
			}
			mUsbDeviceLock.unlock();
			return -4;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--2--");
			broadcastUsbPermissionThread.quit();
			broadcastUsbPermissionThread=null;
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e2) {
				Log.d(TAG, "Receiver not registered--6--");
			} catch (Exception e2) {
				Log.d(TAG, "--unknown Exception catched--6--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--6--");
			}
			mUsbDeviceLock.unlock();
			return -4;
		}

		// Only one of two paths starts InitUsbDeviceThread. Either it starts here right away, or
		// the permission receiver starts it after the user grants access. If the user refuses,
		// the permission receiver opens the condition without it, so the wait ends early.
		if (!mUsbManager.hasPermission(mUsbDevice)) {
			Log.d(TAG, "not hasPermission");
			mUsbManager.requestPermission(mUsbDevice, pendingIntent); // 该代码执行后，系统弹窗显示是否允许该APP访问该USB设备,用户授权之后broadcast返回permission
		} else {
			Log.d(TAG, "hasPermission");
			// 已有访问权限，无需取得权限，发出消息：访问已获得
			new InitUsbDeviceThread().start();
		}

		// to wait InitUsbDeviceThread finish
		//TODO: caution: reduce this systemBlockTime
		mPermissionCondition.block(30000);
		// Close the condition again so a later open starts in the blocked state. A late open()
		// from an old InitUsbDeviceThread must not release the next wait early.
		mPermissionCondition.close();

		// The read thread is created only after the connection and IN endpoint exist. The parser
		// gets a reference to it before it starts.
		if(isInterfaceAndEndpointInited){
			isOpened = true;
			mReadThread = new ReadThread(mUsbDeviceConnection, mEpinEndpoint,mParserThread);

			mParserThread.setReadThread(mReadThread);
			mReadThread.start();
			// Gives the read thread 100 ms to start before the caller is told the open succeeded.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//Device management: add the device to the list of devices opened
			if (!pairedDevices.contains(mUsbDevice.getDeviceName())) {
				pairedDevices.add(mUsbDevice.getDeviceName());
			} else {
				Log.w(TAG, "Device opened twice");
			}

			mUsbDeviceLock.unlock();
			Log.d(TAG, "open successful");
			return 0;
		}else{
			// unregister broadcast: USB attach and detach
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--3--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--3--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--3--");
			}

			// unregister broadcast by apply USB permission
			try {
				mContext.unregisterReceiver(mUsbPermissionReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--4--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--4--");
			}
			if(broadcastUsbPermissionThread!=null){
				broadcastUsbPermissionThread.quit();
				broadcastUsbPermissionThread=null;
			}else{
				Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
			}

			Log.d(TAG, "open failed");
			mUsbDeviceLock.unlock();
			return -3;
		}
	}

	/**
	 * resource management -- subclass --InitUsbDeviceThread
	 */
	private class InitUsbDeviceThread extends Thread {
		@Override
		public void run() {
			int ret = initInterfaceAndEndpoint(mUsbDevice);
			if (ret != 0) {
				Log.e(TAG, "initInterfaceAndEndpoint failed,ret=" + ret);
				isInterfaceAndEndpointInited = false;
			}else{
				isInterfaceAndEndpointInited = true;
			}
			mPermissionCondition.open();
		}
	}

	/**
	 * Device open method which will reset the driver
	 * @param identifier : device id of the device to open
	 * @return : Integer
	 */
	public int openDeviceUSB(String identifier) {
		Log.d(TAG, "openDeviceUSB  | identifier : " + identifier);

		mUsbDeviceLock.lock();
		if (isOpened) {
			Log.d(TAG, "usb device has opened");
			mUsbDeviceLock.unlock();
			return 0;
		}
		// reset resource
		mUsbManager = null;
		mUsbInterface = null;
		mEpoutEndpoint = null;
		mEpinEndpoint = null;
		mUsbDevice = null;
		mUsbDeviceConnection = null;
		isInterfaceAndEndpointInited = false;
		isOpened = false;
		mReadThread = null;
		mPermissionCondition =  new ConditionVariable();

		// unregister exist broadcast
		try {
			mContext.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--1--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--1--");
		}

		broadcastUsbReceiverThread = new HandlerThread("mobyUsbReceiver");
		broadcastUsbReceiverThread.start();
		broadcastUsbReceiverHandler= new Handler(broadcastUsbReceiverThread.getLooper());

		// registerReceiver USB attach and Usb detach broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		try {
			mContext.registerReceiver(mUsbReceiver, filter, null, broadcastUsbReceiverHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--1-1-");
			broadcastUsbReceiverThread.quit();
			broadcastUsbReceiverThread=null;
			mUsbDeviceLock.unlock();
			return -4;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--1--");
			broadcastUsbReceiverThread.quit();
			broadcastUsbReceiverThread=null;
			mUsbDeviceLock.unlock();
			return -4;
		}

		// get UsbManager
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (mUsbManager == null) {
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--3--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--3--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}
			else{
				Log.d(TAG, "broadcastThread=null--3--");
			}
			mUsbDeviceLock.unlock();
			return -1;
		}
		Log.d(TAG, "UsbManager:" + mUsbManager.toString());

		// analyse usb device
		HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
		Log.d(TAG, "device counts:" + deviceHashMap.size());

		for (UsbDevice usbDevice : deviceHashMap.values()) {
			Log.d(TAG, "usb info:" + usbDevice.getDeviceId() + ";"
					+ Integer.toHexString(usbDevice.getVendorId()) + ";"
					+ Integer.toHexString(usbDevice.getProductId()) + ";"
					+ usbDevice.getDeviceClass() + ";"
					+ usbDevice.getDeviceSubclass() + ";"
					+ usbDevice.getDeviceProtocol() + ";"
					+ usbDevice.getDeviceName() + ";"
					+ usbDevice.getProductName());
			//supported VendorId & ProductId pairs
			if ((usbDevice.getVendorId() == 1317 && usbDevice.getProductId() == 42151)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22105)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22096)
					|| (usbDevice.getVendorId() == mIngenicoVendorID && usbDevice.getProductId() == 22192)
					|| (usbDevice.getVendorId() == 2816 && usbDevice.getProductId() == 288)
					|| (usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21248)
					|| (usbDevice.getVendorId() == 14290 && usbDevice.getProductId() == 21249)) {

				// Comparing the device ID with the requested identifier
				if(!TextUtils.isEmpty(identifier)){
					// The id is compared as a string, so "07" does not match id 7.
					if(String.valueOf(usbDevice.getDeviceId()).equals(identifier)){

						mVendorId = usbDevice.getVendorId();
						mProductId = usbDevice.getProductId();
						mUsbDevice = usbDevice;
						Log.d(TAG, "find correct device:" + mUsbDevice);
						break;
					}
				}
			}
		}
		//if mUsbDevice = null then no supported device matches the identifier
		if (mUsbDevice == null) {
			Log.d(TAG, "not find correct device");
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--4--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--4--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--4--");
			}
			mUsbDeviceLock.unlock();
			return -2;
		}

		// unregisterReceiver receive permission broadcast
		try {
			mContext.unregisterReceiver(mUsbPermissionReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--2--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--2--");
		}

		broadcastUsbPermissionThread = new HandlerThread("mobyUsbPermissionReceiver");
		broadcastUsbPermissionThread.start();
		broadcastUsbPermissionHandler= new Handler(broadcastUsbPermissionThread.getLooper());

		// check USB permission
		final Intent intent = new Intent(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
				intent.setPackage(mContext.getPackageName());
			}
			pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_MUTABLE);
		}else{
			pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}


		IntentFilter filter2 = new IntentFilter(ACTION_USB_PERMISSION);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mUsbPermissionReceiver, filter2,
						null,
						broadcastUsbPermissionHandler,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mUsbPermissionReceiver, filter2,
						null,
						broadcastUsbPermissionHandler);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--2-1-");
			broadcastUsbPermissionThread.quit();
			broadcastUsbPermissionThread=null;
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e2) {
				Log.d(TAG, "Receiver not registered--5--");
			} catch (Exception e2) {
				Log.d(TAG, "--unknown Exception catched--5--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--5--");
			}
			mUsbDeviceLock.unlock();
			return -4;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--2--");
			broadcastUsbPermissionThread.quit();
			broadcastUsbPermissionThread=null;
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e2) {
				Log.d(TAG, "Receiver not registered--6--");
			} catch (Exception e2) {
				Log.d(TAG, "--unknown Exception catched--6--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--6--");
			}
			mUsbDeviceLock.unlock();
			return -4;
		}

		// check if the usb permission was already granted, if not we have to ask for it
		if (mUsbManager.hasPermission(mUsbDevice)) {
			Log.d(TAG, "hasPermission");
			// We already have permission, no need to ask for it
			new InitUsbDeviceThread().start();
		} else {
			Log.d(TAG, "not hasPermission");
			mUsbManager.requestPermission(mUsbDevice, pendingIntent);//USB permission system dialog will be shown to let the client accept or deny the requested usb access
			//Broadcast will return the value
		}

		// to wait InitUsbDeviceThread finish
		//TODO: caution: reduce this systemBlockTime
		mPermissionCondition.block(30000);
		mPermissionCondition.close();

		// Checking if initInterface was successful
		if(isInterfaceAndEndpointInited){
			isOpened = true;
			//Creating reading thread
			mReadThread = new ReadThread(mUsbDeviceConnection, mEpinEndpoint,mParserThread);
			//Setting a read thread for the parser
			mParserThread.setReadThread(mReadThread);
			//Starting the ReadThread
			mReadThread.start();
		
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//Device management: check if the device isn't already in the list of connected ones then add it
			if(!pairedDevices.contains(mUsbDevice.getDeviceName())) {
				pairedDevices.add(mUsbDevice.getDeviceName());
			} else{
				Log.w(TAG, "Device opened twice");
			}

			mUsbDeviceLock.unlock();
			Log.d(TAG, "open successful");
			return 0;
		}else{
			//Not successful so we unregister the broadcasters
			try {
				mContext.unregisterReceiver(mUsbReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--3--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--3--");
			}
			if(broadcastUsbReceiverThread!=null){
				broadcastUsbReceiverThread.quit();
				broadcastUsbReceiverThread=null;
			}else{
				Log.d(TAG, "broadcastThread=null--3--");
			}

			try {
				mContext.unregisterReceiver(mUsbPermissionReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--4--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--4--");
			}
			if(broadcastUsbPermissionThread!=null){
				broadcastUsbPermissionThread.quit();
				broadcastUsbPermissionThread=null;
			}else{
				Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
			}

			Log.d(TAG, "open failed");
			mUsbDeviceLock.unlock();
			return -3;
		}
	}

	/**
	 * Closing the device and all the resources
	 * @return : Integer
	 */
	public int closeDeviceUSB() {
		mUsbDeviceLock.lock();
		if (!isOpened) {
			Log.d(TAG, "usb device not open");
			mUsbDeviceLock.unlock();
			return 0;
		}
		Log.d(TAG, "closeDeviceUSB begin");

		if (mReadThread != null) {
			mReadThread.cancel();
			mReadThread = null;
		}

		if (mUsbDeviceConnection != null) {
			// Pauses after releasing the interface (300 ms) and after closing the connection (500
			// ms). A close therefore takes at least 800 ms while holding the lock.
			mUsbDeviceConnection.releaseInterface(mUsbInterface);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mUsbDeviceConnection.close();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mUsbDeviceConnection = null;
		}

		// unregister
		try {
			mContext.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--3--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--3--");
		}
		if(broadcastUsbReceiverThread!=null){
			broadcastUsbReceiverThread.quit();
			broadcastUsbReceiverThread=null;
		}else{
			Log.d(TAG, "broadcastThread=null--3--");
		}

		try {
			mContext.unregisterReceiver(mUsbPermissionReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--4--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--4--");
		}
		if(broadcastUsbPermissionThread!=null){
			broadcastUsbPermissionThread.quit();
			broadcastUsbPermissionThread=null;
		}else{
			Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
		}

		//Device management: remove the device from already paired device list
		if(pairedDevices.contains(mUsbDevice.getDeviceName())) {
			pairedDevices.remove(mUsbDevice.getDeviceName());
		}else{
			Log.w(TAG, "Device was not in the list of opened devices");
		}

		// reset resource
		mUsbManager = null;
		mUsbInterface = null;
		mEpoutEndpoint = null;
		mEpinEndpoint = null;
		mUsbDevice = null;
		mUsbDeviceConnection = null;
		isInterfaceAndEndpointInited = false;
		isOpened = false;
		mReadThread = null;
		Log.d(TAG, "closeDeviceUSB end");
		mUsbDeviceLock.unlock();
		return 0;
	}

	/**
	 * Sending data over the default control endpoint for a USB device.
	 * The application has to know what it's doing.
	 * @param requestType : request type for this transaction USB, Epoint.
	 * @param request : request value for this transaction (device-specific)
	 * @param value : value field for this transaction
	 * @param index : index field for this transaction
	 * @param buffer : buffer for data portion of transaction, or null if no data needs to be sent or  received
	 * @param length : length of the data to send, or zero if no data transferred
	 * @param timeout : int : in milliseconds
	 * @return : Integer
	 */
	public int controlTransfer(int requestType, int request, int value,
							   int index, byte[] buffer, int length, int timeout) {
		int ret;
		mUsbDeviceLock.lock();
		if (!isOpened) {
			Log.d(TAG, "usb device not open");
			mUsbDeviceLock.unlock();
			return -1;
		}
		Log.d(TAG, "controlTransfer, requestType: " + requestType
				+ ", request: " + request + ", value: " + value + ", index: "
				+ index + ", buffer: " + BytesUtil.toHexString(buffer)
				+ ", length: " + length + ", timeout: " + timeout);
		ret = mUsbDeviceConnection.controlTransfer(requestType, request,
				value, index, buffer, length, timeout);
		if (ret < 0) {
			Log.e(TAG, "controlTransfer failed: " + ret);
		}
		Log.e(TAG, "controlTransfer data bytes: " + ret + " success!");
		mUsbDeviceLock.unlock();
		return ret;
	}

	/**
	 * Sending buffer data to the communication interface
	 * @param buffer : data to send through the bulkTransferWrite method
	 * @param len : lenght of the data
	 * @param timeout : int : in milliseconds
	 * @return : Integer
	 */
	public int writeUsbDevice(byte[] buffer, int len, int timeout) {
		int ret;
		mUsbDeviceLock.lock();

		//Checking if device is open before going on
		if (!isOpened) {
			Log.d(TAG, "writeUsbDevice device not open");
			mUsbDeviceLock.unlock();
			return -1;
		}
		Log.d(TAG,
				"writeUsbDevice, data: " + BytesUtil.toHexString(buffer)
						+ ", len: " + len + ", timeout: " + timeout);
		if (buffer == null || buffer.length < len) {
			Log.e(TAG, "writeUsbDevice data is invalid!");
			mUsbDeviceLock.unlock();
			return -2;
		}
		ret = bulkTransferWrite(buffer, len, timeout);
		Log.d(TAG, "writeUsbDevice ret: " + ret);
		mUsbDeviceLock.unlock();
		return ret;
	}

	/**
	 * Reading buffer data from the communication interface
	 * @param buffer : overwriting the buffer argument
	 * @param len : lenght of the data
	 * @param timeout : int : in milliseconds
	 * @return : Integer -> the read bytes
	 */
	public int readUsbDevice(byte[] buffer, int len, int timeout) {
		byte[] data;
		int totalLen = 0;
		mUsbDeviceLock.lock();
		if (!isOpened) {
			Log.d(TAG, "readUsbDevice usb device is not open");
			mUsbDeviceLock.unlock();
			return -1;
		}
		Log.d(TAG, "readUsbDevice, len: " + len + ", timeout: " + timeout);
		if (buffer == null || buffer.length < len) {
			Log.e(TAG, "readUsbDevice data is invalid");
			mUsbDeviceLock.unlock();
			return -2;
		}
		//Trying to divide the length parameter by the maxPacketSize of the endpoint
		while (len != 0) {
			int length = len > mInEndpointMaxPacketSize ? mInEndpointMaxPacketSize : len;
			data = bulkTransferRead(length, timeout);
			if (data == null) {
				if (totalLen > 0) {
					mUsbDeviceLock.unlock();
					return totalLen;
				}
				Log.e(TAG, "readUsbDevice failed!");
				mUsbDeviceLock.unlock();
				return -3;
			}
			// An empty read is retried once. If the retry is empty too, nothing is copied and the
			// loop reads again.
			if (data.length == 0) {
				Log.d(TAG, "readUsbDevice recv len=0, read again");
				data = bulkTransferRead(length, timeout);
			}
			if (data == null) {
				if (totalLen > 0) {
					mUsbDeviceLock.unlock();
					return totalLen;
				}
				Log.d(TAG, "readUsbDevice read failed!");
				mUsbDeviceLock.unlock();
				return -3;
			}
			System.arraycopy(data, 0, buffer, totalLen, data.length);
			totalLen += data.length;
			len -= data.length;
			// A device may return more than asked for in the last packet. Clamping to 0 ends the
			// loop instead of leaving len negative.
			len = len <= 0 ? 0 : len;
		}
		Log.d(TAG, "readUsbDevice, len: " + totalLen + ", data: "
				+ BytesUtil.toHexString(buffer));
		mUsbDeviceLock.unlock();
		return totalLen;
	}

	/**
	 * Writing buffer data to the communication channel
	 * @param data : data to write
	 * @param len : length of the data to write
	 * @param timeout : timeout of the bulkTransfer
	 * @return : int -> the data sent size
	 */
	private int bulkTransferWrite(byte[] data, int len, int timeout) {
		int ret;
		Log.d(TAG,
				"bulkTransferWrite, data: " + BytesUtil.toHexString(data)
						+ ", len: " + len + ", tiemout: " + timeout);
		if (!isOpened) {
			Log.e(TAG, "bulkTransferWrite device not open");
			return -1;
		}

		ret = mUsbDeviceConnection.bulkTransfer(mEpoutEndpoint, data, len,timeout);// length-只使用len_byte-exactly
		if (ret < 0) {
			Log.e(TAG, "bulkTransferWrite fail: " + ret);
		} else {
			Log.d(TAG, "bulkTransferWrite write " + ret + " bytes data success!");
		}
		return ret;
	}

	/**
	 * Reading buffer data from the communication channel
	 * @param len : length of the bufferData.
	 * @param timeout : timeout of the bulkTransfer
	 * @return : byte[] -> the read data
	 */
	private byte[] bulkTransferRead(int len, int timeout) {
		Log.d(TAG, "bulkTransferRead, len: " + len + ", timeout: " + timeout);
		if (!isOpened) {
			Log.e(TAG, "bulkTransferRead device not open");
			return null;
		}

		byte[] buff = new byte[4096];
		int ret = mUsbDeviceConnection.bulkTransfer(mEpinEndpoint, buff, len, timeout);
		if (ret < 0) {
			Log.e(TAG, "bulkTransferRead bulkTransfer fail: " + ret);
			return null;
		}
		Log.d(TAG, "bulkTransferRead read: " + ret + " bytes data!");
		Log.d(TAG,
				"bulkTransferRead read data: "
						+ BytesUtil.toHexString(Arrays.copyOf(buff, ret)));

		return Arrays.copyOf(buff, ret);
	}

	/**
	 * Creating interface and getting endpoint for the USB device connection
	 * @param usbDevice : objet UsbDevice sur lequel on effectue l'opération d'écoute
	 * @return : int
	 */
	private int initInterfaceAndEndpoint(UsbDevice usbDevice) {
		if (usbDevice == null) {
			Log.d(TAG, "initInterfaceAndEndpoint--usbDevice==null");
			return -1;
		}

		Log.d(TAG, "InterfaceCount:" + usbDevice.getInterfaceCount());
		//Getting all the interface present on the device to fin our specific one
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface usbInterface = usbDevice.getInterface(i);
			Log.d(TAG, "interface:" + i + ",EndpointCount:"
					+ usbInterface.getEndpointCount() + ",Interface:"
					+ usbInterface.toString());
			mUsbInterface = usbInterface;

			//if vendorId & productId is set to certain value then we select the interface 0
			if((mVendorId == 9969 && mProductId == 22192 && i == 0) ||
					(mVendorId == 2816 && mProductId == 288 && i == 0) 			||
					(mVendorId == 14290 && mProductId == 21248 && i == 0) 			||
					(mVendorId == 14290 && mProductId == 21249 && i == 0)) 			{
				Log.d(TAG, "find rp cdc interface");
				break;
			}
		}

		if (mUsbInterface == null) {
			Log.d(TAG, "not find interface");
			return -2;
		}

		//Opening Usb device
		UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			Log.d(TAG, "mUsbManager.openDevice failed");
			return -4;
		}
		// force=true lets the claim detach a kernel driver bound to the interface.
		if (usbDeviceConnection.claimInterface(mUsbInterface, true)) {
			Log.d(TAG, "find interface");
			mUsbDeviceConnection = usbDeviceConnection;
			//Obtain USB endPoints
			getEndpoint(usbDeviceConnection, mUsbInterface);
			return 0;
		}else{
			usbDeviceConnection.close();
			return -3;
		}
	}

	/**
	 * Obtain USB endPoints to create the reading thread
	 * @param mUsbDeviceConnection
	 * @param mUsbInterface
	 */
	private void getEndpoint(UsbDeviceConnection mUsbDeviceConnection,UsbInterface mUsbInterface) {
		for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
			if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				mEpinEndpoint = mUsbInterface.getEndpoint(i);
				mInEndpointMaxPacketSize = mEpinEndpoint.getMaxPacketSize();
				Log.d(TAG, "find inEndpoint=" + mEpinEndpoint + "index=" + i);
				Log.d(TAG, "mInEndpointMaxPacketSize="+ mInEndpointMaxPacketSize);
			} else if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
				mEpoutEndpoint = mUsbInterface.getEndpoint(i);
				mOutEndpointMaxPacketSize = mEpoutEndpoint.getMaxPacketSize();
				Log.d(TAG, "find outEndpoint=" + mEpoutEndpoint + "index=" + i);
				Log.d(TAG, "mOutEndpointMaxPacketSize="+ mOutEndpointMaxPacketSize);
			}
		}
	}

	/**
	 * Retrieving linecoding
	 * @return
	 */
	private int cdcAcm_GetLineCoding() {
		int ret;
		ret = controlTransfer(0xA1, 0x21, 0, 0, new byte[7], 7, 3000);
		Log.d(TAG, "GetLineCoding ret=" + ret);
		return ret;
	}

	/**
	 * Setting line coding
	 * @return
	 */
	private int cdcAcm_SetLineCoding() {
		int ret;
		byte[] param = new byte[] { (byte) 0x80, 0x25, 0x00, 0x00, 0, 0, 0x08 };
		// Class request to the interface with a 7-byte data stage. Its content is the fixed param
		// array above.
		ret = controlTransfer(0x21, 0x20, 0, 0, param, 7, 3000);
		Log.d(TAG, "SetControlLineState ret=" + ret);
		return ret;
	}

	/**
	 * Setting control line state
	 * @return
	 */
	private int cdcAcm_SetControlLineState() {
		int ret;
		// Sent with length 0, so no data stage is used. The 100-byte buffer carries nothing.
		ret = controlTransfer(0x21, 0x22, 0, 0, new byte[100], 0, 3000);
		Log.d(TAG, "SetControlLineState ret=" + ret);
		return ret;
	}

	/**
	 * Receiving broadcast usb attach and detach message
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "receive attach or detach broadcast");
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.d(TAG, "# ACTION_USB_DEVICE_ATTACHED #");
			}

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.w(TAG, "# Vendor ID #: " + device.getVendorId());
				Log.w(TAG, "# Device ID #: " + device.getDeviceId());

				// Reports -10 to the callback only when the detached device has the vendor id in
				// mIngenicoVendorID and the same device id as the open one. Other detaches are
				// only logged.
				if((mIngenicoVendorID == device.getVendorId()) && (mUsbDevice.getDeviceId() == device.getDeviceId())){
					Log.w(TAG, "# ACTION_USB_DEVICE_DETACHED - Ingenico Device #");
					mCallback.onError(-10);
				}else {
					Log.w(TAG, "# ACTION_USB_DEVICE_DETACHED - Other Device #");
				}
			}
		}
	};

	/**
	 * Receiving the permission for the USB interface
	 */
	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive UsbPermission broadcast,action=" + action.replaceAll("[\r\n]",""));
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					//The device is null
					if (usbDevice == null) {
						Log.d(TAG, "usbDevice == null, return");
						return;
					}
					//if the device isn't the expected one
					if (!mUsbDevice.equals(usbDevice)) {
						Log.d(TAG, "mUsbDevice not equal  usbDevice, return");
						return;
					}
					//If the permission has been granted
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
							&& mUsbManager != null && mUsbManager.hasPermission(usbDevice)) {
						Log.d(TAG, "PERMISSION_GRANTED");
						if (usbDevice != null) {
							//Starting the initialization of the device
							new InitUsbDeviceThread().start();
						}
					} else {
						Log.d(TAG, "permission denied for device " + usbDevice);
						mPermissionCondition.open();
					}
				}
			}
		}
	};

	public void setParserThread(ParserThread parserThread) {
		Log.d(TAG, "setParserThread");
		mParserThread = parserThread;
	}

	/**
	 * use when we want our device to send us logs with an active logcat
	 * @param context
	 * @param loggerInterface
	 */
	public static void startUSBDeviceLogCapture(Context context, LoggerInterface loggerInterface) {
		//check if any Ingenico device is connected & configured to send official log messages
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE); // (Android 3.1 or up)

		//First section: get all Ingenico devices detected
		int [][] vendorProd = {
				{1317, 42151},
				{9969, 22105},
				{9969, 22096},
				{9969, 22192},
				{2816, 288},
				{14290, 21248},
				{14290, 21249},
		};

		final UsbDevice[] requestedDevice = new UsbDevice[1];
		BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
				if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
							|| (requestedDevice[0] != null && usbManager.hasPermission(requestedDevice[0]));
					context.unregisterReceiver(this);
					if (granted) {
						startUSBDeviceLogCapture(context, loggerInterface);
					}
				}
			}
		};

		Map<UsbDevice, UsbDeviceConnection> devices = new HashMap<>();
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			// 7 is the number of rows in vendorProd. It must change with the table.
			for (int i = 0; i < 7; i++) {
				if (d.getVendorId() == vendorProd[i][0] && d.getProductId() == vendorProd[i][1]) {
					if (!usbManager.hasPermission(d)) {
						requestedDevice[0] = d;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							context.registerReceiver(permissionReceiver,
									new IntentFilter("com.android.example.USB_PERMISSION"),
									Context.RECEIVER_NOT_EXPORTED);
						} else {
							context.registerReceiver(permissionReceiver,
									new IntentFilter("com.android.example.USB_PERMISSION"));
						}
						PendingIntent p = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"),
								PendingIntent.FLAG_IMMUTABLE);
						usbManager.requestPermission(d, p);
						// requestPermission does not wait for the user, so this check usually
						// fails and the method returns. The retry happens in the receiver above.
						if(!usbManager.hasPermission(d)){
							Log.w("MOBY_FW", "Couldn't claim USB permission");
							return;
						}
					}
					UsbDeviceConnection connection = usbManager.openDevice(d);
					if (connection != null) {
						devices.put(d, connection);
					} else {
						Log.w("MOBY_FW", "Couldn't open Device: " + d.getDeviceName());
					}
					break;
				}
			}
		}

		//Second: Checking that all devices are trying to communicate via serial/ACM interface
		Map<UsbInterface, UsbDeviceConnection> interfaces = new HashMap<>();
		for (Map.Entry<UsbDevice, UsbDeviceConnection> d : devices.entrySet()) {
			for (int i = 0; i < d.getKey().getInterfaceCount(); i++) {
				UsbInterface ui = d.getKey().getInterface(i);
				int devClass = ui.getInterfaceClass();
				//Check if they claim
				if ((devClass == UsbConstants.USB_CLASS_CDC_DATA || devClass == UsbConstants.USB_CLASS_COMM)
						&& d.getValue().claimInterface(ui, true)) {
					interfaces.put(ui, d.getValue());
				} else {
					Log.w("MOBY_FW", "Couldn't claim the device serial interface");
				}
			}
		}

		//Third: Get all devices' endpoints
		Map<UsbEndpoint, UsbDeviceConnection> endpoints = new HashMap<>();
		for (Map.Entry<UsbInterface, UsbDeviceConnection> d : interfaces.entrySet()) {
			for (int i = 0; i < d.getKey().getEndpointCount(); i++) {
				if (d.getKey().getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					endpoints.put(d.getKey().getEndpoint(i), d.getValue());
				}
			}
		}
		//Transmit them the loggerInterface
		for (Map.Entry<UsbEndpoint, UsbDeviceConnection> d : endpoints.entrySet()) {
			// One reader thread for each IN endpoint found. Each reads up to one packet with a
			// 1-second timeout and forwards the bytes as US-ASCII text. Timeouts and empty reads
			// loop again. The thread ends when a read throws or a failed read finds the device gone.
			Thread t = new Thread(() -> {
				UsbEndpoint point = d.getKey();
				UsbDeviceConnection conn = d.getValue();
				int bufferSize = point.getMaxPacketSize();
				byte[] buff = new byte[bufferSize];
				while (conn != null){
					try {
						int read = conn.bulkTransfer(point, buff, bufferSize, 1000);
						if (read < 0 && !isDeviceAttached(usbManager, devices, conn))
							break;
						if (read <= 0)
							continue;

						byte[] msg = Arrays.copyOf(buff, read);

						//Send the device log
						loggerInterface.i("MOBY_FW", new String(msg, StandardCharsets.US_ASCII));
					} catch (Exception e){
						Log.w("MOBY_FW", "Couldn't read the usb interface, is the device disconnected? ", e);
						break;
					}
				}
			});
			t.start();
		}
	}

	private static boolean isDeviceAttached(UsbManager usbManager, Map<UsbDevice, UsbDeviceConnection> devices, UsbDeviceConnection conn) {
		for (Map.Entry<UsbDevice, UsbDeviceConnection> dev : devices.entrySet()) {
			if (dev.getValue() == conn && usbManager.getDeviceList().containsKey(dev.getKey().getDeviceName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to fetch the lib version
	 * @return
	 */
	public static String getLibVersion(){
		return libManagerVersion;
	}

}
