package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothManager extends CommunicationManagerBase {
	public interface PasskeyCallBack {
		public void onPasskey(int passkey);
	}

	private enum BluezSearchDeviceState {
		NOTSTART, START
	}

	// 测试代码
	private static boolean isTestMode = false;
	private static short TestMode_RfCommMethodNum = -1;// -1, 1, 2, 3
	private static short TestMode_needPair = -1;// -1, 0, 1
	private static short TestMode_SleepTime = -1;// =-1,1000,3000
	private static boolean TestMode_notDelay = false;
	public static PasskeyCallBack passkeyCb = null;

	private static boolean bNoWaitAclDisconnectBroadcast = false;

	/**
	 * Only takes effect when testMode is true; para 1 to 12 pick a pairing flag, RFCOMM method and
	 * sleep time, while 0, 13 and unknown values turn test mode back off. 13 also sets the
	 * no-delay flag.
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter:testMode=" + testMode
				+ ",para=" + para);
		isTestMode = testMode;// 设置测试模式变更
		if (isTestMode) {
			switch (para) {
			case 0:
				isTestMode = false;
				break;
			case 1:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 3000;
				break;
			case 2:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 1000;
				break;
			case 3:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 3000;
				break;
			case 4:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 1000;
				break;
			case 5:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 3000;
				break;
			case 6:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 1000;
				break;
			case 7:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 3000;
				break;
			case 8:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 1000;
				break;
			case 9:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 3000;
				break;
			case 10:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 1000;
				break;
			case 11:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 3000;
				break;
			case 12:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 1000;
				break;
			// Turns off test mode but keeps the no-delay flag set; the other test fields keep
			// their earlier values.
			case 13:// no delay 
			{
				isTestMode = false;
				TestMode_notDelay = true;
				BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter--user set no delay");
			}
				break;
			default:
				isTestMode = false;
				break;
			}
			BluetoothLog.w("BluetoothCommManager", "user set btParameter:needPair="
					+ TestMode_needPair + ",RfCommMethodNum="
					+ TestMode_RfCommMethodNum + ",SleepTime="
					+ TestMode_SleepTime);
		}
	}

	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.w("BluetoothCommManager", "setCloseNoWaitAclDisconnectBroadcast--enable="
				+ enable);
		bNoWaitAclDisconnectBroadcast = enable;
	}

	public static void setPasskeyCallback(
			PasskeyCallBack CallBack) {
		BluetoothLog
				.w("BluetoothCommManager", "setPasskeyCallback--CallBack=" + CallBack);
		passkeyCb = CallBack;
	}

	private static Context mContext;
	private int mDeviceState;// 设备状态
	/**
	 * Defaults span the whole short range, so no device is filtered out by RSSI until SetRSSIParam
	 * narrows it.
	 */
	private short mLowRSSI = -32768;
	private short mHighRSSI = 32767;
	private boolean isSearchComplete = false;
	private Timer mScanTimeoutTimer = null;
	private Set<BluetoothDevice> bondedDevices = null;
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices() {
		BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
		if (mContext == null) {
			BluetoothLog.w("BluetoothCommManager", "ctx==null");
			return null;
		}
		IntentFilter filter;
		ArrayList<DeviceInfo> mDeviceInfos;
		// If the adapter is off it is turned on here, waiting up to 10 s for the state broadcast
		// before the bonded list is read.
		if (!mBluetoothAdapter.isEnabled()) {
			boolean Op_isEnabled = false;
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread(
					"getBondedDevices-BluetoothOPThread");
			thread.start();
			Handler mHandler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				// The receiver runs on the helper thread's looper, not the caller's, because this
				// thread is about to block on the condition and could not deliver the broadcast
				// itself.
				mContext.registerReceiver(sBluezStateReceiver, filter, null,
						mHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "getBondedDevices-IllegalStateException--4-1-");
				thread.quit();
				return null;
			} catch (Exception e1) {
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				thread.quit();
				return null;
			}
			Op_isEnabled = mBluetoothAdapter.enable();// 开蓝牙
			// enable() returning false means the request was refused, so the state receiver is
			// removed at once instead of waiting for a broadcast that will not come.
			if (!Op_isEnabled) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				thread.quit();
				return null;
			}
			// Blocks for at most 10 s until the state receiver opens the condition; a timeout
			// falls through with sOpenBluetoothSuccess still as set by the receiver, so the result
			// check below decides whether to continue.
			sOpenBluetoothCondition
					.block(10000L);
			// Closing right after the wait re-arms the condition, so the next enable attempt
			// blocks again instead of passing straight through.
			sOpenBluetoothCondition.close();
			thread.quit();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			if (!sOpenBluetoothSuccess) {
				return null;
			}
		}
		mDeviceInfos = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
				.getBondedDevices();
		if (mBluetoothDevices == null) {
			BluetoothLog.w("BluetoothCommManager",
					"system method getBondedDevices() return is null");
			return null;
		}
		for (BluetoothDevice mBluetoothDevice : mBluetoothDevices) {
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ mBluetoothDevice.getName() + ",address="
					+ mBluetoothDevice.getAddress());
			DeviceInfo device = new DeviceInfo();
			device.setName(mBluetoothDevice.getName());
			device.setIdentifier(mBluetoothDevice.getAddress());
			device.setBtPairedStatus(true);
			device.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			mDeviceInfos.add(device);
		}
		return mDeviceInfos;
	}

	/**
	 * Stores the RSSI bounds used for filtering; no check is made that low does not exceed high.
	 */
	public synchronized void SetRSSIParam(short low, short high) {
		mLowRSSI = low;
		mHighRSSI = high;
	}

	private int getDeviceState() {
		return mDeviceState;
	}

	private void setDeviceState(int iDeviceState) {
		mDeviceState = iDeviceState;
	}

	/**
	 * Bound to the main looper so search results and the completion message reach the listener on
	 * the UI thread whichever thread stops the search.
	 */
	private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
			Looper.getMainLooper());
	private CommunicationManagerBase.DeviceSearchListener sDeviceSearchListener = null;
	private Map<String, String> sBtDevMap = null;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private Context sSearchDeviceContext = null;
	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
	private BluetoothAdapter mBluetoothAdapter = null;

	public synchronized int startDiscovery(
			CommunicationManagerBase.DeviceSearchListener dsl, long timeout,
			Context context) {
		Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");
		if (context == null || dsl == null) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
			// Return codes: 0 started, -1 no adapter, -2 Bluetooth could not be turned on, -3
			// receiver registration or discovery start failed, -4 null context or listener.
			return -4;
		}
		// A search still marked as running is torn down first: state goes back to NOTSTART and its
		// receiver is removed from the context it was registered with, before that context is
		// replaced below.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery()-1-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
				}
			}
		}
		// Listener, device map and completion flag are reset before the adapter check, so a -1
		// return still drops results from any earlier search.
		sSearchDeviceContext = context;
		sDeviceSearchListener = dsl;
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;
		if (mBluetoothAdapter == null) {
			return -1;
		}
		IntentFilter filter;
		if (!mBluetoothAdapter.isEnabled()) {
			boolean Op_isEnabled = false;
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread("BluetoothOPThread");
			thread.start();
			Handler mHandler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
						filter, null, mHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-1-");
				thread.quit();
				return -3;
			} catch (Exception e1) {
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				thread.quit();
				return -3;
			}
			Op_isEnabled = mBluetoothAdapter.enable();// 开蓝牙
			if (!Op_isEnabled) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				thread.quit();
				return -2;
			}
			// Same bounded 10 s wait as in getBondedDevices; the receiver must run on the helper
			// looper or this blocked thread would never see the state change.
			sOpenBluetoothCondition
					.block(10000L);
			sOpenBluetoothCondition.close();
			thread.quit();
			try {
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			if (!sOpenBluetoothSuccess) {
				return -2;
			}
		}
		bondedDevices = mBluetoothAdapter.getBondedDevices();
		// bondedDevices is only logged here; it is kept in the field for later use.
		for (BluetoothDevice mBluetoothDevice : bondedDevices) {
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ mBluetoothDevice.getName() + ",address="
					+ mBluetoothDevice.getAddress());
		}
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLog
					.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		// Unregisters first so the three registrations below never stack on a receiver left from
		// an earlier search; IllegalArgumentException here only means it was not registered.
		try {
			sSearchDeviceContext.unregisterReceiver(sReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
		}
		try {
			filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");
			return -3;
		} catch (Exception e) {
			BluetoothLog
					.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return -3;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
		// Timeouts under 2000 ms are raised to 2000 ms, e.g. 500 becomes 2000, so a scan always
		// gets at least two seconds before ScanTimeoutTask stops it.
		if (timeout < 2000L) {
			timeout = 2000L;
		}
		// Only one timeout timer may be live; an old one would otherwise fire stopDiscovery in the
		// middle of this new search.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		mScanTimeoutTimer = new Timer();
		mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
		// The timeout timer is already scheduled when this fails; it stays armed, and its later
		// stopDiscovery only logs because the search state is never moved out of NOTSTART here.
		if (!mBluetoothAdapter.startDiscovery()) {
			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
				}
			}
			return -3;
		}
		Log.e("BluetoothCommManager", "startDiscovery was launched");
		return 0;
	}

	/**
	 * Public entry point, also called from ScanTimeoutTask on the Timer thread.
	 */
	public void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery() exposed");
		stopInternalDiscovery();
	}

	/**
	 * Synchronized so a stop from the timer thread and a stop from a caller cannot interleave with
	 * startDiscovery's setup.
	 */
	private synchronized void stopInternalDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState=" + sSearchState);
		// Stopping when no search is marked as running does nothing, so repeated or late timer
		// calls are harmless and send no second completion message.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isDiscovering()) {
					BluetoothLog
							.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDiscovery");
					boolean bCanceled = mBluetoothAdapter.cancelDiscovery();
					BluetoothLog.w("BluetoothCommManager", "BT discovery has cancelled="
							+ bCanceled);
				}
			}
			// State is reset before the completion message is posted, so a handler reacting to it
			// sees the search as already finished.
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
				}
			}
			// message 1: search completed
			btSearchHandler.obtainMessage(1)
					.sendToTarget();
		} else {
			Log.w("[stopDiscovery]", "Not in discovery, nothing to do");
		}
	}

	private void updateSearchState(BluezSearchDeviceState state) {
		Log.i("[updateSearchState]", "Update to " + state);
		sSearchState = state;
	}

}
