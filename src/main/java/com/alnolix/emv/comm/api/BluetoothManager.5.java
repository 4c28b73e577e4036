package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth communication manager. Opening a device sets up the pairing and
 * connect receivers, bonds the device if needed, starts the worker threads,
 * and cleans up when the open attempt fails.
 */
public class BluetoothManager extends CommunicationManagerBase {

    public static final int MODE_MASTERSLAVE = 0;
    public static final int MODE_DUPLEX = 1;
    private static final byte STX = (byte) 0x02;

    private static Context mContext;
    private BluetoothAdapter mBtAdapter;
    private Lock mSendingLock = null;                                                               //sending lock
    private Lock msocketLock = null;                                                                //socket lock
    private CommunicationCallBack mCallback = null;

    private ConditionVariable mSetupConnectionCondition = null;                                     //connect waiting lock
    private ConditionVariable mSetupBondCondition = null;                                           //pair waiting lock


    /**
     * Connect wait in seconds; the 59000 ms test in tryOpenDevice assumes this stays at 60.
     */
    private static int mOpeningBreakTimeout = 60;

    private boolean mOpenState = false;
    private boolean mSendingState = false;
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
    private ConditionVariable sOpenBluetoothCondition = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Receive states of the frame parser, in wire order: STX, frame type, 16-bit frame number and
     * length, each high byte first, then data, an LRC checksum and ETX.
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
        FRAMEETX
    }

    /**
     * Opens a Bluetooth link to mac_address. Returns 0 when the device is open or was already
     * open, -1 for an invalid address, -3 for a bad mode or a connect wait that ran out, and -2
     * for any other failure. This method is synchronized and holds mSendingLock for the whole
     * call.
     */
    public synchronized int tryOpenDevice(final String mac_address, final BluetoothCommParam bluetoothParam, CommunicationCallBack cb, final CommunicationMode mode) {
        // Every return path below must unlock mSendingLock, because it is taken here and held for
        // the whole open, including the waits of up to 10 s, 40 s and 60 s.
        mSendingLock.lock();
        // Opening an already open device returns 0 at once and leaves the current connection and
        // callback unchanged.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + mac_address);
        if (mode == CommunicationMode.MODE_DUPLEX) {
            commMode = MODE_DUPLEX;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = MODE_MASTERSLAVE;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "CommunicationMode error");
            mSendingLock.unlock();
            return -3;
        }

        // Marks the search as complete before stopping it, so that search callbacks arriving late
        // are not taken as an active scan.
        isSearchComplete = true;
        super.stopSearchDevices();

        this.identifiers = mac_address;
        mCallback = cb;

        // Per-open state is reset here so that a new open never inherits reconnect counters, bond
        // results or a break request from an earlier attempt.
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        mDeviceState_temp = -1;
        isreconnectOpen = false;

        /*create pair lock*/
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

        isOpenWithPara = true;

		/*stop the timer*/
        if (null != mScanTimeoutTimer) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

		/*reset to start*/
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = 0x00;
        }

        // An invalid MAC is rejected with -1 before the adapter is used, because getRemoteDevice
        // throws on a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(mac_address)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + mac_address);
            mSendingLock.unlock();
            return -1;
        }
        mBtAdapter = this.mBluetoothAdapter;
        BluetoothDevice remoteDevice = mBtAdapter.getRemoteDevice(mac_address);
        btDevice = remoteDevice;
        btDeviceCmp = remoteDevice;

		/* check and open Bluetooth is it has stopped */
        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "Bluetooth is not open,opening now!");

            HandlerThread sBluetoothOpeningThread = new HandlerThread("BluetoothOPThread");
            sBluetoothOpeningThread.start();
            Handler sBluetoothOpeningResultHandler = new Handler(sBluetoothOpeningThread.getLooper());

            /* begin to open Bluetooth */
            /* set-method for match broadcast--action */
            try {
                // A short pause before the state receiver is registered and the adapter is
                // enabled.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // The receiver must be registered before enable() is called, or the STATE_CHANGED
                // broadcast could be missed. Its callbacks run on the dedicated handler thread so
                // they can signal this blocked thread.
                mContext.registerReceiver(
                        sBluezStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        null,
                        sBluetoothOpeningResultHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "IllegalStateException--1-5-");
                sBluetoothOpeningThread.quit();

                mSendingLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "registerReceiver-unknow Exception catched--15--");
                sBluetoothOpeningThread.quit();
                mSendingLock.unlock();
                return -2;

            }
            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--41--");
                }

                sBluetoothOpeningThread.quit();

                mSendingLock.unlock();
                return -2;
            }
            /* waitting for Bluetooth opend */
            sOpenBluetoothCondition.block(10000);
            sOpenBluetoothCondition.close();

            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--42--");

            }
            sBluetoothOpeningThread.quit();

            /* opening Bluetooth failed */
            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }

        }

        // Discovery is cancelled before connecting, since an active scan slows RFCOMM connection
        // setup.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
            // Cancel discovery because it's costly and we're
            // about to connect
            mBtAdapter.cancelDiscovery();
        }


        // Register for pairing request and bond state events

        broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter sFilterIntentPairingRequest = new IntentFilter();
        sFilterIntentPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        sFilterIntentPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // The highest priority is asked for so that this receiver sees pairing requests first, for
        // example to answer them, before other receivers handle them.
        sFilterIntentPairingRequest.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, sFilterIntentPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "IllegalStateException--2-5-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

		// Register for ACL disconnect Broadcast events
        userCloseDevice = false;
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // The ACL-disconnect receiver survives between opens and is only registered when the flag
        // says it is not. The unregister first clears any stale registration;
        // IllegalArgumentException there just means none existed.
        if (!ConnectStateReceiverRegistered) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--43--");
            }
            broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter sFilterIntentConnectStateRequest = new IntentFilter();
            sFilterIntentConnectStateRequest.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            sFilterIntentConnectStateRequest.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, sFilterIntentConnectStateRequest, null, broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "IllegalStateException--3-5-");
                // If the disconnect receiver cannot be registered, the pairing receiver and thread
                // registered just above are undone too, so a failed open leaves no receiver
                // behind.
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--44--");

                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--44--");

                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }

            ConnectStateReceiverRegistered = true;
        }

        BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime=" + bluetoothParam.XCP_getSleepTime() + ",NeedPair=" + bluetoothParam.XCP_getNeedPair() + ",ParamNumber=" + bluetoothParam.bluetoothParamNumber);
        // A copy of the caller's parameters is used, so later changes to the caller's object do
        // not affect this open.
        BluetoothCommParam bluetoothparam_temp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
        bluetoothparam_temp.bluetoothParamNumber = bluetoothParam.bluetoothParamNumber;

        // Applies the parameter set chosen by number. needPair, tested below, is read after this
        // call, so the call must stay before that test.
        setTestBluetoothParameter(true, bluetoothparam_temp.bluetoothParamNumber);


        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(remoteDevice);

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
        // needPair == 0 means this phone must not pair here, so the connect thread starts straight
        // away without bonding.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");

            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
            setDeviceState(1);
        } else {
            // Only an unbonded device goes through createBond; a device already bonded from an
            // earlier session connects directly.
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                boolean ret_temp = false;
                try {
                    ret_temp = ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
                    // If createBond cannot start, the connect is tried anyway without waiting for
                    // pairing.
                    if (ret_temp == false) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "wait pair");
                        // Pair device and connect with option

                        boolean block_ret = mSetupBondCondition.block(40000);

                        mSetupBondCondition.close();
                        // The condition is set to null after the wait so that later bond-state
                        // broadcasts for this open no longer have a condition to signal.
                        mSetupBondCondition = null;
                        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + block_ret + ",creabBondCount=" + creabBondCount);
                            boolean pairing_temp = pairing;

                            // The bond is not complete here. If no pairing dialog was seen and the
                            // 40 s wait simply ran out, the phone is treated as one that cannot
                            // pair, so needPair_adjust becomes 0 and the connect goes ahead
                            // unpaired.
                            if (!pairing_temp && !block_ret) {

                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);

                            } else if (pairing_temp || creabBondCount < 6) {
                                broadcastThread.quit();

                                try {
                                    mContext.unregisterReceiver(bluetoothPairingRequest);
                                } catch (IllegalArgumentException e) {
                                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                } catch (Exception e) {
                                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--45--");

                                }
                                if (null != broadcastThreadConnect) {
                                    broadcastThreadConnect.quit();
                                    broadcastThreadConnect = null;
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "broadcastThreadConnect=null");
                                }
                                try {
                                    mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                    ConnectStateReceiverRegistered = false;
                                } catch (IllegalArgumentException e) {
                                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "Receiver not registered--133--");
                                } catch (Exception e) {
                                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--46--");

                                }

                                setDeviceState(0);
                                // cancel the conneting device
                                if (null != mSetupConnectionThread) {
                                    SetupConnectionThread thread_temp = mSetupConnectionThread;
                                    thread_temp.cancel();

                                    try {
                                        thread_temp.interrupt();
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                                    }
                                    mSetupConnectionThread = null;
                                }
                                //sleep
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "pair timeout or pinCode wrong");
                                mSendingLock.unlock();

                                return -2;
                            } else {
                                // pairing gave up after enough bond attempts: connect without pairing
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "Exception e--ClsUtils.createBond fail.");
                    // When createBond throws, the open is abandoned only if the connect thread is
                    // missing; otherwise the connect is still tried.
                    if (null == mSetupConnectionThread) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "mSetupConnectionThread=null--5--");
                        broadcastThread.quit();

                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--45--");

                        }
                        if (null != broadcastThreadConnect) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "broadcastThreadConnect=null");
                        }
                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--46--");

                        }

                        setDeviceState(0);
                        // cancel the conneting device
                        if (null != mSetupConnectionThread) {
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            thread_temp.cancel();
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e2) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
                            }
                            mSetupConnectionThread = null;
                        }
                        //sleep
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    } else {
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);

                    }

                }
            } else {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "bonded last time, connect directly");

                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();

                setDeviceState(1);
            }
        }
        long curTimestamp = System.currentTimeMillis();
        // Waits up to mOpeningBreakTimeout seconds, 60 * 1000 = 60000 ms by default, for the
        // connect result; the condition may open early, so the elapsed time is measured around it
        // to tell a timeout from a quicker failure.
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long waitingTime = System.currentTimeMillis() - curTimestamp;

        // Pairing broadcasts are only needed while the open is running, so the pairing receiver
        // and its thread are released on both outcomes. The disconnect receiver stays registered
        // only on success.
        broadcastThread.quit();

        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--47--");

        }
        if (mSetupConnectionSuccess) {
            // The connection came up, but the open was cancelled while it was being set up, so the
            // new connection is released instead of being handed to the caller.
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            } else {

                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "creat CtrlThread");
                mCtrlThread = new CtrlThread();
                mCtrlThread.start();

                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "creat UnpackDataThread");
                mUnpackDataThread = new UnpackDataThread();
                mUnpackDataThread.start();

                // Gives the two new worker threads about 100 ms to start before the device is
                // marked open and state 2 is reported.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The open state is set only after the control and unpack threads are running, so
                // senders that check mOpenState never see an open device with no reader behind it.
                mOpenState = true;
                mSendingState = false;
                mCanSendFlag = true;
                setDeviceState(2);


                // The setup thread has finished its job. The link now belongs to the control and
                // unpack threads, so the reference is dropped.
                mSetupConnectionThread = null;
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "connecting bluetooth success");
                mSendingLock.unlock();
                return 0;
            }

        } else {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "mSetupConnectionSuccess=" + mSetupConnectionSuccess);


            if (null != broadcastThreadConnect) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "broadcastThreadConnect=null");
            }
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--" + "unknown Exception catched--48--");

            }

            // Set before the connect thread is cancelled, so a late success from that thread can
            // tell that the caller has already been given a failure.
            openFailedReturned = true;

            setDeviceState(0);
            // cancel the conneting device
            if (null != mSetupConnectionThread) {
                // cancel() is run on its own thread, with a 10000 ms limit, so a cancel that
                // blocks on the socket cannot hold this caller, which still owns mSendingLock.
                new Thread() {
                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }
                }.start();

                // Whether cancel() returned or the 10 s ran out, the thread is interrupted and the
                // reference cleared, so the next open starts with a new thread.
                mSetupThreadCancelCondition.block(10000);
                mSetupThreadCancelCondition.close();
                try {
                    mSetupConnectionThread.interrupt();
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                mSetupConnectionThread = null;
            }
            //sleep
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--" + "connecting bluetooth failed");
            mSendingLock.unlock();
            // A failed open whose wait lasted more than 59000 ms, close to the 60 s
            // mOpeningBreakTimeout, is reported as -3, which callers can read as a timeout; a
            // shorter wait, or an early wake from mSetupConnectionCondition, is reported as -2.
            if (waitingTime > 59000L) {
                return -3;
            } else
                return -2;
        }

    }

    private short needPair = -1;
    private short needPair_adjust = -1;

    private boolean mSetupConnectionSuccess = false;
}
