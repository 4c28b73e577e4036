package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CommData;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.btprotocol.comm.api.FrameParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {
    private static Context mContext;

    private Lock mSendingLock = null;
    private Lock msocketLock = null;
    private boolean mOpenState = false;
    private ConditionVariable mCloseDeviceCondition = new ConditionVariable();

    private HandlerThread broadcastThreadConnect = null;
    private boolean ConnectStateReceiverRegistered = false;
    private boolean lrcError = false;

    //******************Connection Control State Members************************//
    private boolean lastStateIsConnected = false;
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

    //***************************************************************************//

    private static final byte STX = 0x02;

    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private enum DownLoadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;
    private short frameLength = 0;
    private int frameNumber = 0;
    private byte calcLRC = 0;
    private Object unpackObjectLock_data = new Object();
    private boolean needWaitDataTimeout = true;
    private boolean mCanSendFlag = false;
    private int mDeviceState_temp = -1;
    private List<Byte> dataArray;
    private ConditionVariable mDownLoadCondition;
    private int downloadRcvLen;
    private boolean downloadFlag;
    private boolean downloadSendFramFlag;
    private DownLoadState mDownloadState;
    private boolean isStopCalibrate;

    /**
     * Parses frames laid out as STX, type, 2-byte number, 2-byte length, data, LRC, ETX. The parse
     * state, partial data and running LRC are kept in fields, so a frame may arrive split over
     * several calls and resumes where the last call stopped. When an exception is thrown, the
     * state and the buffered bytes are left as they are.
     */
    public void UnPackBluetoothFrame(byte[] data, int len) throws FrameParseException {
        // Serializes callers so that appends to rawDataList and the state machine never
        // interleave. Only the first len bytes of data are used.
        synchronized (unpackObjectLock_data) {
            for (int i = 0; i < len; i++) {
                rawDataList.add(data[i]);
            }
            BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + rawDataList.size() + ",curUnpackState=" + curUnpackState);

            while (rawDataList.size() != 0) {
                switch (curUnpackState) {
                    case STX:
                        BluetoothLog.w("BluetoothCommManager", "STX");
                        if (rawDataList.get(0) != STX) {
                            BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
                            FrameParseException exp = new FrameParseException("STX is wrong!");
                            exp.setErrorType(-1);
                            throw exp;
                        } else {
                            commFrame.setSTX(rawDataList.get(0));
                            rawDataList.remove(0);
                            curUnpackState = FrameState.FRAMETYPE;
                        }
                        break;

                    case FRAMETYPE:
                        BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
                        BluetoothLog.w("BluetoothCommManager", "FRAMETYPE=" + rawDataList.get(0));

                        // accepted frame types: 'P', 'S', 'A', 'N', 'M', 'D', 'C'
                        if (rawDataList.get(0) == 'P' || rawDataList.get(0) == 'S' || rawDataList.get(0) == 'A') {

                        } else if (rawDataList.get(0) == 'N' || rawDataList.get(0) == 'M' || rawDataList.get(0) == 'D') {

                        } else if (rawDataList.get(0) == 'C') {

                        } else {
                            BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
                            FrameParseException exp = new FrameParseException("FrameType is wrong!");
                            exp.setErrorType(-3);
                            throw exp;
                        }
                        {
                            // The LRC is an XOR over type, frame number, length and data bytes.
                            // STX, the LRC byte itself and ETX are not included. For example, type
                            // 'P' (0x50), number 0x00 0x01 and length 0x00 0x00 give 0x50^0x01 =
                            // 0x51.
                            calcLRC ^= rawDataList.get(0);
                        }
                        commFrame.setFrameType(rawDataList.get(0));
                        rawDataList.remove(0);
                        curUnpackState = FrameState.FRAMENUMBER_HI;
                        break;

                    case FRAMENUMBER_HI:
                        BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (rawDataList.get(0) & 0xFF));
                        {
                            calcLRC ^= rawDataList.get(0);
                        }
                        frameNumber = 0;
                        // Takes the high byte of the big-endian frame number, and the low byte is
                        // ORed in next. For example, 0x01 then 0x2C gives 0x012C = 300. The &
                        // 0xFF00 drops the sign extension of a negative byte.
                        frameNumber = (rawDataList.get(0) << 8) & 0xFF00;

                        rawDataList.remove(0);
                        curUnpackState = FrameState.FRAMENUMBER_LO;
                        break;

                    case FRAMENUMBER_LO:
                        BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (rawDataList.get(0) & 0xFF));
                        frameNumber |= rawDataList.get(0) & 0xFF;
                        BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);

                        {
                            calcLRC ^= rawDataList.get(0);
                        }
                        rawDataList.remove(0);
                        commFrame.setFrameNumber(frameNumber);
                        curUnpackState = FrameState.FRAMELENGTH_HI;
                        break;

                    case FRAMELENGTH_HI:
                        BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
                        {
                            calcLRC ^= rawDataList.get(0);
                        }
                        frameLength = 0;
                        // The high length byte is shifted into a short with no mask. A high byte
                        // of 0x80 or more makes frameLength negative, and the range check below
                        // rejects it.
                        frameLength = (short) (rawDataList.get(0) << 8);

                        rawDataList.remove(0);
                        curUnpackState = FrameState.FRAMELENGTH_LO;
                        break;

                    case FRAMELENGTH_LO:
                        BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
                        // Builds the big-endian length, for example 0x00 then 0x05 gives 5. The
                        // low byte is masked so that its sign does not overwrite the high byte.
                        frameLength |= rawDataList.get(0) & 0xFF;
                        BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
                        // A negative length ends parsing with error type -2. At this point the low
                        // length byte has not been removed or added to the LRC.
                        if (frameLength < 0 || frameLength > 65534) {
                            BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
                            FrameParseException exp = new FrameParseException("FrameLength is wrong!");
                            exp.setErrorType(-2);
                            throw exp;
                        } else {
                            {
                                calcLRC ^= rawDataList.get(0);
                            }
                            rawDataList.remove(0);
                            commFrame.setFrameLength(frameLength);
                            curUnpackState = FrameState.FRAMEDATA;
                        }
                        break;

                    case FRAMEDATA:
                        // Takes one data byte per loop pass. With a length of 0, nothing is taken
                        // and the next check moves straight to FRAMELRC.
                        if (dataList.size() < commFrame.getFrameLength()) {
                            {
                                calcLRC ^= rawDataList.get(0);
                            }
                            dataList.add(rawDataList.get(0));
                            rawDataList.remove(0);
                        }

                        if (dataList.size() == commFrame.getFrameLength()) {
                            BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data=" + dataList.size());
                            commFrame.setFrameData(dataList);
                            curUnpackState = FrameState.FRAMELRC;
                        }
                        break;


                    case FRAMELRC:
                        BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
                        byte tempByte = rawDataList.get(0);
                        rawDataList.remove(0);
                        int calcLrcValue = calcLRC & 0xFF;
                        int compareLrcValue = tempByte & 0xFF;
                        BluetoothLog.w("BluetoothCommManager", " calcLRC:" + calcLrcValue + " compareLRC:" + compareLrcValue);

                        // On a mismatch, the LRC byte has already been consumed and calcLRC is not
                        // reset. lrcError is set under mSendingLock, the same lock the close paths
                        // use.
                        if (calcLRC != tempByte) {
                            FrameParseException exp = new FrameParseException("FrameLRC is wrong! calcLRC:" + (calcLRC & 0xFF) + " compareLRC:" + compareLrcValue);
                            mSendingLock.lock();
                            lrcError = true;
                            mSendingLock.unlock();
                            exp.setErrorType(-4);
                            throw exp;
                        } else {
                            commFrame.setFrameLRC(tempByte);
                            // Cleared only after a matching LRC, so the next frame starts its XOR
                            // from zero.
                            calcLRC = 0;
                            curUnpackState = FrameState.FRAMEETX;
                        }
                        break;

                    case FRAMEETX:
                        BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
                        if (rawDataList.get(0) != 0x03) {
                            BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
                            FrameParseException exp = new FrameParseException("ETX is wrong!");
                            exp.setErrorType(-5);
                            throw exp;
                        } else {
                            commFrame.setETX(rawDataList.get(0));
                            rawDataList.remove(0);
                            BluetoothLog.w("BluetoothCommManager", "rawDataList size=" + rawDataList.size());

                            // Copies the payload because dataList is cleared just below and is
                            // reused for the next frame.
                            ArrayList<Byte> dataBuffer = new ArrayList<Byte>();
                            for (int i = 0; i < dataList.size(); i++) {
                                dataBuffer.add(dataList.get(i));
                            }
                            CommData commData = new CommData(commFrame.getFrameType(), dataBuffer);
                            commData.setFrameNum(commFrame.getFrameNumber());
                            dataList.clear();
                            curUnpackState = FrameState.STX;
                            //reset commFrame data
                            commFrame = new CommFrame();
                            // Holding mSendingLock keeps closeResourceForReconnect from nulling
                            // mCtrlHandler between the null check and the send. If the handler is
                            // null, the decoded frame is dropped.
                            mSendingLock.lock();
                            //deliver the data to mCtrlThread
                            if (mCtrlHandler != null) {
                                // The first complete frame received in device state 2 moves the
                                // state to 4 and records that a connection was made.
                                if (getDeviceState() == 2) {
                                    setDeviceState(4);
                                    lastStateIsConnected = true;
                                }

                                BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
                                Message Msg = mCtrlHandler.obtainMessage();
                                // what stays 0, so the close paths' removeMessages(0) discards
                                // frames that were queued but not yet handled.
                                Msg.arg1 = 0;
                                Msg.obj = commData;
                                Msg.sendToTarget();
                            }
                            mSendingLock.unlock();
                        }
                        break;

                }//end of switch
            }//end of while
        }//end of synchronized
    }//end of UnPackBluetoothFrame

    /**
     * Full teardown. Flags are set first, waiters are released, timers and worker threads are
     * stopped, then it waits for the disconnect broadcast, unregisters the receiver and resets all
     * session state. It can take several seconds because of the waits below.
     */
    private void closeResourceInner() {
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner");

        closeDevice = true;
        userCloseDevice = true;

        // Gives running threads a short moment to see the closeDevice and userCloseDevice flags
        // before their handlers and threads are removed.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }

        reconnected = false;
        mCanSendFlag = false;

        // Wakes any sender blocked on this condition so that it does not wait forever once the
        // link is gone.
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

        if (mSetupConnectionThread != null) {
            mSetupConnectionThread.cancel();
            try {
                mSetupConnectionThread.interrupt();
            } catch (Exception exp) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + exp);
            }
            mSetupConnectionThread = null;
        }

        if (mExchangeThread != null) {
            mExchangeThread.cancel();
            mExchangeThread = null;
        }
        // The start time is taken before the ACL wait, so the 2000 ms check below counts that
        // wait.
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // Waits at most 3000 ms for the disconnect broadcast to open this condition. If none
        // arrives, it carries on anyway.
        mCloseDeviceCondition.block(3000);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Re-closed so that the next teardown blocks again instead of passing through at once.
        mCloseDeviceCondition.close();
        if (broadcastThreadConnect != null) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }

        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        if (ConnectStateReceiverRegistered == true) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException inExp) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            } catch (Exception syExp) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
            }
        }
        resetOpenVar();
        needSetpin = false;

        // An unfinished download is ended as DOWNLOAD_END, and its condition is opened so that a
        // thread waiting on the download result returns.
        if (downloadFlag == true) {
            BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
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
        long tempTime3 = tempTime2 - tempTime1;
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + tempTime3);
        // If the teardown took less than 2000 ms, it sleeps 1000 ms more. For example, after 1500
        // ms the total is about 2500 ms. If the ACL wait timed out, the total is already past 3000
        // ms and no extra sleep is added.
        if (tempTime3 < 2000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        msocketLock = null;
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
    }

    /**
     * Lighter teardown used before reconnecting. It is synchronized and holds mSendingLock from
     * the open check to the end, so frame delivery in UnPackBluetoothFrame waits until it
     * finishes. It does nothing if the device is not open.
     */
    private synchronized void closeResourceForReconnect() {
        mSendingLock.lock();
        // Every return path must unlock mSendingLock, because it is taken before this check.
        if (mOpenState == false) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
            mSendingLock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");

        userCloseDevice = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        reconnected = false;
        mCanSendFlag = false;

        mDownloadSendCondVar.open();

        // Only the ACK timer is cancelled here. The data timeout timer, the ACL wait, commMode,
        // isExchanging and the download state are left as they are, unlike in the full close.
        if (mWaitAckTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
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


        if (mSetupConnectionThread != null) {
            mSetupConnectionThread.cancel();
            try {
                mSetupConnectionThread.interrupt();
            } catch (Exception exp) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + exp);
            }
            mSetupConnectionThread = null;
        }

        if (mExchangeThread != null) {
            mExchangeThread.cancel();
            mExchangeThread = null;
        }

        // A fixed 500 ms pause before stopping the broadcast thread and unregistering the
        // receiver.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        if (broadcastThreadConnect != null) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }

        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // The flag stays true in that case.
        if (ConnectStateReceiverRegistered == true) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException inExp) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            } catch (Exception syExp) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
            }
        }
        resetOpenVar();
        needSetpin = false;

        mDeviceState_temp = -1;
        isreconnectOpen = false;
        msocketLock = null;
        btDeviceCmp = null;
        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
    }

    /**
     * Returns null when btCommParam/btCommParams.xml under the app files directory is missing or
     * fails to load. Otherwise it returns the parameters that were parsed.
     */
    private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(Context context) {
        com.alnolix.btprotocol.comm.api.CommParameter BluetoothCommParams = new com.alnolix.btprotocol.comm.api.CommParameter();
        File filesDir = context.getFilesDir();
        File dir = new File(filesDir.getPath() + File.separator + "btCommParam");
        File btComParFile = new File(filesDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
        if (!btComParFile.exists()) {
            BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
            return null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
            if (BluetoothCommParams.load(btComParFile.getAbsolutePath())) {
                BluetoothLog.w("BluetoothCommManager", "load path success!");
                BluetoothLog.w("BluetoothCommManager", "load--commparams = " + BluetoothCommParams.getBluetoothCommParam().toString());
                return BluetoothCommParams.getBluetoothCommParam();
            } else {
                BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
                return null;
            }
        }
    }

    /**
     * Only sets the flag. Stopping is up to whichever code polls isStopCalibrate.
     */
    @Override
    public void stopCalibrate() {
        BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
        isStopCalibrate = true;
    }

    /**
     * Writes the parameters to the same file that the loader reads. Returns false if the file
     * cannot be created or the save fails.
     */
    private boolean saveBluetoothCommParameterToFileSystem(Context context, BluetoothCommParam params) {
        com.alnolix.btprotocol.comm.api.CommParameter BluetoothCommParams = new com.alnolix.btprotocol.comm.api.CommParameter(params);
        BluetoothLog.w("BluetoothCommManager", "save par to filesystem,BluetoothCommParam.rfCommMethod=" + (int) params.XCP_getRfCommMethod() + ",BluetoothCommParam.sleepTime=" + (int) params.XCP_getSleepTime() + ",BluetoothCommParam.needPair=" + (int) params.XCP_getNeedPair());

        File filesDir = context.getFilesDir();
        File dir = new File(filesDir.getPath() + File.separator + "btCommParam");
        File btComParFile = new File(filesDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
        // The directory and the empty file are created only when the directory does not exist yet.
        // If the directory exists but the file does not, creating it is left to save.
        if (!dir.exists()) {
            dir.mkdirs();
            try {
                btComParFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
                return false;
            }
        }
        BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
        if (BluetoothCommParams.save(btComParFile.getAbsolutePath())) {
            BluetoothLog.w("BluetoothCommManager", "save path success!");
            return true;
        } else {
            BluetoothLog.w("BluetoothCommManager", "save path failure!");
            return false;
        }
    }
}
