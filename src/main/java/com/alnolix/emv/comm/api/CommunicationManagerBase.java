/*
 * Defines the common contract of the channel managers for audio jack, Bluetooth, USB HID and USB
 * TLV, whose subclasses implement opening, data exchange, download, calibration and closing. The
 * static createInstance maps a channel to a manager object. The search methods build on it: the
 * four-argument searchDevices reports USB devices itself and hands audio-jack and Bluetooth work
 * to the five-argument overload, which either starts Bluetooth discovery or signals completion.
 * The RSSI range, search context and listener are static fields, shared by every manager instance.
 * A separate printer method sends bytes to a Bluetooth device over RFCOMM.
 */
package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.alnolix.usb.driver.UsbDeviceDriver;
import com.alnolix.util.ICommDebug;
import com.alnolix.util.Logger;
import com.alnolix.util.LoggerInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class CommunicationManagerBase {

	private final static String DEBUG_TAG = "CommunicationMagerBase";

	 /**
	  * Logged by createInstance on every call and returned by getLibVersion.
	  */
	 private final static String libVersion = "V2.6.5.0516";
	/**
	 * Set only by the two-argument constructor; the protected constructor leaves it and context
	 * null.
	 */
	protected DeviceCommunicationChannel currentChannel;
	
	protected Context context;
	
 	public enum DeviceCommunicationChannel {
		AUDIOJACK, BLUETOOTH,USB_HID,USB_TLV
	}

	public enum CommunicationMode {
		MODE_MASTERSLAVE, MODE_DUPLEX
	}

	public enum SearchMode {
		AUDIOJACK, BLUETOOTH,USB,
		AUDIOJACK_BLUETOOTH,AUDIOJACK_USB,BLUETOOTH_USB,AUDIOJACK_BLUETOOTH_USB
	}

	/**
	 * discoverOneDevice is called once per device found, and discoverComplete when a search ends.
	 * In modes that search Bluetooth, this class never calls discoverComplete itself; it hands the
	 * listener to BluetoothManager.startDiscovery.
	 */
	public interface DeviceSearchListener {

		void discoverOneDevice(DeviceInfo oneDevice);
		
		void discoverComplete();

		

	}

	public abstract void newDownload(String filePathName, DownloadCallback callback);
	
	public abstract void breakOpenProcess();
	
	public abstract void downLoad(String filePathName, DownloadCallback callback);

	public abstract void cancelDownload();

	public abstract int openDeviceWithSetpin(String name, String oldPin, CommunicationCallBack callback);

	public abstract int openDeviceWithSetpin(String name, String oldPin, CommunicationCallBack callback,
			CommunicationMode mode);
	

	public abstract int openDevice(String btAddress);

	public abstract int openDevice(String btAddress, CommunicationCallBack callback);

	public abstract int openDevice(String btAddress, CommParameter param, CommunicationCallBack callback, CommunicationMode mode);

	public abstract int openDevice(String btAddress, CommParameter param);

	public abstract int openDevice(String btAddress, CommunicationCallBack callback, CommunicationMode mode);

	public abstract ArrayList<DeviceInfo> getBondedDevices();

	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

	/**
	 * Leaves context null, so the one-argument getInstance on such an object returns null and
	 * stopSearchDevices only logs an error.
	 */
	protected CommunicationManagerBase() {
		super();
	}

	public CommunicationManagerBase(DeviceCommunicationChannel cannel,Context pmcontext) {
		super();
		currentChannel =     cannel;
		this.context = pmcontext;
		
	}
	public abstract CommunicationCallBack getCallBack();

	public abstract void setCallBack(CommunicationCallBack pCommunicationCallBack);

	/**
	 * 得到管理类的实例，输入相应的通道类型
	 * 
	 * @param type
	 */
	public static CommunicationManagerBase createInstance(DeviceCommunicationChannel type,Context pmcontext) {
		Log.i(DEBUG_TAG, "*********************************************");
		Log.i(DEBUG_TAG, "Moby android SDK version=" + libVersion);
		Log.i(DEBUG_TAG, "*********************************************");
		
		switch (type) {
		case AUDIOJACK:
			return AudioJackManager.getInstance(pmcontext);
		case BLUETOOTH:
			return new BluetoothManager(pmcontext);
		case USB_TLV:
			return new UsbManager_TLV(pmcontext);
		case USB_HID:
			return new UsbManager_HID(pmcontext);
		default:
			Log.e(DEBUG_TAG, "getInstance--unknown channel:" + type);
			return null;
		}
	}

	@Deprecated
	public CommunicationManagerBase getInstance(DeviceCommunicationChannel type,Context pmcontext) {
		return createInstance(type,pmcontext);
	}
	
	@Deprecated
	public CommunicationManagerBase getInstance(DeviceCommunicationChannel type) {
		if(context!=null)
		{
			return createInstance(type,context);
		}else
		{
			Log.e(DEBUG_TAG, "getInstance--context==null");
			return null;
		}
		
	}
	
	
	public abstract int getCommunicationMode();

	public static synchronized void setUSBDiscoveryNameType(boolean pisPidVid) {
		UsbManager_HID.setDiscoveryName(pisPidVid);
	}

	public abstract boolean isConnected();

	public abstract void closeResource();

	public abstract int exchangeData(List<Byte> sendData, long waittime,CommunicationCallBack callback);
	public abstract int exchangeData(List<Byte> sendData, long waittime);

	public abstract int cancelExchange();

	public abstract void closeDevice();

	public abstract boolean calibrateCommParameter(String tac , CalibrateParamCallback callbak);

	public abstract void stopCalibrate();
	/**
	 * Searches devices, passing the given RSSI range to the Bluetooth search.
	 * 
	 * @param dsl
	 * @param mode
	 * @param ctx
	 */
	public synchronized int searchDevices(DeviceSearchListener dsl, SearchMode mode,Context ctx, long softTime, short lowRSSI, short highRSSI) {
		Log.d(DEBUG_TAG, "search Devices -- 0... lowRSSI:" + lowRSSI + ",highRSSI" + highRSSI);
		mLowRSSI = lowRSSI;
		mHighRSSI = highRSSI;
		mbRSSI = true;
		return searchDevices(dsl, mode, ctx, softTime);
	}
	
	
	/**
	 * Searches devices on the channels selected by the mode.
	 * 
	 * @param dsl
	 * @param mode
	 * @param ctx
	 * @return
	 */
	public synchronized int searchDevices(DeviceSearchListener dsl, SearchMode mode,Context ctx,long softTime) {
		Log.d(DEBUG_TAG, "search Devices -- 1... mode:" + mode);
		int result;
		if (null == ctx || null == dsl) {
			Log.e(DEBUG_TAG, "search Devices--ctx==null||dsl==null");
			result = -4;
			mbRSSI = false;
		} else {
			if(!mbRSSI) {
			mLowRSSI = Short.MIN_VALUE;
			mHighRSSI = Short.MAX_VALUE;
			}
			((BluetoothManager)getInstance(DeviceCommunicationChannel.BLUETOOTH,ctx)).SetRSSIParam(mLowRSSI , mHighRSSI);
			CommunicationManagerBase.sSearchDeviceContext = ctx;
			CommunicationManagerBase.sDeviceSearchListener = dsl;
			//audiodevice bluetoothdevice usbdevice
			if(mode ==SearchMode.USB)
			{
				Map<String, String> mapName;
				mapName = ((UsbManager_TLV) getInstance(
							DeviceCommunicationChannel.USB_TLV,ctx)).startDiscovery(ctx);
	
					if (mapName != null) {
						for (Map.Entry<String, String> entry : mapName.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
	
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
							info.setName(value);
							info.setIdentifier(key);
	
							sDeviceSearchListener.discoverOneDevice(info);
						}
					}
					sDeviceSearchListener.discoverComplete();
			}else if(mode ==SearchMode.AUDIOJACK)
			{
				searchDevices(dsl,true,false,softTime,ctx);
			}else if(mode ==SearchMode.BLUETOOTH)
			{
				searchDevices(dsl,false,true,softTime,ctx);
			}else if(mode ==SearchMode.AUDIOJACK_BLUETOOTH)
			{
				searchDevices(dsl,true,true,softTime,ctx);
			}else if(mode ==SearchMode.AUDIOJACK_USB)
			{
				
				// 先處理 USB 然後再 做audio
				Map<String, String> mapName;
				mapName = ((UsbManager_TLV) getInstance(
							DeviceCommunicationChannel.USB_TLV,ctx)).startDiscovery(ctx);
		
					if (mapName != null) {
						for (Map.Entry<String, String> entry : mapName.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
		
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
							info.setName(value);
							info.setIdentifier(key);
		
							sDeviceSearchListener.discoverOneDevice(info);
						}
					}
					
					searchDevices(dsl,true,false,softTime,ctx);
				
				
			}else if(mode ==SearchMode.BLUETOOTH_USB)
			{
				// 先處理 USB 然後再 做 BT
				Map<String, String> mapName;
				mapName = ((UsbManager_TLV) getInstance(
							DeviceCommunicationChannel.USB_TLV,ctx)).startDiscovery(ctx);
		
					if (mapName != null) {
						for (Map.Entry<String, String> entry : mapName.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
		
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
							info.setName(value);
							info.setIdentifier(key);
		
							sDeviceSearchListener.discoverOneDevice(info);
						}
					}
					searchDevices(dsl,false,true,softTime,ctx);		
			}else if(mode ==SearchMode.AUDIOJACK_BLUETOOTH_USB)
			{
				// 先處理 USB 然後再 做 audio 和 BT
				
				
				Map<String, String> mapName;
				mapName = ((UsbManager_TLV) getInstance(
							DeviceCommunicationChannel.USB_TLV,ctx)).startDiscovery(ctx);
		
					if (mapName != null) {
						for (Map.Entry<String, String> entry : mapName.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
		
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.USB_TLV);
							info.setName(value);
							info.setIdentifier(key);
		
							sDeviceSearchListener.discoverOneDevice(info);
						}
					}
				searchDevices(dsl,true,true,softTime,ctx);
				
			}
			
			// Also reached when mode is null and no branch runs. Clearing mbRSSI makes the next
			// plain search reset the RSSI range.
			result = 0;
			mbRSSI = false;
		}//end of ctx
		return result;
	}
	
	/**
	 * Searches audio jack and/or Bluetooth devices.
	 * 
	 * @param dsl
	 * @param searchAudioDevices
	 * @param searchBluetoothDevices
	 * @param softTime
	 * @param ctx
	 */
	public synchronized int searchDevices(DeviceSearchListener dsl, boolean searchAudioDevices, boolean searchBluetoothDevices,
			long softTime,Context ctx) {
		int result;
		Log.d(DEBUG_TAG, "search Devices -- 3");
		if (null == ctx || null == dsl) {
			Log.e(DEBUG_TAG, "searchDevices--ctx==null||dsl==null");
			result = -4;
		} else {
			CommunicationManagerBase.sSearchDeviceContext = ctx;
			CommunicationManagerBase.sDeviceSearchListener = dsl;

			if (searchAudioDevices) {
				Log.e(DEBUG_TAG, "search audioDevices...");
				AudioManager am = (AudioManager) CommunicationManagerBase.sSearchDeviceContext.
						getSystemService(Context.AUDIO_SERVICE);
				Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + am.isWiredHeadsetOn());
				if (am.isWiredHeadsetOn()) {
					DeviceInfo info = new DeviceInfo();
					info.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
					info.setName(null);
					info.setIdentifier(null);
					sDeviceSearchListener.discoverOneDevice(info);
				}
			}

			if (searchBluetoothDevices) {
				Log.e(DEBUG_TAG, "search bluetoothDevices...");
				result = ((BluetoothManager) getInstance(DeviceCommunicationChannel.BLUETOOTH,ctx)).startDiscovery(dsl,softTime, ctx);
				if (0 != result) {
					return result;
				}
			} else {
				// Without Bluetooth nothing else ends the search, so completion is signalled here,
				// after any audio device report.
				sDeviceSearchListener.discoverComplete();
			}
			
			result = 0;
		}

		return result;
	}
	
	/**
	 * Stops the Bluetooth device search.
	 */
	public synchronized void stopSearchDevices() {
        // Relies on the context from the two-argument constructor through the one-argument
        // getInstance; without it, only an error is logged.
        BluetoothManager bm = (BluetoothManager) getInstance(DeviceCommunicationChannel.BLUETOOTH);
		if (null == bm) {
			Log.e(DEBUG_TAG, "stopSearchDevices--bm==null,you not start search before stopSearch");
		} else {
			bm.stopDiscovery();
		}
	}
	
	/**
	 * Sends dataToPrint plus a trailing 0x0A byte over an RFCOMM socket that uses the Serial Port
	 * Profile UUID. Returns -1 for an invalid address, -2 when Bluetooth is off and enable()
	 * returns false, 0 after a successful send, and -1 after three attempts that each threw
	 * IOException.
	 */
	public int printer(String deviceAddress, byte[] dataToPrint){
		int errorCounter = 0;
		
		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				if (!BluetoothAdapter.getDefaultAdapter().enable()) {
					return -2;// open bluetooth error；
				}
			}
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
			do {
				try {
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					BluetoothSocket _bsPrinter = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					_bsPrinter.connect();
					// 打印文件；
					int command = 0x0A;
					// Example: 5 data bytes give a 6-byte array whose index 5 holds 0x0A.
					byte[] newData = new byte[1 + dataToPrint.length];
					System.arraycopy(dataToPrint, 0, newData, 0, dataToPrint.length);
					newData[dataToPrint.length] = (byte) command;
					dataToPrint = newData;
					_bsPrinter.getOutputStream().write(dataToPrint);
					_bsPrinter.getOutputStream().flush();
					
					try {
						Thread.sleep(500 * 4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// 断开蓝牙打印机；
					_bsPrinter.close();
					_bsPrinter = null;
			        
					return 0;
				} catch (IOException e) {
					Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
					// Counts connect and write failures alike. After three failures the counter
					// goes 1, 2, 3, the loop ends, and at least 6 s have been spent in the 2000 ms
					// sleeps.
					errorCounter += 1;// 出错后没有打印出来，下次继续打印，停止条件是errorCounter >= 3；
					try {
						Thread.sleep(500 * 4);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				
			} while (errorCounter < 3);// 打印没有完成，且次数小于3(包括连接和打印)；
			
		} else {
			Log.e(DEBUG_TAG, "bluetooth device is not legal," + deviceAddress);
			return -1;
		}
		
		// Reached only after the third failed attempt.
		return -1;
	}

	
	/** 
     * 开启调试log重定向; 
     * 主要目的解决针对usb连接设备log抓取;
     * callBack 使用手机自带的logger 记录usb 通道相关log
     * callBack 支持多app接入
     * @param ctx 上下文
     * @param loggdb 记录回调
     */
	public static void startUSBDeviceLogCapture(Context ctx,LoggerInterface loggdb)
	{
		// Wraps loggdb in an adapter for the USB driver's own LoggerInterface type, passing each
		// i, e and d call through with the same tag and message.
		UsbDeviceDriver.startUSBDeviceLogCapture(ctx,
				new com.alnolix.usb.util.LoggerInterface() {

					@Override
					public void i(String tag, String msg) {
						loggdb.i(tag,msg);
						
					}

					@Override
					public void e(String tag, String msg) {
						loggdb.e(tag,msg);
						
					}

					@Override
					public void d(String tag, String msg) {
						loggdb.d(tag,msg);
					}
				});
	}
	

	public static ICommDebug getLogCtrl() {
		return Logger.shareInstance();
	}
	public static String getLibVersion(){
		return libVersion;
	}

	/**
	 * Static search state shared by every manager instance. The RSSI bounds default to the full
	 * short range, and mbRSSI is true only between the RSSI overload and the end of the search it
	 * starts.
	 */
	private static short mLowRSSI = Short.MIN_VALUE;
	private static short mHighRSSI = Short.MAX_VALUE;
	private static boolean mbRSSI = false;
	/**
	 * The context and listener of the latest search call that passed the null checks; each such
	 * call overwrites them.
	 */
	private static Context sSearchDeviceContext =null;
	private static DeviceSearchListener sDeviceSearchListener = null;
}
