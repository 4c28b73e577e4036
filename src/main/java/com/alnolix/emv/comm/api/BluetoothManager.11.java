package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * BT device manager.
 * 
 * BT device management class, opening the device, close the device, send and receive data.
 */
public class BluetoothManager extends CommunicationManagerBase{
    /**
     * Start-of-frame byte that the unpacker waits for in FrameState.STX.
     */
    private static final byte STX = (byte)0x02;
	private BluetoothAdapter mBtAdapter;
	private Lock mSendingLock=null;
	private Lock msocketLock=null;
	private boolean mOpenState = false;
    private boolean mSendingState=false;
	private static Context mContext;
	
	private boolean bAbroadVersion = true; 
	
    private boolean mSetupConnectionSuccess=false;
    private ConditionVariable mSetupConnectionCondition=null;
    
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private boolean ConnectStateReceiverRegistered = false;
  
    private boolean readBlockFlag = false;    
    private boolean openFailedReturned = false;

    private boolean lrcError = false;
	private short needPair_adjust = -1;
    //reconnect Open thread
    private SetupConnectionThread mSetupConnectionThread = null;
    private CtrlThread mCtrlThread = null;
    private UnpackDataThread mUnpackDataThread = null; //receiving data thread
    private ConditionVariable mSetupThreadCancelCondition = null;
    /**
     * In seconds. It is multiplied by 1000 where it is used as a ConditionVariable timeout.
     */
    private static int mOpeningBreakTimeout = 60; //second
    //Record whether the system actively turn off Bluetooth or user active shutdown.
    private boolean userCloseDevice = false;
    //Current system is turning off Bluetooth device。
    private boolean closeDevice = false;
    //Judges whether the current opening operation is ReconnectOpen(true)
    private boolean isreconnectOpen = false;
    //Compares Bluetooth device information
    private BluetoothDevice btDeviceCmp = null;
    private int bondState = 0;
    private boolean isOpenWithPara = false;
    /**
     * State information unpacking process
     */
    private enum FrameState
    {
        STX,
        FRAMETYPE,      //frame type
        FRAMENUMBER_HI, //High data frame packet number
        FRAMENUMBER_LO, //Low data frame packet number
        FRAMELENGTH_HI, //The length of the data field in the data frame 
        FRAMELENGTH_LO,
        FRAMEDATA,      //Data unit 
        FRAMELRC,       //LRC value
        FRAMEETX        //Frame-end flag
    }
    /**
     * Current step of the byte-by-byte frame parser. Access it only while holding
     * unpackObjectLock_data.
     */
    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;
    private byte calcLRC = 0;

    //Reply frame data waiting lock
    private Object unpackObjectLock_data = new Object();
    //According to the wait state of receiving data, if the received data is in wait state, that can be changed to the receipt of status quickly
    private boolean needWaitDataTimeout = true;
    private boolean mCanSendFlag = false;

	/**
	 * 
	 * @param mac the bluetooth address of the device
	 * @return 0:successful, -1:param error, -2:communication error, -3:bluetooth connect timeout
	 */
	private synchronized int openDeviceForReconnect(final String mac) {
		// Every return path below must unlock mSendingLock. This lock and the method's monitor
		// together keep opens from overlapping with each other and with senders.
		mSendingLock.lock();
		String methodName="openDeviceForReconnect";
		if(mOpenState) {
        	mSendingLock.unlock();
			return 0;
		} else {
        	BluetoothLog.w("BluetoothCommManager", methodName+"(String identifiers)");
        	BluetoothLog.w("BluetoothCommManager", "mac="+mac);
			// The frame parser state is reset under the same lock the unpacking code uses, so a
			// new connection never continues a half-parsed frame from the previous one.
			synchronized(unpackObjectLock_data) {
	            curUnpackState = FrameState.STX;
	            rawDataList.clear();
	            dataList.clear();
	            commFrame = new CommFrame();
	            calcLRC=0;
			}
			// State counters and flags are cleared before any early return, so a failed open still
			// leaves them in their initial values.
			mDeviceState_temp=-1;
			isreconnectOpen = true;
        	readBlockFlag=false;
        	msocketLock=new ReentrantLock();
	        closeDevice=false;
			openFailedReturned=false;
			lrcError=false;
	        bondState=0;
			needPair_adjust=-1;
			isOpenWithPara=false;

	        // An invalid address is rejected before getRemoteDevice, which would otherwise throw
	        // for it.
	        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
	            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+mac);
	            mSendingLock.unlock();
	            return -1;
	        }

	        mBtAdapter=mBluetoothAdapter;
			BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);
			btDeviceCmp = device;	        
	        if(!mBtAdapter.isEnabled()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
				// The state receiver runs on its own looper thread, so this thread can block on
				// sOpenBluetoothCondition without stalling delivery of the broadcast.
				HandlerThread handlerThread = new HandlerThread("BluetoothOPThread");
				handlerThread.start();
				Handler handler = new Handler(handlerThread.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try {
					mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null, handler);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-6-");
					handlerThread.quit();
					mSendingLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--18--");
					handlerThread.quit();
					mSendingLock.unlock();
					return -2;
				}
				// If enable() is refused, no state change will arrive, so the receiver is removed
				// and the method fails at once instead of waiting.
				if (!(mBtAdapter.enable())) {
					BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						mContext.unregisterReceiver(sBluezStateReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--49--");
					}
					handlerThread.quit();
					mSendingLock.unlock();
					return -2;
				}
				// Blocks for at most 10 s for the adapter state broadcast. The outcome is then
				// read from sOpenBluetoothSuccess rather than from whether the wait timed out.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--50--");
				}
				handlerThread.quit();
				if (!sOpenBluetoothSuccess) {
					mSendingLock.unlock();
					return -2;
				}
	        }
	        
	        // Discovery is cancelled before connecting because an active scan slows down or
	        // disturbs the RFCOMM connection.
	        if (mBtAdapter.isDiscovering())	{
	            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
	            mBtAdapter.cancelDiscovery();
	        }
	        
			broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			// Maximum priority lets this receiver see pairing requests before other receivers.
			intentfilter.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothPairingRequest, intentfilter, null, broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-6-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--19--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}
	        
	        //register receiver
	        userCloseDevice=false;
	        BluetoothLog.w("BluetoothCommManager", "opendeviceForReconnect()"+"--"+"ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
	        // Any stale registration is removed first. An IllegalArgumentException only means
	        // nothing was registered and is ignored.
	        if(false==ConnectStateReceiverRegistered) {
	            try {
	            	mContext.unregisterReceiver(bluetoothConnectStateRequest);
	            	ConnectStateReceiverRegistered = false;
	        	} catch (IllegalArgumentException e) {
	        		BluetoothLog.w("BluetoothCommManager", "Receiver not registered--10--");
	        	} catch (Exception e) {
	        		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--51--");
	        	}
	            
	           // register connection receiver
				broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
				broadcastThreadConnect.start();
				broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
				IntentFilter connectIntent = new IntentFilter();
				connectIntent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connectIntent.setPriority(Integer.MAX_VALUE);
				try {
					mContext.registerReceiver(bluetoothConnectStateRequest, connectIntent, null, broadcastHandlerConnect);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-6-");
					// On failure, the pairing receiver registered just above is also undone, so no
					// receiver outlives a failed open.
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}
				ConnectStateReceiverRegistered = true;
			}
	        mSetupConnectionSuccess = false;
			mSetupConnectionThread = new SetupConnectionThread(device);
	        mSetupConnectionThread.setDaemon(true);
	        mSetupConnectionThread.start();
	        // State 1 marks "connecting". It becomes 2 on success and 0 on failure.
	        setDeviceState(1);

			long startTime=System.currentTimeMillis();
			// Waits up to mOpeningBreakTimeout seconds (60 s, so 60000 ms) for the setup thread to
			// signal. The elapsed time is measured here so a timeout can be told apart from an
			// early failure.
			mSetupConnectionCondition.block(mOpeningBreakTimeout*1000);
			mSetupConnectionCondition.close();
			long diffTime=System.currentTimeMillis()-startTime;

	      	// Pairing requests are only handled while the connection is being set up. The receiver
	      	// is removed whether the setup succeeded or not.
	      	broadcastThread.quit();
	    	try {
	       		mContext.unregisterReceiver(bluetoothPairingRequest);
	    	} catch (IllegalArgumentException e) {
	    		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
	    	} catch (Exception e) {
	    		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--53--");
	    	}
	      
			if(mSetupConnectionSuccess) { // socket connection success
		        BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
		        // The control and unpack threads are started before mOpenState becomes true. The
		        // 100 ms pause gives them time to run before callers are allowed to send.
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
				mOpenState=true;
				mSendingState=false;
				mCanSendFlag = true;

				// Clearing the reference marks setup as finished. The failure path relies on a
				// non-null value to know it must cancel the thread.
				mSetupConnectionThread = null;
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				setDeviceState(2);
				mSendingLock.unlock();
				return 0;
			} else { //connecting timeout or failed
				BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+mSetupConnectionSuccess);
				// unregister receiver
				if(null!=broadcastThreadConnect) {
					broadcastThreadConnect.quit();
					broadcastThreadConnect=null;
				} else {
					BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
				}
				try {
		        	mContext.unregisterReceiver(bluetoothConnectStateRequest);
		        	ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--54--");
				}
		        
		        openFailedReturned=true;
		        setDeviceState(0);
				if (mSetupConnectionThread != null) {
		   			 // cancel() may block, so it runs on a helper thread. This thread waits up to
		   			 // 10 s for it, then interrupts the setup thread either way.
		   			 new Thread() {
						@Override
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						}
					}.start();
					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();
							
			        Thread thread_temp=mSetupConnectionThread;
			        try {
			        	thread_temp.interrupt();
			        } catch (Exception e) {
			        	BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
			        }
			        mSetupConnectionThread=null;
	 			}
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
				mSendingLock.unlock();
				// If close to the full 60 s wait passed (more than 59000 ms), the result is
				// reported as a connect timeout (-3). A failure that came back sooner is reported
				// as a communication error (-2).
				if (diffTime>59000) {
					return -3;
				}
				return -2;
			}
        }
    }
    
    private ConditionVariable sOpenBluetoothCondition = null;
	private boolean sOpenBluetoothSuccess = false;

    private BluetoothAdapter mBluetoothAdapter = null;

    //For Bluetooth download
    private List<Byte> dataArray;
	private ConditionVariable mDownLoadCondition;
	private byte[] downloadRcvData;
	private int downloadRcvLen;
	private boolean downloadFlag;
	private boolean downloadSendFramFlag;
    private DownloadCallback dlCallback;
    private DownloadCallback dlCallback_temp;
	private boolean bDownloadSuspend;

	private int mDeviceState_temp = -1;

	/**
     * Download state
     */
	private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

	private DownLoadState mDownloadState;

	
    /**
     * @Description : Downloading file with the hardcfg of the device.
     * @param : filePath
     *              the download file path name
     * @param : dlCallback_temp
     *              the download progress callback
     * @param : hardcfg
     *              the hardcfg of the device
     * @return : void
     */
    public void downLoad(final String filePath, final DownloadCallback dlCallback_temp, String hardcfg) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"filePath="+filePath+",hardcfg="+hardcfg);
		// Error callbacks below are fired on a new thread, so the caller never re-enters this
		// manager from inside downLoad.
		this.dlCallback_temp = dlCallback_temp;
		bDownloadSuspend = false;
		// -6 is reported when the device is not open. All download flags are reset so a later call
		// starts clean.
		if(!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"Device is not open");
            dataArray.clear();
            downloadFlag=false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
    		mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(BluetoothManager.this.dlCallback_temp != null) BluetoothManager.this.dlCallback_temp.onDownloadError(-6);
                }
            }.start(); 	        
            return;

		}
        // Only one download may run at a time. A second call gets -7, and the running download's
        // state is left untouched.
        if (downloadFlag){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"is downloading state,you cann't download again");
            new Thread() {
                @Override
                public void run() { 
                	if(BluetoothManager.this.dlCallback_temp != null) BluetoothManager.this.dlCallback_temp.onDownloadError(-7);
                }
            }.start(); 	        
            return;
        }
    	mDownLoadCondition = new ConditionVariable();
    	dlCallback = dlCallback_temp;
        downloadFlag = true;
        
        // With bAbroadVersion set, this overload only logs the request.
        if(!bAbroadVersion) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
        	downLoad_cfg(filePath, dlCallback_temp, hardcfg);
            return;
        }

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"no support");
	}
    
    /**
     * @Description : Downloading file.
     * @param : filePath
     *              the download file path name
     * @param : dlCallback_temp
     *              the download progress callback
     * @return : void
     */
    @Override
    public void downLoad(final String filePath, final DownloadCallback dlCallback_temp) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"downLoad(path, dlCB) begin");
		// The error codes are the same as in the overload with hardcfg: -6 not open, -7 already
		// downloading.
		this.dlCallback_temp = dlCallback_temp;
		bDownloadSuspend = false;
		if(!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
    		mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(BluetoothManager.this.dlCallback_temp != null) BluetoothManager.this.dlCallback_temp.onDownloadError(-6);
                }
            }.start(); 	        
            return;
		}
    	
        if (downloadFlag){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"is downloading state,you cann't download again");
            new Thread() {
                @Override
                public void run() { 
                	if(BluetoothManager.this.dlCallback_temp != null) BluetoothManager.this.dlCallback_temp.onDownloadError(-7);
                }
            }.start(); 	        
            return;
        }
    	mDownLoadCondition = new ConditionVariable();
    	dlCallback = dlCallback_temp;
        downloadFlag = true;
 		mDownloadState = DownLoadState.DOWNLOAD_START;
 		needWaitDataTimeout = false;
        
        downloadSendFramFlag = false;
        downloadRcvLen=0;
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"filePath="+filePath);
        
        if(!bAbroadVersion) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
        	downLoad_old(filePath, dlCallback_temp);
            return;
        }

        // Sends the single byte 0x80 as a probe to find out which download protocol the terminal
        // speaks.
        dataArray.clear();
 		dataArray.add((byte)0x80);
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        downloadRcvLen=0;
        // The receive buffer is cleared so stale bytes from an earlier exchange cannot pass the
        // reply check.
        for(int i=0; i<downloadRcvData.length; i++) 
        	downloadRcvData[i] = 0;
        // If sending fails, -11 is reported when the link has meanwhile closed, otherwise -3.
        if(downloadSendData(dataArray, 2000) < 0) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(dlCallback != null) {
                		if(!mOpenState) dlCallback.onDownloadError(-11);
                		else dlCallback.onDownloadError(-3);
                	}
                }
            }.start(); 	        
            return;
        }
        
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"mDownLoadCondition block");
        // Waits up to 10 s for the receive side to set mDownloadState and open the condition.
        mDownLoadCondition.block(10*1000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"mDownloadState="+mDownloadState);
        switch(mDownloadState) {
        case DOWNLOAD_RECEIVE:
            break;
        // No reply to the probe is taken to mean the terminal uses the old protocol, and the
        // download continues that way.
        case DOWNLOAD_TIMEOUT:
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"old protocal");
        	downLoad_old(filePath, dlCallback_temp);
            return;
        case DOWNLOAD_ERROR:
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"DOWNLOAD_ERROR");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start(); 	        
            return;
        default:
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"default--DOWNLOAD_ERROR");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start(); 	        
            return;
        }

        // The reply check reads two bytes, so anything shorter is treated as an error (-3).
        if(downloadRcvLen < 2) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"downloadRcvLen==0");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start(); 	        
            return;
        }
        
        byte tmprcv1 = downloadRcvData[0];
        byte tmprcv2 = downloadRcvData[1];
        if((tmprcv1!=0x80) && (tmprcv2!=(byte)0x01)) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+"(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;  
            downloadRcvLen=0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() { 
                	if(dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start(); 	        
            return;
        }
        
        // Reached only after the probe was answered, so the file is sent using the newer protocol.
        downLoad_Abroad(filePath, dlCallback_temp);
		
	}

}
