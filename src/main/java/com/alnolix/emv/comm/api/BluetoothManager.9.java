package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase {
	public static final int MODE_DUPLEX = 1;
	public static final int MODE_MASTERSLAVE = 0;
	private static final byte STX = 0x02;
	private static boolean TestMode_notDelay = false;
	private static int mOpeningBreakTimeout = 60;

	private BluetoothAdapter mBtAdapter;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private CommunicationCallBack mCallback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private boolean ConnectStateReceiverRegistered = false;
	private boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	private short needPair = (short) -1;
	private short needPair_adjust = (short) -1;
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0;

	private String pinCode = "0000";
	private boolean needSetpin = false;

	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;

	private boolean closeDevice = false;

	private int commMode = -1;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0x00;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private static Context mContext;

	/**
	 * Opens a link to the device at mac, pairing with pin if needed. Returns 0 on success or if
	 * already open, -1 for an invalid address, -2 for a failed open, and -3 for an unknown mode or
	 * for an open that failed after more than 59 s of waiting.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String mac, String pin,
												 CommunicationCallBack cb, CommunicationMode mode) {
		int mResult = -1;
		// The sending lock guards the whole open sequence, so every return path below must unlock
		// it first; a path that returns without unlocking leaves later opens and sends blocked.
		mSendingLock.lock();		
		// A second open on an already open link returns 0 without touching callbacks, mode or
		// device state.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = 1;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}

		// Searching is marked complete before the base search is stopped, so scan callbacks that
		// are still in flight see the search as finished.
		isSearchComplete = true;
		super.stopSearchDevices();

		needSetpin = true;
		pinCode = pin;
		identifiers = mac;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = (short) -1;
		isOpenWithPara = false;

		// A pending scan timeout from an earlier search must not fire during or after this open.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The unpacker state is reset under the same lock the unpack thread uses, so no
		// half-parsed frame from an earlier link is mixed into the new stream.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}

		if (BluetoothAdapter.checkBluetoothAddress(mac)) {

			mBtAdapter = mBluetoothAdapter;
			BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);

			btDevice = device;
			btDeviceCmp = device;

			// If the adapter is off, this turns it on and waits for up to 10 s for the
			// state-change receiver to report the result through sOpenBluetoothSuccess.
			if (!mBtAdapter.isEnabled()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
				HandlerThread thread = new HandlerThread(
						"BluetoothOPThread");
				thread.start();
				Handler temphandel = new Handler(thread.getLooper());
				try {
					// Gives the new handler thread's looper a moment before the receiver is
					// registered on it.
					java.lang.Thread.sleep(200);
				} catch (InterruptedException e1) {

					e1.printStackTrace();
				}

				try {
					mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
							BluetoothAdapter.ACTION_STATE_CHANGED), null, temphandel);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-4-");
					thread.quit();
					mSendingLock.unlock();
					return -2;

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
					thread.quit();
					mSendingLock.unlock();
					return -2;
				}

				// When enable() refuses, no state broadcast will follow, so the receiver is
				// removed and the temporary thread is stopped here instead of waiting.
				if (!mBtAdapter.enable()) {
					BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						mContext.unregisterReceiver(sBluezStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--33--");
					}
					thread.quit();
					mSendingLock.unlock();
					return -2;
				}
				// The condition is closed straight after the wait so that the next open blocks
				// again instead of passing on a stale signal.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--34--");
				}
				thread.quit();
				if (!sOpenBluetoothSuccess) {
					mSendingLock.unlock();
					return -2;
				}
			}

			// Discovery slows or disturbs bonding and connecting, so it is cancelled before
			// pairing starts.
			if (mBtAdapter.isDiscovering()) {
				BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
				mBtAdapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"mobyaudiodriverbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// The highest priority lets the pairing-request receiver see the broadcast before
			// other receivers, so the pin can be supplied.
			intentFilter.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothPairingRequest,
						intentFilter, null, broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-4-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}

			userCloseDevice = false;
			BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
					+ ConnectStateReceiverRegistered);
			// The disconnect receiver is registered only once across opens. The unregister first
			// clears any stale registration, and an IllegalArgumentException there only means none
			// existed.
			if (!ConnectStateReceiverRegistered) {
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--35--");
				}
				broadcastThreadConnect = new HandlerThread(
						"mobybluetoothmangerbroadcastthreadconnect");
				broadcastThreadConnect.start();
				broadcastHandlerConnect = new Handler(
						broadcastThreadConnect.getLooper());
				intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				intentFilter.setPriority(Integer.MAX_VALUE);
				try {
					mContext.registerReceiver(bluetoothConnectStateRequest,
							intentFilter, null, broadcastHandlerConnect);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-4-");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e(
								"BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e(
								"BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}
				ConnectStateReceiverRegistered = true;
			}

			mSetupConnectionSuccess = false;
			mSetupConnectionThread = new SetupConnectionThread(device);
			BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
			mBtAdapter.cancelDiscovery();
			BluetoothLog.w("BluetoothCommManager", "phone model="
					+ Build.MODEL);
			// needPair == 0 skips bonding entirely and connects straight away.
			if (needPair == 0) {
				BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					// createBond returning false is not fatal; the connection attempt still goes
					// ahead unbonded.
					boolean returnValue = ClsUtils.createBond(device.getClass(), device);

					if (!returnValue) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);

					} else {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 s for the bond receiver to open the condition. block_ret
						// is false only when the full 40 s passed with no signal.
						boolean block_ret = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);

							mSetupConnectionThread.start();
							setDeviceState(1);
						} else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing
									+ ",block ret=" + block_ret
									+ ",creabBondCount=" + creabBondCount);
							// With no pairing activity seen and a full timeout, the device is
							// assumed not to need pairing. needPair_adjust = 0 records this for
							// the connection thread.
							if (pairing == false && block_ret == false) {
								// no pairing activity was seen: connect without pairing
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							} else if (pairing || creabBondCount < 6) {
								broadcastThread.quit();
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e(
											"BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--37--");
								}

								if (broadcastThreadConnect != null){
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager",
											"broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e1) {
									BluetoothLog.w("BluetoothCommManager",
											"Receiver not registered--133--");
								} catch (Exception e1) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--38--");
								}
								setDeviceState(0);
								if (mSetupConnectionThread != null) {

									mSetupConnectionThread.cancel();

									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e1) {
										BluetoothLog.w("BluetoothCommManager",
												"Exception-1-thread_temp.interrupt Exception:"
														+ e1);
									}
									mSetupConnectionThread = null;

								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							} else {
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);

								mSetupConnectionThread.start();
								setDeviceState(1);

							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					// Here the setup thread was created just above, so it is non-null and the
					// fallback connect path is the one taken.
					if (mSetupConnectionThread == null) {
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e2) {
							BluetoothLog.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
						}
						if (broadcastThreadConnect != null){
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else{
							BluetoothLog.w("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e1) {
							BluetoothLog.w("BluetoothCommManager",
									"Receiver not registered--133--");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--38--");
						}
						setDeviceState(0);
						if (mSetupConnectionThread != null) {

							mSetupConnectionThread.cancel();

							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e3) {
								BluetoothLog.w("BluetoothCommManager",
										"Exception-1-thread_temp.interrupt Exception:"
												+ e3);
							}
							mSetupConnectionThread = null;

						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e3) {
							e3.printStackTrace();
						}

						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					} else {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				}
			} else {
				// The device was already bonded, so it connects directly. bondedLastTime records
				// this for later handling.
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}

			long openbegintime1 = System.currentTimeMillis();

			// Waits up to mOpeningBreakTimeout seconds (60 gives 60000 ms) for the setup thread to
			// report. The measured elapsed time later separates a timeout from an early failure.
			mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);

			mSetupConnectionCondition.close();
			long openendtime1 = System.currentTimeMillis();
			long opensubtimeopen = openendtime1 - openbegintime1;
			TestMode_notDelay = false;
			// The pairing receiver is needed only while opening, so it is removed whether the open
			// succeeded or failed; the disconnect receiver stays registered on success.
			broadcastThread.quit();
			try {
				mContext.unregisterReceiver(bluetoothPairingRequest);
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--39--");
			}

			if (mSetupConnectionSuccess) {
				// A break requested during the wait wins over a connection that succeeded, and the
				// new link is released.
				if (isBreakOpenProcess) {
					BluetoothLog.e("BluetoothCommManager",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
					closeResourceInner();
					mSendingLock.unlock();
					return -2;
				}
				mResult = 0;
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads are started before mOpenState is set, and the 100
				// ms sleep lets them get running before sends are allowed.
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mOpenState = true;
				mSendingState = false;

				mCanSendFlag = true;
				setDeviceState(2);
				mSetupConnectionThread = null;

				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				mSendingLock.unlock();
				return mResult;
			} else {
				BluetoothLog.e("BluetoothCommManager",
						"mSetupConnectionSuccess=" + mSetupConnectionSuccess);

				if (broadcastThreadConnect != null){
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				}else{
					BluetoothLog.w("BluetoothCommManager",
							"broadcastThreadConnect=null");
				}
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--40--");
				}

				// Marks that failure was already returned to the caller, so later events from the
				// setup thread can tell the open is over.
				openFailedReturned = true;
				setDeviceState(0);

				if (mSetupConnectionThread != null) {
					// cancel() may block, so it runs on a helper thread and is waited on for at
					// most 10 s before the thread is interrupted anyway.
					new Thread() {// avoid main thread block by method
						// cancel()
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						}
					}.start();
					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();
					try {
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						thread_temp.interrupt();
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
					}
					mSetupConnectionThread = null;
				}

				try {

					Thread.sleep(100);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
				mSendingLock.unlock();
				// 59000 ms is just under the 60 s open timeout, so -3 means the wait ran to its
				// full length rather than failing early.
				if (opensubtimeopen > 59000) {
					return -3;
				} else {
					return -2;
				}
			}
		} else {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
					+ mac);

			mSendingLock.unlock();
			return -1;
		}
	}

}
