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
	private static final byte STX = 0x02;
	private static Context mContext = null;
	private static boolean TestMode_notDelay=false;
	private static int mOpeningBreakTimeout = 60;
	private BluetoothAdapter mBtAdapter;
	private Lock mSendingLock = null;
	private Lock msocketLock=null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private boolean ConnectStateReceiverRegistered = false;
	private boolean readBlockFlag=false;

	private boolean openFailedReturned=false;
	private boolean bondedLastTime=false;
	private boolean lrcError=false;
	private boolean isSearchComplete=false;
	private boolean lastStateIsConnected=false;
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread =null;
	private CtrlThread mCtrlThread = null;
	private BluetoothManager.UnpackDataThread mUnpackDataThread=null;

	private ConditionVariable mSetupThreadCancelCondition=null;
	private int repeatCount=0;
	private String identifiers=null;
	private boolean reconnected =false;
	private int reconnectSendRepeatCount=0;
	private boolean userCloseDevice=false;
	private boolean closeDevice=false;
	private int commMode=-1;
	private boolean isreconnectOpen=false;
	private BluetoothDevice btDevice=null;
	private BluetoothDevice btDeviceCmp = null;
	private int creabBondCount=0;
	private int bondState=0;
	private boolean isOpenWithPara=false;

	private Timer mScanTimeoutTimer = null;

	/**
	 * Opens a link to the device whose Bluetooth address is given. It returns 0 on success or if
	 * already open, -1 for an address that fails checkBluetoothAddress, -2 for any setup failure,
	 * and -3 when setup failed after more than 59 s of waiting. The method is synchronized and
	 * also holds mSendingLock for its whole run, so every return path must unlock it first.
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		
		// Taken before the mOpenState check so that an open cannot overlap a send. An early return
		// here leaves all per-connection state as it was.
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE" );
		isSearchComplete =true;
		super.stopSearchDevices();
		this.identifiers = identifiers;
		reconnected = false;
		repeatCount=0;
		reconnectSendRepeatCount=0;
		commMode =0;
		mDeviceState_temp = -1;
		isreconnectOpen=false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount =0;
		isBreakOpenProcess = false;
		readBlockFlag=false;
		pairing = false;
		msocketLock=new ReentrantLock();
		closeDevice =false;
		openFailedReturned =false;
		lrcError=false;
		lastStateIsConnected=false;
		bondState=0;
		needPair_adjust=-1;
		isOpenWithPara=false;
		
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		// Resets the frame parser under the same lock the unpack side uses, so no half-read frame
		// from an earlier link is carried into this one.
		synchronized (unpackObjectLock_data) {
			curUnpackState=FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}
		// The address is validated only after the state reset above. An invalid address still
		// clears the parser and the flags before returning -1.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		final BluetoothDevice device = mBtAdapter
							.getRemoteDevice(identifiers);
		btDevice = device;
		btDeviceCmp = device;
		
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			final HandlerThread thread = new HandlerThread("BluetoothOPThread");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			// Create an intent filter for Bluetooth ON/OFF
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				// register for broadcasts on BluetoothAdapter state change
				mContext.registerReceiver(sBluezStateReceiver,filter,null,handler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
				thread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
				thread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
				}
				thread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// Waits at most 10 s for the adapter to turn on. The result is read from
			// sOpenBluetoothSuccess rather than from the block return value.
			sOpenBluetoothCondition.block(10 * 1000);
			// Closing resets the condition so that a later open blocks again instead of passing
			// straight through.
			sOpenBluetoothCondition.close();
			
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
			}
			thread.quit();
			
			if(!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		
		//In case of the ListDevices is runing.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");//bluetoothPairingRequest
		// Maximum priority lets this receiver see pairing requests before other receivers at lower
		// priority.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch (IllegalStateException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		
		userCloseDevice =false;
		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// Unregistering first guards against a second registration of the same receiver.
		// IllegalArgumentException here only means it was not registered.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered =false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
			}
			
			// If this second registration fails, the pairing receiver and both handler threads set
			// up above are released before -2 is returned.
			broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter1.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filter1, null, broadcastHandlerConnect);
			}
			catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered =true;
		}
		mSetupConnectionSuccess = false;
		mSetupConnectionThread =new SetupConnectionThread(device);
		
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		
		// When needPair is 0, bonding is skipped and the connect thread starts at once.
		if(needPair==0){
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
			setDeviceState(1);
		}else{
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			
			try {
				// A false result from createBond does not abort the open. The connection is
				// attempted without a bond.
				boolean isCreatBonded = ClsUtils.createBond(device.getClass(), device);
				if (!isCreatBonded) {
					BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
					setDeviceState(1);
				}
				else {
					BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
					// Waits up to 40 s for the bond outcome. isWait is true only if the condition
					// was opened before the timeout.
					boolean isWait = mSetupBondCondition.block(40 * 1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
						setDeviceState(1);
					} 
					else {
						BluetoothLog.d("BluetoothCommManager", "pairing="+pairing + ",block ret=" + isWait+",creabBondCount=" + creabBondCount);
						// Not bonded yet. If pairing is still in progress, or the wait ended early
						// with fewer than 6 bond attempts, the open is treated as a pairing
						// failure. All receivers and threads are released, the state goes back to
						// 0, and -2 is returned.
						if (pairing || isWait) {
							if(pairing || creabBondCount < 6){
								broadcastThread.quit();
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e1) {
									BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e1) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
								}
								
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered =false;
								} catch (IllegalArgumentException e1) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e1) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
								}
								setDeviceState(0);
								
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp=mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e) {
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
								// Otherwise the bond attempt is given up: needPair_adjust is set
								// to 0 and the connection is tried without pairing.
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
								setDeviceState(1);
							}
						} else {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
							setDeviceState(1);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
				// The failure teardown inside the pending-bond branch clears
				// mSetupConnectionThread. If the exception came after that, it is null here and
				// the open returns -2. If not, the exception is ignored and the connect proceeds.
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager","mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
					}
					
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
					}
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered =false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
					}
					setDeviceState(0);
					
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp=mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
						}
						mSetupConnectionThread = null;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
				setDeviceState(1);
			}
		} else {
			// Any bond state other than BOND_NONE counts as already paired, so the connection is
			// made directly.
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);mSetupConnectionThread.start();
			setDeviceState(1);
		}
		
		}
		long start_time=System.currentTimeMillis();
		// Waits for the connect thread for up to mOpeningBreakTimeout seconds (60 by default). The
		// measured wait decides between -2 and -3 below.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();
		long opening_period=System.currentTimeMillis()-start_time;
		TestMode_notDelay=false;
		// The pairing receiver is needed only during setup, so it is released on both the success
		// and failure paths. The ACL disconnect receiver stays registered on success.
		broadcastThread.quit();
		
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
		}
		if (mSetupConnectionSuccess) {
			// A break request raised while connecting wins over a successful connect. Resources
			// are released and -2 is returned.
			if (isBreakOpenProcess == true) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// Both worker threads start before mOpenState is set, so nothing can send until the
			// link can be serviced.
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
			mCanSendFlag=true;
			mSetupConnectionThread =null;
			setDeviceState(2);
			
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		else {
			int ret=-2;
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+ mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered =false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
			}
			openFailedReturned=true;
			setDeviceState(0);
			// cancel() runs on a helper thread, and the wait for it is bounded to 10 s, so a
			// cancel that blocks cannot hold this method and mSendingLock indefinitely.
			if (mSetupConnectionThread != null) {
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10 * 1000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp=mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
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
			// A failure that took more than 59 s is reported as a timeout (-3) instead of the
			// general -2.
			if(opening_period>59000){
				return -3;
			}
			return ret;
		}
	}
	
	/**
	 * Receive parser states, in the order the fields of one frame arrive: STX, type, 16-bit frame
	 * number and 16-bit length as high then low byte, data, LRC, ETX.
	 */
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX;
	}
	// unpack recv data
	private FrameState curUnpackState = FrameState.STX;

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data=new Object();
	
	private boolean isBreakOpenProcess=false;
	private boolean pairing=false;
	private boolean mCanSendFlag=false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

}
