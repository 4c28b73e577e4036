package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {
    private Lock mSendingLock = null;

    private Lock msocketLock = null;

    private boolean readBlockFlag = false;
    private boolean isSearchComplete = false;

    private Handler mCtrlHandler = null;

	private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private Object reconnectObjectLock = new Object();
    private DeviceSearchListener sDeviceSearchListener = null;
    private Object btSearchObjectLock = new Object();

    private class SetupConnectionThread extends Thread {
        private BluetoothSocket mmSocket;
        public void cancel() {
            try {
                BluetoothLog.w("BluetoothCommManager","SetupConnectionThread--cancel()");

                // While a read is blocked the socket lock may be held by the reader, so the socket
                // is closed directly; closing it ends the blocked read with an IOException.
                if(readBlockFlag)
                {
                    BluetoothLog.w("BluetoothCommManager","SetupConnectionThread--cancel()--readBlockFlag="+readBlockFlag);
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                } else {
                    boolean tryLockFlag = false;
                    try {
                        // Waits at most one second for the socket lock, so cancel cannot hang
                        // behind a stalled socket operation; the socket is closed whether or not
                        // the lock was taken.
                        tryLockFlag = msocketLock.tryLock(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLog.w("BluetoothCommManager","SetupConnectionThread--cancel()--get socketObjectLock");
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                    // Unlock only when tryLock succeeded; unlocking a ReentrantLock that this
                    // thread does not hold throws IllegalMonitorStateException.
                    if(tryLockFlag){
                        msocketLock.unlock();
                    }

                }

            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
            }
        }
    }

    private enum BluezSearchDeviceState {
        NOTSTART,
        START
    }

	private class bluetoothSearchHandler extends Handler {
        public bluetoothSearchHandler(Looper looper) {
	    super(looper);
        }
            
        @Override
        public void handleMessage(Message msg) {
            // Runs under the same lock as the search state, so the listener and the completion
            // flag are read and changed together.
            synchronized(btSearchObjectLock){
                switch (msg.what) {
                case 1: // discovery complete
                    if(sDeviceSearchListener != null) {
                        BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + isSearchComplete);
                        // Both the stop path and the timeout path post message 1, so this flag
                        // makes discoverComplete fire at most once per search.
                        if (!isSearchComplete) {
                            isSearchComplete = true;

                            sDeviceSearchListener.discoverComplete();
                        }
                    }
                    break;
                }                    	
            }               
        }
    }

    public interface PasskeyCallBack {
        void onPasskey(int passkey);
    }

    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            // Ends discovery when the scan time limit runs out; completion is then reported
            // through the search handler.
            stopDiscovery();
        }
    }

    private class WaitAckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Holds the sending lock while checking the state, so the timeout event is not posted
            // in the middle of a send.
            mSendingLock.lock();
            // state 3: link connected; event 5: ack timeout
            if((getDeviceState() == 3)&&(mCtrlHandler!=null)) {
                BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                Message mm = mCtrlHandler.obtainMessage();
                mm.arg1 = 5;
                mm.obj = null;
                mm.sendToTarget();
            }
            mSendingLock.unlock();
        }
    }

    private class WaitDataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Takes the reconnect lock before the sending lock; other code that takes both locks
            // must use the same order or the threads can deadlock.
            synchronized(reconnectObjectLock) {
                    mSendingLock.lock();

                    if (mCtrlHandler != null) {
                        BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                        Message mm = mCtrlHandler.obtainMessage();
                        // event 14: data timeout
                        mm.arg1 = 14;
                        mm.obj = null;
                        mm.sendToTarget();
                    }
                    // If obtainMessage or sendToTarget throws, this unlock is skipped and the
                    // sending lock stays held.
                    mSendingLock.unlock();
                }
            }
    }

    private class ExchangeInfo {
        List<Byte> dataList;
        long timeout;
        boolean isDownload;
        CommunicationCallBack cbBack;
    }
}
