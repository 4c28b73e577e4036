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
	public final static int 	MODE_MASTERSLAVE = 0;
	public final static int 	MODE_DUPLEX		 = 1;

	private static final byte STX = 2;
	private static Context mContext;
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
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0;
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
	private ArrayList<Byte> rawDataList = new ArrayList<>();
	private ArrayList<Byte> dataList = new ArrayList<>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private BluetoothAdapter mBluetoothAdapter = null;

	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {
		// mSendingLock is held for the whole open, and every return path below unlocks it first.
		// Any new early return must also unlock it, or sending stays blocked for good.
		mSendingLock.lock();
		// Opening an already open device is a no-op that reports success.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager","openDevice(identifiers,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		if(mode == CommunicationMode.MODE_DUPLEX){
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}else if(mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");

		}else{
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			// Any mode other than duplex or master/slave is rejected with -3 before any state is
			// reset.
			return -3;
		}

		// Marks the search as finished before stopping it, so search handling does not treat the
		// stop as an unfinished scan.
		isSearchComplete = true;
		super.stopSearchDevices();
		
		HandlerThread broadcastThreadOnce = null;
		Handler broadcastHandlerOnce = null;
		
		// Per-connection state is reset here, before address validation. A rejected address
		// therefore still clears the flags of the previous attempt.
		this.identifiers = identifiers;
		this.mCallback = cb;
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
		needPair_adjust = -1;
		isOpenWithPara = false;
		
		if(mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		// The unpack state is reset under the same lock the unpack thread uses, so the parser
		// never sees a half-reset frame. Every new connection starts waiting for STX with an empty
		// buffer and an LRC of 0.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}

		// An address that the platform does not accept as a Bluetooth MAC fails with -1 before any
		// receiver or thread is created.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		/*	获取蓝牙适配器	*/
		mBtAdapter = mBluetoothAdapter;
		// Get the BLuetoothDevice object
		BluetoothDevice device = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = device;
		btDeviceCmp = device;
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver runs on its own short-lived thread, so the adapter-on broadcast
			// can be delivered while this thread blocks on sOpenBluetoothCondition.
			broadcastThreadOnce = new HandlerThread("BluetoothOPThread");
			broadcastThreadOnce.start();
			broadcastHandlerOnce = new Handler(broadcastThreadOnce.getLooper());
			try {
				Thread.sleep(200) ;
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// The state receiver must be registered before enable() is called, or the state
				// change could arrive before anyone is listening for it.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, broadcastHandlerOnce);
			}catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-5-");
				broadcastThreadOnce.quit();
				mSendingLock.unlock();
				return -2;
			}catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--15--");
				broadcastThreadOnce.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try
				{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch (IllegalArgumentException e2) {
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				}catch(Exception e2){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--41--");
				}
				broadcastThreadOnce.quit();
				mSendingLock.unlock();
				return -2;
			}
			// Waits at most 10 seconds for the adapter to switch on. The outcome is read from
			// sOpenBluetoothSuccess, not from the block result.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try
			{
				mContext.unregisterReceiver(sBluezStateReceiver);
			}catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
			}catch(Exception e2){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--42--");
			}
			broadcastThreadOnce.quit();
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// A running discovery is cancelled before connecting.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread= new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler= new Handler(broadcastThread.getLooper()); 
		
		//有handler参数形式
		IntentFilter filter = new IntentFilter();
		// Register for broadcasts if pairing request or bond state change
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		
		// Maximum priority so the pairing request reaches this receiver before lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
			BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is registered");
		}catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-5-");
			broadcastThread.quit();
			try
			{
				mContext.unregisterReceiver(bluetoothPairingRequest);
				BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered when differing handler happens");
			}catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");
			}catch(Exception e2){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--43--");
			}
			mSendingLock.unlock();
			return -2;
		}catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver stays registered across opens and is added only once. The
		// unregister here first clears any leftover registration; a "not registered" error is
		// expected and ignored.
		if(!ConnectStateReceiverRegistered){
			
			try
			{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			}catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--43--");
			}
			
			broadcastThreadConnect= new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect= new Handler(broadcastThreadConnect.getLooper()); 
			
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			
			filter1.setPriority(Integer.MAX_VALUE);
			try
			{
				mContext.registerReceiver(bluetoothConnectStateRequest,filter1,null,broadcastHandlerConnect);
			}catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-5-");
				// On failure this quits broadcastThread and drops the pairing receiver registered
				// just above, so nothing is left half set up.
				broadcastThread.quit();
				try
				{
					mContext.unregisterReceiver(bluetoothPairingRequest);
					BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered when illegalStateException happens in registering connect receiver");
				}catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e2){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try
				{
					mContext.unregisterReceiver(bluetoothPairingRequest);
					BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered when registering connect receiver fails");
				}catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e2){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered = true;
		}
		// Cleared before the setup thread starts; only a successful setup sets it again, and it is
		// read after the wait below.
		mSetupConnectionSuccess = false;
		// Connect the sockets in their own thread
		mSetupConnectionThread = new SetupConnectionThread(device);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// needPair of 0 skips bonding entirely and connects straight away. Any other value,
		// including the initial -1, goes through the bond check.
		if(needPair != 0x00)
		{
			//not bonded: create Bond
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean bondCreated = ClsUtils.createBond(device.getClass(), device);
					if(!bondCreated){
						BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
						// Setup threads are daemons, so a connect attempt that hangs does not keep
						// the process alive.
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						// State 1 is set when the setup thread is started; state 2 is set only
						// after the open succeeds.
						setDeviceState(1);
					}
					else{
						BluetoothLog.w("BluetoothCommManager","opendevice()--wait pair");
						// Waits up to 40 seconds for the bond to complete. The condition is then
						// closed and dropped, so a later signal on it has no effect on this call.
						boolean bBlockPair = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}else{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+bBlockPair+",creabBondCount="+creabBondCount);
							// A failed bond aborts the open only when pairing was seen in
							// progress, or when the wait was woken (not timed out) with fewer than
							// 6 createBond attempts. Otherwise needPair_adjust is set to 0 and the
							// connection is tried without a bond.
							if(pairing||(bBlockPair&&creabBondCount<6)){
								broadcastThread.quit();
								try
								{
									mContext.unregisterReceiver(bluetoothPairingRequest);
									BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered when pairing fails");
								}catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
								}
	
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								
								try
								{
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								}catch (IllegalArgumentException e2) {
									BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
								}
								
								setDeviceState(BluetoothAdapter.STATE_DISCONNECTED);
								
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try
									{
										thread_temp.interrupt();
									}catch (Exception e)
									{
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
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
							}else{
								needPair_adjust=0x00;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
					// mSetupConnectionThread can be null only if it was cleared elsewhere while
					// this call waited. In that case all receivers and threads are torn down and
					// -2 is returned.
					if(mSetupConnectionThread==null)
					{
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try
						{
							mContext.unregisterReceiver(bluetoothPairingRequest);
							BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered when active pairing fails");
						}catch (IllegalArgumentException e2) {
							BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}catch(Exception e2){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
						}
						
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						
						try
						{
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						}catch (IllegalArgumentException e2) {
							BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
						}catch(Exception e2){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
						}
						
						setDeviceState(BluetoothAdapter.STATE_DISCONNECTED);
						
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try
							{
								thread_temp.interrupt();
							}catch (Exception e2) 
							{
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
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
					}
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			}else{		//bonded
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager","bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		}
		else	//noPair
		{
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		final long startTime = System.currentTimeMillis();
		// Blocks for at most mOpeningBreakTimeout seconds; with the default of 60 that is 60 *
		// 1000 = 60000 ms. The wait ends early once the condition is opened.
		mSetupConnectionCondition.block(mOpeningBreakTimeout*1000);
		mSetupConnectionCondition.close();
		long periode = System.currentTimeMillis() - startTime;
		
		TestMode_notDelay = false;
		
		// Pairing broadcasts are only of interest while opening, so that receiver and its thread
		// are removed on both success and failure.
		broadcastThread.quit();
		try
		{
			mContext.unregisterReceiver(bluetoothPairingRequest);
			BluetoothLog.w("BluetoothCommManager","bluetoothPairingRequest is unregistered in the main branch");
		}catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--47--");
		}
		
		if (mSetupConnectionSuccess) {
			// A setup that succeeded is still discarded if the open was broken off meanwhile.
			// Resources are closed and -2 is returned.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// Both worker threads are started before mOpenState is set, so the link is already
			// serviced when callers are allowed to send.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			try {
				// Gives the new threads a short head start before the device is marked open and
				// sending is enabled.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			setDeviceState(2);
			// After success the setup thread is no longer tracked. Its handling is done by the
			// threads started above.
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+mSetupConnectionSuccess);
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		try
		{
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered = false;
		}catch (IllegalArgumentException e2) {
			BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--48--");
		}
		// Flags that this call already returned a failure, so later setup outcomes are not
		// reported as a fresh result.
		openFailedReturned = true;
		setDeviceState(BluetoothAdapter.STATE_DISCONNECTED);
		if (mSetupConnectionThread != null) {
			
			// cancel() is run on a separate thread so that a cancel that blocks cannot hold up the
			// failure path. The wait below gives it at most 10 seconds.
			new Thread()
			{
				@Override
				public void run()
				{
					mSetupConnectionThread.cancel();
					mSetupThreadCancelCondition.open();
				}
			}.start();
			mSetupThreadCancelCondition.block(10000);
			mSetupThreadCancelCondition.close();

			SetupConnectionThread thread_temp = mSetupConnectionThread;
				try
			{
				// The setup thread is interrupted even if the cancel wait timed out, then
				// released.
				thread_temp.interrupt();
			}catch (Exception e2) 
			{
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
			}
			mSetupConnectionThread = null;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
		mSendingLock.unlock();
		// Reports -3 rather than -2 when the wait for setup lasted more than 59000 ms, so with the
		// default mOpeningBreakTimeout of 60 a full-timeout failure is told apart from an early
		// failure.
		if (periode > 59000) {
			return -3;
		}

		return -2;
	}

	private ConditionVariable sOpenBluetoothCondition = null;	// Condition Variable which is set when opening bluetooth is complete.
}
