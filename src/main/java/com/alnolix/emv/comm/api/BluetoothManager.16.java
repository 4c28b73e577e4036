package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CommData;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {

    private static Context mContext = null;

    private static boolean bNoWaitAclDisconnectBroadcast = false;

    private Lock mSendingLock = null;

    private Lock msocketLock = null;

    private boolean mOpenState = false;

    private boolean mSendingState = false;

    private ConditionVariable mCloseDeviceCondition = new ConditionVariable();
    private ConditionVariable mShutDownCondition = null;

    private int mCancelCount = 0;
    private int mShutDownCount = 0;

    private long mAckTimeout = 1000;
    private long mDataTimeout = 5000;

    private HandlerThread broadcastThreadConnect = null;
    private boolean ConnectStateReceiverRegistered = false;

    private SetupConnectionThread mSetupConnectionThread = null;
    private ExchangeThread mExchangeThread = null;
    private CtrlThread mCtrlThread = null;

    private Handler mCtrlHandler = null;

    private UnpackDataThread mUnpackDataThread = null;

    private Handler mUnpackDataHandler = null;

    private ConditionVariable mDownloadSendCondVar = null;

    private boolean needSetpin = false;
    private boolean reconnected = false;

    private boolean userCloseDevice = false;
    private boolean closeDevice = false;

    private Timer mWaitAckTimeoutTimer = null;

    private Timer mWaitDataTimeoutTimer = null;

    private int commMode = -1;

    private boolean isExchanging = false;
    private boolean isreconnectOpen = false;

    private BluetoothDevice btDeviceCmp = null;

    private Timer mScanTimeoutTimer = null;

    private boolean needWaitDataTimeout = true;
    private boolean mCanSendFlag = false;

    private int mDeviceState_temp = -1;

    private List<Byte> dataArray;
    private ConditionVariable mDownLoadCondition;
    private int downloadRcvLen;
    private boolean downloadFlag;
    private boolean downloadSendFramFlag;
    private DownLoadState mDownloadState;

    private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    @Override
    public int cancelExchange() {
        mSendingLock.lock();
        BluetoothLog.d("BluetoothCommManager", "begin cancel exhangeData");

        // Returns -2 without sending anything when the device is not open; every early return
        // releases mSendingLock first, since this lock is not released by a finally block.
        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }

        // Cancelling is refused with -4 during a download.
        if (downloadFlag) {
            BluetoothLog
                    .e("BluetoothCommManager",
                            "cancelExchange: is downloading state,you cann't do anything ");
            mSendingLock.unlock();
            return -4;
        }

        // State 5 means a cancel is already in flight; a second cancel is refused with -3 instead
        // of restarting the ack timer.
        if (getDeviceState() == 5) {
            BluetoothLog
                    .e("BluetoothCommManager", "canceling ,can't cancel exchange again");
            mSendingLock.unlock();
            return -3;
        }

        if (isExchanging) {
            isExchanging = false;
        }

        // state 5: cancelling
        setDeviceState(5);

        mSendingState = true;

        mCancelCount = 0;

        // The ack wait for the cancel frame is always 1000 ms, whatever timeout the previous
        // exchange used.
        mAckTimeout = 1000;

        // Only one ack timer may be pending; the old one is cancelled before a new one is
        // scheduled so a stale timeout cannot fire against the cancel.
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        // 0x43 ('C') is the cancel control code
        CommData mdata = new CommData((byte) 0x43, null);
        // The ack timer is armed before the frame is sent, so a reply that never arrives is still
        // caught by WaitAckTimeoutTask.
        exchangeData(mdata);
        BluetoothLog.d("BluetoothCommManager", "cancel exhangeData end");
        mSendingLock.unlock();
        return 0;
    }

    @Override
    public synchronized void closeDevice() {
        mSendingLock.lock();
        if (!mOpenState) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            mSendingLock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");

        // Both flags are set before the short sleep so worker threads polling them see a
        // user-initiated close before their handlers and threads are torn down.
        closeDevice = true;

        userCloseDevice = true;

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        reconnected = false;
        mCanSendFlag = false;
        // Wakes any download sender parked on mDownloadSendCondVar; with mCanSendFlag already
        // false it sees that sending is no longer allowed instead of staying blocked.
        mDownloadSendCondVar.open();

        if (mWaitDataTimeoutTimer != null) {
            mWaitDataTimeoutTimer.cancel();
            mWaitDataTimeoutTimer = null;
        }

        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }

        if (mCtrlHandler != null) {
            // Pending messages are dropped before the looper quits so no queued control event runs
            // against cleared state.
            mCtrlHandler.removeMessages(0);
            mCtrlHandler.getLooper().quit();
            mCtrlHandler = null;
            mCtrlThread = null;
        }

        if (mUnpackDataHandler != null) {
            mUnpackDataHandler.removeMessages(0);
            mUnpackDataHandler.getLooper().quit();
            mUnpackDataHandler = null;
            mUnpackDataThread = null;
        }

        if (mSetupConnectionThread  != null) {
            mSetupConnectionThread.cancel();
            // A local copy is kept because the field is cleared right after the interrupt.
            SetupConnectionThread thread_temp = mSetupConnectionThread;

            try {
                thread_temp.interrupt();
            } catch(Exception e){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            mSetupConnectionThread  = null;
        }

        if (mExchangeThread != null) {
            mExchangeThread.cancel();
            mExchangeThread = null;
        }

        long tempTime1 = System.currentTimeMillis();

        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");

        // Waits for the ACL disconnect broadcast to open mCloseDeviceCondition, up to 3000 ms
        // normally or 500 ms when the static flag says not to wait for it; a timeout simply
        // continues the close.
        if (bNoWaitAclDisconnectBroadcast == false) {
            mCloseDeviceCondition.block(3000);
        } else {
            mCloseDeviceCondition.block(500);
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Re-arms the condition after the wait so the next close blocks again instead of returning
        // at once.
        mCloseDeviceCondition.close();

        if (broadcastThreadConnect != null ) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }

        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
        // Unregisters only if registered; the flag is cleared only on success, and a receiver
        // already gone is logged rather than thrown.
        if (ConnectStateReceiverRegistered) {
            try {
                 mContext.unregisterReceiver(bluetoothConnectStateRequest);
                 ConnectStateReceiverRegistered = false;
               } catch (IllegalArgumentException ex) {
                   BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
               } catch (Exception e) {
                   BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
               }
        }

        needSetpin = false;

        resetOpenVar();

        // An unfinished download is abandoned: its buffer and counters are cleared and
        // mDownLoadCondition is opened so a thread blocked on the download wakes and reads
        // DOWNLOAD_END.
        if (downloadFlag) {
            BluetoothLog
                    .e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;

            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            mDownLoadCondition.open();
        }

        commMode = -1;

        isExchanging = false;

        mDeviceState_temp = -1;

        isreconnectOpen = false;

        btDeviceCmp = null;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        long tempTime2 = System.currentTimeMillis();
        long tempTime3 = tempTime2-tempTime1; 
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+tempTime3);
        // Ensures at least about two seconds between the start of the ACL wait and the return of
        // close when waiting normally: for example, if 600 ms have passed, another 1000 ms sleep
        // is added; if 2100 ms have passed, none is added.
        if (bNoWaitAclDisconnectBroadcast == false) {
            if (tempTime3 < 2000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The no-wait choice applies to one close only; it is cleared here so the next close waits
        // the full time unless the flag is set again.
        bNoWaitAclDisconnectBroadcast = false;

        // Drops the socket lock reference with the connection; the next open is expected to supply
        // a fresh one.
        msocketLock = null;

        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }

    /**
     * Same teardown as closeDevice(), but when needShutDown is true it first sends the shutdown
     * control frame and waits until the shutdown reply or its timeout opens mShutDownCondition.
     */
    public synchronized void closeDevice(boolean needShutDown) {
        mSendingLock.lock();
        if (!mOpenState) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
            mSendingLock.unlock();
            return;
        }
        BluetoothLog.e("BluetoothCommManager", "closing device");

        closeDevice = true;

        userCloseDevice = true;

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        reconnected = false;
        mCanSendFlag = false;
        mDownloadSendCondVar.open();

        if (needShutDown) {

            if (isExchanging) {
                isExchanging = false;
            }

            // state 6: shutting down
            setDeviceState(6);

            mSendingState = true;
            // Resets the shutdown retry counter for this request.
            mShutDownCount = 0;

            // 0x53 ('S') is the shutdown control code
            CommData mdata = new CommData((byte) 0x53, null);

            mAckTimeout = 1000;

            if (mWaitAckTimeoutTimer != null) {
                mWaitAckTimeoutTimer.cancel();
                mWaitAckTimeoutTimer = null;
            }

            mWaitAckTimeoutTimer = new Timer();
            mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

            exchangeData(mdata);

            mSendingLock.unlock();

            // Releases mSendingLock before blocking so the ack path and WaitAckTimeoutTask, which
            // both take mSendingLock, can run and open mShutDownCondition; holding the lock here
            // would deadlock. The wait has no timeout, so this call returns only once that
            // condition is opened.
            mShutDownCondition.block();
            // Re-arms the condition so the next shutdown request blocks again instead of passing
            // straight through.
            mShutDownCondition.close();
            // Retakes the lock so the teardown below runs under the same lock as the other close
            // paths and the final unlock stays balanced.
            mSendingLock.lock();
        }

        if (mWaitDataTimeoutTimer != null) {
            mWaitDataTimeoutTimer.cancel();
            mWaitDataTimeoutTimer = null;
        }

        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }

        if (mCtrlHandler != null) {
            mCtrlHandler.removeMessages(0);
            mCtrlHandler.getLooper().quit();
            mCtrlHandler = null;
            mCtrlThread = null;
        }

        if (mUnpackDataHandler != null) {
            mUnpackDataHandler.removeMessages(0);
            mUnpackDataHandler.getLooper().quit();
            mUnpackDataHandler = null;
            mUnpackDataThread = null;
        }

        if (mSetupConnectionThread  != null) {
            mSetupConnectionThread.cancel();
            SetupConnectionThread thread_temp = mSetupConnectionThread;

            try {
                thread_temp.interrupt();
            } catch(Exception e){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            mSetupConnectionThread  = null;
        }

        if (mExchangeThread != null) {
            mExchangeThread.cancel();
            mExchangeThread = null;
        }

        long tempTime1 = System.currentTimeMillis();

        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");

        if (bNoWaitAclDisconnectBroadcast == false) {
            mCloseDeviceCondition.block(3000);
        } else {
            mCloseDeviceCondition.block(500);
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mCloseDeviceCondition.close();

        if (broadcastThreadConnect != null ) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }

        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
        if (ConnectStateReceiverRegistered) {
            try {
                 mContext.unregisterReceiver(bluetoothConnectStateRequest);
                 ConnectStateReceiverRegistered = false;
               } catch (IllegalArgumentException ex) {
                   BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
               } catch (Exception e) {
                   BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--");
               }
        }

        needSetpin = false;

        resetOpenVar();

        if (downloadFlag) {
            BluetoothLog
                    .e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;

            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            mDownLoadCondition.open();
        }

        commMode = -1;

        isExchanging = false;

        mDeviceState_temp = -1;

        isreconnectOpen = false;

        btDeviceCmp = null;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        long tempTime2 = System.currentTimeMillis();
        long tempTime3 = tempTime2-tempTime1; 
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+tempTime3);
        if (bNoWaitAclDisconnectBroadcast == false) {
            if (tempTime3 < 2000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        bNoWaitAclDisconnectBroadcast = false;

        msocketLock = null;

        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }

    /**
     * Returns the manager to idle after a completed exchange: default timeouts (1000 ms ack, 5000
     * ms data), state 2, and sending allowed again.
     */
    private void resetSendVar() {

        mAckTimeout = 1000;
        mDataTimeout = 5000;

        // state 2: idle
        setDeviceState(2);
        mSendingState = false;

        mCanSendFlag = true;

    }

    /**
     * Marks the device closed: state 0, not open, and no sending, with default timeouts restored.
     */
    private void resetOpenVar() {

        mAckTimeout = 1000;
        mDataTimeout = 5000;

        setDeviceState(0);

        mSendingState = false;

        mOpenState = false;

        mCanSendFlag = false;

    }

    @Override
    public synchronized void closeResource() {
        mSendingLock.lock();
        if (!mOpenState) {
            BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
            mSendingLock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing Resource");

        closeDevice = true;

        userCloseDevice = true;

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        reconnected = false;
        mCanSendFlag = false;
        mDownloadSendCondVar.open();

        if (mWaitDataTimeoutTimer != null) {
            mWaitDataTimeoutTimer.cancel();
            mWaitDataTimeoutTimer = null;
        }

        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }

        if (mCtrlHandler != null) {
            mCtrlHandler.removeMessages(0);
            mCtrlHandler.getLooper().quit();
            mCtrlHandler = null;
            mCtrlThread = null;
        }

        if (mUnpackDataHandler != null) {
            mUnpackDataHandler.removeMessages(0);
            mUnpackDataHandler.getLooper().quit();
            mUnpackDataHandler = null;
            mUnpackDataThread = null;
        }

        if (mSetupConnectionThread  != null) {
            mSetupConnectionThread.cancel();
            SetupConnectionThread thread_temp = mSetupConnectionThread;

            try {
                thread_temp.interrupt();
            } catch(Exception e){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            mSetupConnectionThread  = null;
        }

        if (mExchangeThread != null) {
            mExchangeThread.cancel();
            mExchangeThread = null;
        }

        long tempTime1 = System.currentTimeMillis();

        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");

        if (bNoWaitAclDisconnectBroadcast == false) {
            mCloseDeviceCondition.block(3000);
        } else {
            mCloseDeviceCondition.block(500);
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mCloseDeviceCondition.close();

        if (broadcastThreadConnect != null ) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }

        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
        if (ConnectStateReceiverRegistered) {
            try {
                 mContext.unregisterReceiver(bluetoothConnectStateRequest);
                 ConnectStateReceiverRegistered = false;
               } catch (IllegalArgumentException ex) {
                   BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
               } catch (Exception e) {
                   BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
               }
        }

        resetOpenVar();

        needSetpin = false;

        if (downloadFlag) {
            BluetoothLog
                    .e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;

            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            mDownLoadCondition.open();
        }

        commMode = -1;

        isExchanging = false;

        mDeviceState_temp = -1;

        isreconnectOpen = false;

        btDeviceCmp = null;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        long tempTime2 = System.currentTimeMillis();
        long tempTime3 = tempTime2-tempTime1; 
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+tempTime3);
        if (bNoWaitAclDisconnectBroadcast == false) {
            if (tempTime3 < 2000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        bNoWaitAclDisconnectBroadcast = false;

        msocketLock = null;

        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing Resource end");
    }

    /**
     * Fires when no ack arrives in time. It acts only while the device is still in state 3 and the
     * control handler exists, so a late timer after a reply or a close does nothing.
     */
    private class WaitAckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Takes mSendingLock so the state check and message post cannot interleave with a
            // close clearing mCtrlHandler.
            mSendingLock.lock();
            // state 3: waiting for an answer
            if (getDeviceState() == 3 && mCtrlHandler != null) {
                BluetoothLog
                        .w("BluetoothCommManager",
                                "WaitAckTimeoutTask-send ack timeout error handle event");
                Message message = mCtrlHandler.obtainMessage();
                // arg1 5 is the ack-timeout event code handled by the control thread.
                message.arg1 = 5;
                message.obj = null;
                message.sendToTarget();
            }
            mSendingLock.unlock();
        }
    }

}
