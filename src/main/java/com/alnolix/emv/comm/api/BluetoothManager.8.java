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

/**
 * This Class utilizes Bluetooth to communicate.
 */
public class BluetoothManager extends CommunicationManagerBase {


	private static final byte STX = 0x02;

	private BluetoothAdapter mBtAdapter;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	/**
	 * The callback will be used during the comm inner.
	 */
	private CommunicationCallBack mCallback = null;

	/**
	 * The context of application.
	 */
	private static Context mContext;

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

	/** needPair=-1 default
	 *  needPair=0 don't need pair
	 */
	private short needPair = -1;
	private short needPair_adjust = -1;


	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;

	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0;
	private String pinCode = "0000";
	private boolean needSetpin = false;
	/**
	 * The MAC address of Bluetooth device
	 */
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private boolean closeDevice = false;

	private int commMode = -1;
	private static int mOpeningBreakTimeout = 60;
	private boolean isreconnectOpen = false;

	private BluetoothDevice btDevice = null;
	private BluetoothDevice btDeviceCmp = null;

	private int creabBondCount = 0;

	private int bondState = 0;

	private boolean isOpenWithPara = false;

	private Timer mScanTimeoutTimer = null;


	/* 
	 * Unpack state
	 */
	private enum FrameState {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX}
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;

	private Object unpackObjectLock_data = new Object();


	/**
	 * True means user have canceled the process of open device,
	 * false means not.
	 */
	private boolean isBreakOpenProcess = false;


	private boolean pairing=false;


	private static boolean TestMode_notDelay=false;

	private boolean mCanSendFlag = false;

	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Opens the bluetooth device with the given MAC address, pairing with the pin code if needed.
	 *
	 * @return 0 on success, -1 if the address is not legal, -2 on failure,
	 *         -3 if the connection setup took longer than 59 seconds
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode,CommunicationCallBack callback) {


		// Every exit path below must unlock this lock before returning; a missed unlock leaves
		// later open and send calls blocked.
		mSendingLock.lock();
		// An already-open manager returns 0 at once, so none of the state below is reset and no
		// pin code or callback is replaced.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");

		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");


		// Marking the search complete before stopping it keeps a running device search from
		// competing with the connection attempt.
		isSearchComplete = true;
		super.stopSearchDevices();
		needSetpin = true;

		this.pinCode = pinCode;
		this.identifiers = identifiers;
		this.mCallback = callback;
		reconnected = false;
		repeatCount=0;
		reconnectSendRepeatCount = 0;
		commMode = 1;
		mDeviceState_temp=-1;
		isreconnectOpen = false;
		
		// A fresh condition per open call, so a signal left over from an earlier bond attempt
		// cannot release the wait further down.
		mSetupBondCondition= new ConditionVariable();
		creabBondCount = 0;
		
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing=false;
		
		msocketLock = new ReentrantLock();
		closeDevice = false;
		
		openFailedReturned = false;
		

		lrcError = false;
		lastStateIsConnected = false;
		
		bondState = 0;
		
		needPair_adjust = -1;
		
		isOpenWithPara = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// The unpack state is reset under the same lock the unpack thread uses, so a half-parsed
		// frame from an earlier session is never continued.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}
		

		// The address is checked only after the state reset, so a rejected address still leaves
		// the fields above changed.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		// getRemoteDevice needs a valid address, which is why the address check comes first.
		mBtAdapter = mBluetoothAdapter;
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = device;
		btDeviceCmp = device;
		/* Bluetooth is not open, need to enable */

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThread_OpenBluetooth = new HandlerThread("BluetoothOPThread");
			broadcastThread_OpenBluetooth.start();
			Handler broadcastHandler_OpenBluetooth = new Handler(broadcastThread_OpenBluetooth.getLooper());

			IntentFilter filter = null;

			try {

				// A short pause before the state receiver is registered and the adapter is
				// enabled.
				Thread.sleep(200);

			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}

			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				// The state receiver is registered before enable() is called, so the adapter state
				// change cannot arrive before anything is listening for it.
				mContext.registerReceiver(sBluezStateReceiver, filter, null, broadcastHandler_OpenBluetooth);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}

			boolean bret = mBtAdapter.enable();

			if (!bret) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ex1) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception ex1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
				}
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}

			// Waits at most 10 seconds for the adapter to come up; the outcome is read from
			// sOpenBluetoothSuccess, not from the block result.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException ex1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception ex1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
			}
			broadcastThread_OpenBluetooth.quit();
			
			// When the adapter did not report success within the wait, the open fails with -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
			
		}
		/* Cancel the discovering */

		if (mBtAdapter.isDiscovering()) {
			// Discovery is cancelled because an ongoing scan competes with the connection setup.
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}



		broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority, so this receiver sees pairing requests before other receivers do.
		filter.setPriority(Integer.MAX_VALUE);
		try {

			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// Runs only when the receiver is not recorded as registered; the unregister first clears
		// any registration the flag lost track of, and its failure is expected and only logged.
		if (ConnectStateReceiverRegistered != true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
			}


			broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
				// If the connect-state receiver cannot be registered, the pairing receiver and
				// both handler threads are released before failing.
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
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
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		/* if the bluetooth card reader is not bonded yet, create the bond first */

		if(needPair == 0){ 
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		else
		{
			// Only a device with no bond starts a bond; a device that is bonding or bonded
			// connects directly.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				// Unbonded, so create bond

				bondedLastTime = false;

				try{

					// When createBond reports failure, the connection is still attempted without
					// bonding.
					if (!ClsUtils.createBond(device.getClass(), device)) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");

						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 seconds for the bond outcome; the bond state is checked
						// again afterwards instead of relying only on the wait result.
						boolean blockResult = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition=null;
						if(device.getBondState() == BluetoothDevice.BOND_BONDED)
						{
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
						else
						{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+blockResult+",creabBondCount="+creabBondCount);
							// Failing for good when pairing is still under way, or when the wait
							// was signalled and fewer than 6 bond attempts were counted. Any other
							// case continues unbonded with needPair_adjust set to 0.
							if(pairing || (blockResult && creabBondCount<6))
							{
								broadcastThread.quit();
								
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
								}
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}

								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
								}
								// Releases the receivers and the setup thread so a later open
								// starts with nothing left over.
								setDeviceState(0);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									Thread thread_temp=(Thread)mSetupConnectionThread;
									try{
										thread_temp.interrupt();
									}
									catch(Exception ex2)
									{
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
									}
									mSetupConnectionThread = null;
								}


								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}
							else
							{
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					// The setup thread is created before the try, so this branch is taken only if
					// it was cleared elsewhere in the meantime; otherwise the connection is still
					// attempted after the exception.
					if(null==mSetupConnectionThread)
					{
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");

						broadcastThread.quit();

						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
						}
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
						}
						setDeviceState(0);

						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							Thread thread_temp=(Thread)mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							}
							catch(Exception ex2)
							{
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
							}
							mSetupConnectionThread = null;
						}


						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} else {
				/* connect directly , bonded last time*/
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		}	


		long startSetupConnectTime = System.currentTimeMillis();
		// Waits at most mOpeningBreakTimeout seconds (60 by default, so 60000 ms) for the setup
		// thread to report the result.
		mSetupConnectionCondition.block(mOpeningBreakTimeout* 1000);
		mSetupConnectionCondition.close();
		
				

		// Elapsed time decides between -3 and -2 on failure. For example, a wait that used the
		// full 60000 ms is more than 59000 and returns -3.
		long setupConnectTimeUsed = System.currentTimeMillis() - startSetupConnectTime;
		
		TestMode_notDelay = false;
		/* unregister broadcast listener*/
		
		broadcastThread.quit();
		
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
		}


		if (mSetupConnectionSuccess) {
			// A user break during a successful setup still ends in failure, and everything already
			// opened is released.
			if (isBreakOpenProcess == true) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");

			// The control thread and the unpack thread start before the open state is set. The 100
			// ms pause gives them time to start running before sends are allowed.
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

			// Sending is allowed only from here on, once both worker threads are running.
			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			setDeviceState(2);     

			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();

			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);


			/* unregister broadcast listener*/
			
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
			}

			// Records that open returned a failure, so later callbacks from the setup thread can
			// tell that the attempt was abandoned.
			openFailedReturned = true;

			setDeviceState(0);

			if (mSetupConnectionThread != null) {

				// cancel() runs on its own thread, so the wait of at most 10 seconds below bounds
				// how long a stuck cancel can hold up this method.
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();

				Thread thread_temp=(Thread)mSetupConnectionThread;
				try{
					thread_temp.interrupt();
				}
				catch(Exception ex2)
				{
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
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
			// Failures that used more than 59 seconds are reported as a timeout (-3); all others
			// are reported as -2.
			if (setupConnectTimeUsed > 59000L) {
				return -3;
			}
			return -2;
		}

	}


}
