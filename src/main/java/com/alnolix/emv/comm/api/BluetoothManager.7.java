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

public class BluetoothManager extends CommunicationManagerBase{

	private BluetoothAdapter	mBtAdapter;
	private Lock				mSendingLock			= null;
	private Lock				msocketLock				= null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable	mSetupConnectionCondition = null;
	private ConditionVariable			mSetupBondCondition		= null;
	private CommunicationCallBack	mCallback				= null;
	private HandlerThread broadcastThread = null;
	private Handler  broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler  broadcastHandlerConnect = null;
	private boolean 									ConnectStateReceiverRegistered		= false;
	private boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	private short						needPair				= -1;
	private short						needPair_adjust			= -1;
	private SetupConnectionThread			mSetupConnectionThread	= null;
	private CtrlThread						mCtrlThread				= null;
	private UnpackDataThread				mUnpackDataThread		= null;
	private ConditionVariable	mSetupThreadCancelCondition				= null;
	private int									repeatCount				= 0;
	private String								identifiers				= null;
	private boolean								reconnected				= false;
	private int									reconnectSendRepeatCount = 0;
	private boolean								userCloseDevice			= false;
	private boolean								closeDevice				= false;
	private int									commMode				= -1;
	private boolean								isreconnectOpen			= false;
	private BluetoothDevice							btDevice				= null;
	private BluetoothDevice              btDeviceCmp = null;
	private int									creabBondCount			= 0;
	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private  Timer 				mScanTimeoutTimer		= null;
	
	//communication process related
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	

	private static final byte STX = 0x02;
	private static Context mContext = null;
	private static boolean                 TestMode_notDelay        = false;
	/** Timeout period (seconds) for connecting device */
	private static int                 mOpeningBreakTimeout     = 60;

	
	
	
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO,FRAMEDATA,FRAMELRC,FRAMEETX
	}
	
	@Override
	public synchronized int openDevice(String mac, CommunicationCallBack cb) {
		
		// mSendingLock is held for the whole open sequence, so every return path below must unlock
		// it first; a missed unlock would block later sends and opens.
		mSendingLock.lock();
		// A second open while already connected is a no-op and reports success.
		if (mOpenState) {
			mSendingLock.unlock();
			
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac="+mac);
			BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		
		// Any running device search is stopped before connecting, since discovery and connection
		// setup share the adapter.
		isSearchComplete = true;
		super.stopSearchDevices(); 
		
		this.identifiers = mac;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		commMode = 1;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
	
			

			// A fresh bond condition is created on each open because the previous one is nulled
			// after its wait.
			mSetupBondCondition = new  ConditionVariable();
			creabBondCount = 0;
		
		isBreakOpenProcess = false;
		
		readBlockFlag = false;
		pairing = false;
		
		// A new socket lock on each open keeps a lock held by a previous session from blocking
		// this one.
		msocketLock =new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected=false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;
		
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer=null;
		}
	
		

		// The unpack state is reset under the same lock the unpack thread uses, so it never sees a
		// half-reset frame. Parsing restarts at STX with empty buffers and LRC 0.
		synchronized (unpackObjectLock_data)
		{
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}
		
		
		// Rejects malformed MAC strings before getRemoteDevice is called, which would throw on
		// them.
		if(BluetoothAdapter.checkBluetoothAddress(identifiers) == false)
		{
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			
			mSendingLock.unlock();
			
			return -1;
		}
		
		// The adapter is taken from mBluetoothAdapter; it must be set before openDevice is called.
		mBtAdapter = mBluetoothAdapter;
     	BluetoothDevice mdv=null;

    	mdv = mBtAdapter.getRemoteDevice(identifiers);
   
    	btDevice =  mdv ;
    	btDeviceCmp = mdv; 


		
		
    	if (!mBtAdapter.isEnabled())
		{
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
		          

			// The state-change receiver runs on this temporary thread so its callback does not
			// need the thread blocked in openDevice.
			HandlerThread thread = new HandlerThread("BluetoothOPThread");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			
			
			try {
				// Short pause after starting the looper thread before the receiver is registered
				// on it.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
		      	mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null,handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
				thread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
				thread.quit();
				mSendingLock.unlock();
				return -2;
			} 	
		  	
			// enable() only starts the power-on; completion is signalled through
			// sBluezStateReceiver.
			if (!mBtAdapter.enable())
		    {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
				}
				thread.quit();
				mSendingLock.unlock();
		    	return -2;
		    }
			 
			// Waits at most 10 s for the state-change receiver to open this condition;
			// sOpenBluetoothSuccess, not the block result, decides whether Bluetooth came up.
			sOpenBluetoothCondition.block(10 * 1000);
			// Closing resets the condition so the next open waits again instead of passing
			// straight through.
			sOpenBluetoothCondition.close();
			
			// The receiver is removed on both paths; IllegalArgumentException means it was already
			// unregistered and is ignored.
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
			}
			
			thread.quit();
			
			if(sOpenBluetoothSuccess == false)
			{
				mSendingLock.unlock();
				return -2;
			}
		}
		
	
		// Discovery is cancelled because an ongoing scan slows or disturbs connection setup.
		if (mBtAdapter.isDiscovering())
		{
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
        broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter= new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority so this receiver sees pairing requests before other apps' receivers.
		filter.setPriority(Integer.MAX_VALUE);
		
		try {
			// Pairing and bond events are delivered on broadcastThread, not on the caller's
			// thread, which stays blocked in the waits below.
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		
    	
    	userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only once across opens; the unregister first
		// removes any leftover registration and ignores the error when there is none.
		if(!ConnectStateReceiverRegistered)
		{
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {	
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}
			
			broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
	    	IntentFilter filterBt = new IntentFilter();
	    	filterBt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    	filterBt.setPriority(Integer.MAX_VALUE);
		
	    	try {
		    	mContext.registerReceiver(bluetoothConnectStateRequest, filterBt, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
				// On failure every resource registered so far is released in reverse order before
				// returning -2.
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
				
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} 

			ConnectStateReceiverRegistered = true;
		}


		
		mSetupConnectionSuccess = false;
		
        
		mSetupConnectionThread = new SetupConnectionThread(mdv);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		
		
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// needPair == 0 means pairing is not attempted on this phone and the socket is opened
		// directly.
		if(needPair == 0)
		{
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			
			// Setup threads are daemons so they never keep the process alive.
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			
			// Device states used here: 0 failed or closed, 1 connecting, 2 connected.
			setDeviceState(1);
		}
		else
		{
			if(mdv.getBondState()==BluetoothDevice.BOND_NONE) 
			{	
				bondedLastTime = false;
				
				try {
					// createBond returning false means bonding could not start; the connection is
					// still attempted, as some devices connect without a bond.
					if(!ClsUtils.createBond(mdv.getClass(), mdv))    
					{  
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						
						setDeviceState(1);
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						
						// Blocks up to 40 s (40*1000 ms) for the bond receiver to open this
						// condition; it is then nulled, so later bond events must not touch it.
						boolean ret = mSetupBondCondition.block(40*1000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						
						if(mdv.getBondState()==BluetoothDevice.BOND_BONDED)
						{
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							
							setDeviceState(1);
						}
						else
						{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
							
							// give up unless the bond wait timed out without pairing, or bonding was retried often enough
							if(pairing||(ret&&creabBondCount<6))
							{
								broadcastThread.quit();
								
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
								}
								
								if(broadcastThreadConnect!=null)
								{
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}
								else
								{
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
								}
								
								
								
								// The state is set to 0 before the setup thread is cancelled, so
								// listeners see the failure first.
								setDeviceState(0);
								if(mSetupConnectionThread != null){
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
					        		try{
					        			thread_temp.interrupt();
					        		}catch(Exception e)
					        		{
					        			BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
					        		}
					        		mSetupConnectionThread = null;
					        	}
								
								// Short pause to let the interrupted setup thread unwind before
								// returning.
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
								// Reaching here means bonding did not complete but is not treated
								// as fatal, so the connection is tried anyway and needPair_adjust
								// records that pairing was skipped.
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
				   
				    // The setup thread is created before this try block, so this branch only runs
				    // if it was cleared during the bond wait.
				    if(mSetupConnectionThread == null)
				    {
				    	BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
				    	broadcastThread.quit();
						
						
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e1) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
						}
				    	
				    	if(broadcastThreadConnect!=null)
						{
				    		broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e1) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
						}
				    	
				    	
						setDeviceState(0);
						if(mSetupConnectionThread != null){
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp=mSetupConnectionThread;
			        		try{
			        			thread_temp.interrupt();
			        		}catch(Exception e1){
			        			BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
			        		}
			        		mSetupConnectionThread=null;
			        	}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
						
						BluetoothLog.e("BluetoothCommManager",  "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
				    	return -2;
				    }
				    
				    mSetupConnectionThread.setDaemon(true);
				    mSetupConnectionThread.start();
					
					setDeviceState(1);
				  
		        }
		        
			}
			else
			{	
				// Already bonded or bonding, so the connection is opened without a new pairing
				// step.
				bondedLastTime = true;
				
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				
				setDeviceState(1);
			}
		}
		

		long beforeTime = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds (60 by default, so 60000 ms) for the setup
		// thread to report; the elapsed time measured around this wait decides between -3 and -2
		// below.
		mSetupConnectionCondition.block(mOpeningBreakTimeout*1000);
		mSetupConnectionCondition.close();
		long periodTime = System.currentTimeMillis()-beforeTime;
		// TestMode_notDelay applies to a single open only and is cleared here.
		TestMode_notDelay = false;
		
        // The pairing receiver is only needed during setup and is removed whether the connection
        // succeeded or not.
        broadcastThread.quit();
        
        try {
        		mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--23--");
		}
		
		
	
	    
    	if (mSetupConnectionSuccess)
    	{
    		// A user break during setup overrides a successful connection; resources are released
    		// and -2 is returned.
    		if(isBreakOpenProcess)
    		{	
    			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
    			
    			closeResourceInner();
				
				mSendingLock.unlock();
				
				return -2;
    		}
    	
    		
    		BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
		
			// The control and unpack threads start only after a successful connection; they rely
			// on the socket and the reset frame state.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
    	
    		BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
		
    		mUnpackDataThread = new UnpackDataThread();
    		mUnpackDataThread.start();
    	
    		
    		try {
				// Gives both threads time to start before the device is marked open and sending is
				// allowed.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
			// mOpenState is set only on this path, so a failed open leaves later calls free to
			// retry.
			mOpenState = true;
			mSendingState = false;
			
			mCanSendFlag = true;
			setDeviceState(2);
			
			// The setup thread's work is done; clearing the reference keeps later cleanup from
			// cancelling it.
			mSetupConnectionThread = null;
			
    		BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
    	else
    	{
    		BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+mSetupConnectionSuccess);
    	
        	
        	if(broadcastThreadConnect!=null)
			{
        		broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
        	
        	try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--24--");
			}
    	
    		// Marks that a failure was already returned to the caller, so the setup thread's later
    		// outcome is not reported a second time.
    		openFailedReturned = true;
    		setDeviceState(0);
    		
    		if(mSetupConnectionThread != null)
    		{
    			// cancel() runs on its own thread so a blocking cancel cannot hang openDevice; the
    			// wait below is capped at 10 s, after which the thread is interrupted regardless.
    			new Thread(){
    				@Override
    				public void run() {
    					mSetupConnectionThread.cancel();
    					mSetupThreadCancelCondition.open();
    				}
    			}.start();
        		
    			mSetupThreadCancelCondition.block(10 * 1000);
    			mSetupThreadCancelCondition.close();
    			
        		SetupConnectionThread thread_temp=mSetupConnectionThread;
        		try{
        			thread_temp.interrupt();
        		}catch(Exception e){
        			BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
        		}
        		mSetupConnectionThread=null;
        	}
        
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
    		
			mSendingLock.unlock();
		
   		// Any wait longer than 59 s is reported as a connect timeout (-3); shorter failures, such
   		// as an early signal without success, return -2.
   		if(periodTime > 59 * 1000)
			return -3;	//connect timeout
		else
			return -2;
    	} 
	}



}
