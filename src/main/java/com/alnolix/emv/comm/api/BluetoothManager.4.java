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

public class BluetoothManager extends CommunicationManagerBase {
    private static final byte STX = 0x02;
    private static int mOpeningBreakTimeout = 60;// 打开连接时，防止长时间配对的超时时间，单位秒
    private static Context mContext;
    private BluetoothAdapter mBtAdapter;
    private Lock mSendingLock = null;
    private Lock msocketLock = null;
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

    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI,
        FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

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
     * Opens a master/slave link to the device at the given MAC and blocks until it is connected,
     * fails or times out. Returns 0 when open (or already open), -1 for an invalid address, -3
     * when the connection wait ran past 59 seconds, and -2 for every other failure. mSendingLock
     * is held for the whole call, so every return path must unlock it first.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam) {

        mSendingLock.lock();
        // A second call on an already-open link is a no-op that returns 0. None of the state below
        // is reset.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

        commMode = 0;
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        this.isSearchComplete = true;
        super.stopSearchDevices();
        this.identifiers = identifiers;
        this.reconnected = false;
        this.repeatCount = 0;
        this.reconnectSendRepeatCount = 0;
        this.mDeviceState_temp = -1;
        this.isreconnectOpen = false;
        mSetupBondCondition = new ConditionVariable();
        creabBondCount = 0;
        isBreakOpenProcess = false;
        this.readBlockFlag = false;
        pairing = false;
        msocketLock = new ReentrantLock();
        closeDevice = false;
        this.openFailedReturned = false;
        this.lrcError = false;
        this.lastStateIsConnected = false;
        bondState = 0;
        needPair_adjust = -1;
        this.isOpenWithPara = true;

        //Scan Timeout
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        // 重置解包状态
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = 0;
        }

        // The address is validated before getRemoteDevice, which would otherwise throw on a
        // malformed MAC.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal," + identifiers);
            this.mSendingLock.unlock();
            return -1;
        }
        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDevice = null;
        btDevice = mBtAdapter.getRemoteDevice(identifiers);
        this.btDevice = btDevice;
        this.btDeviceCmp = btDevice;

        // Bluetooth is switched on here when it is off. The state-change receiver is registered
        // before enable() so the ON broadcast cannot be missed.
        if (!mBtAdapter.isEnabled()) {//如果蓝牙没有打开，则打开
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
            HandlerThread bluetoothOPThread = null;
            Handler bluetoothOPHandler = null;
            bluetoothOPThread = new HandlerThread("BluetoothOPThread");
            bluetoothOPThread.start();
            bluetoothOPHandler = new Handler(bluetoothOPThread.getLooper());
            //注册广播,捕获BluetoothAdapter.ACTION_STATE_CHANGED
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, bluetoothOPHandler);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
                bluetoothOPThread.quit();
                this.mSendingLock.unlock();
                return -2;
            } catch (Exception e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                bluetoothOPThread.quit();
                this.mSendingLock.unlock();
                return -2;
            }

            boolean openSuccess_temp = false;
            openSuccess_temp = mBtAdapter.enable();
            if (openSuccess_temp == false) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
                }
                bluetoothOPThread.quit();
                this.mSendingLock.unlock();
                return -2;
            }

            // Waits up to 10 s for the receiver to report the adapter state. sOpenBluetoothSuccess
            // decides whether to continue even when the wait times out.
            this.sOpenBluetoothCondition.block(10000);
            // Closes the condition so the next open waits again instead of passing straight
            // through.
            this.sOpenBluetoothCondition.close();
            //注销广播
            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
            }
            bluetoothOPThread.quit();
            if (!sOpenBluetoothSuccess) {
                this.mSendingLock.unlock();
                return -2;
            }
        }

        // An ongoing discovery is cancelled first, because it slows down connection setup.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }
        this.broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
        this.broadcastThread.start();
        this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
        // 注册蓝牙广播,捕获 "android.bluetooth.device.action.PAIRING_REQUEST"
        IntentFilter tempIntentFilter = new IntentFilter();
        tempIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        tempIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered with the highest priority so the pairing request reaches it
        // first.
        tempIntentFilter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(this.bluetoothPairingRequest, tempIntentFilter, null, broadcastHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
            this.broadcastThread.quit();
            this.mSendingLock.unlock();
            return -2;
        } catch (Exception e3) {
            e3.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            this.broadcastThread.quit();
            this.mSendingLock.unlock();
            return -2;
        }

        this.userCloseDevice = false;
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // The disconnect receiver is registered only once across opens. The unregister call before
        // it clears any stale registration, and an IllegalArgumentException there just means none
        // existed.
        if (!ConnectStateReceiverRegistered)
        {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
            }
            this.broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
            this.broadcastThreadConnect.start();
            this.broadcastHandlerConnect = new Handler(this.broadcastThreadConnect.getLooper());
            // 注册蓝牙广播,捕获BluetoothDevice.ACTION_ACL_DISCONNECTED
            tempIntentFilter = new IntentFilter();
            tempIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            tempIntentFilter.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(this.bluetoothConnectStateRequest, tempIntentFilter, null, broadcastHandlerConnect);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
                // On failure, both receiver threads and the pairing receiver that was already
                // registered are released before returning.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(this.bluetoothPairingRequest);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }

                broadcastThreadConnect.quit();
                this.mSendingLock.unlock();
                return -2;
            } catch (Exception e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(this.bluetoothPairingRequest);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }

                broadcastThreadConnect.quit();
                this.mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }


        // Applies the parameter set to use for this connection attempt.
        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(btDevice);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

        // needPair == 0 skips createBond entirely and connects straight away.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
            setDeviceState(1);
        } else {
            if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    // If createBond returns false, the connection is still attempted rather than
                    // aborted. Only a bond that was started and did not reach BOND_BONDED fails
                    // here.
                    if (ClsUtils.createBond(btDevice.getClass(), btDevice) == false) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                        // Waits up to 40 s for the bond to finish. The bond state is read again
                        // afterwards rather than trusted from the signal, because the wait may
                        // simply have timed out.
                        mSetupBondCondition.block(40000);
                        mSetupBondCondition.close();
                        mSetupBondCondition = null;
                        // When bonding has not completed, everything that was registered is torn
                        // down and the open fails with -2.
                        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            broadcastThread.quit();
                            try {
                                mContext.unregisterReceiver(this.bluetoothPairingRequest);
                            } catch (IllegalArgumentException e) {
                                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                            }
                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                            }
                            //注销广播
                            try {
                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                ConnectStateReceiverRegistered = false;
                            } catch (IllegalArgumentException e) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                            }
                            setDeviceState(0);
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                                SetupConnectionThread thread_temp = mSetupConnectionThread;
                                try {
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
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
                            mSendingLock.unlock();
                            return -2;
                        }
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(this.bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                        }
                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                        }
                        //注销广播
                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                        }
                        setDeviceState(0);
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e1);
                            }
                            mSetupConnectionThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(1);
                }
            } else {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(1);
            }
        }
        long time_temp = System.currentTimeMillis();
        // Waits at most mOpeningBreakTimeout seconds (60 by default, so 60000 ms) for
        // SetupConnectionThread to signal. The elapsed time is measured so that a timed-out wait
        // can be told apart from an early failure when choosing the return code.
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long timeSpend = System.currentTimeMillis() - time_temp;

        // Once the wait ends, pairing requests no longer need to be handled.
        broadcastThread.quit();
        try {
            this.mContext.unregisterReceiver(this.bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }

        // Even after a successful connection, a break requested by the user during the wait wins.
        // In that case resources are released and -2 is returned.
        if (mSetupConnectionSuccess) {
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                this.mSendingLock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int ret = 0;
            // The open state and the ability to send are set only after the control and unpack
            // threads have been started.
            mOpenState = true;
            mSendingState = false;
            mCanSendFlag = true;
            mSetupConnectionThread = null;
            setDeviceState(2);
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
            mSendingLock.unlock();
            return ret;
        } else {
            // On failure the disconnect receiver is removed as well, and openFailedReturned marks
            // this attempt as already answered.
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess=" + mSetupConnectionSuccess);
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
            }
            //注销广播
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
            }
            this.openFailedReturned = true;
            setDeviceState(0);
            if (mSetupConnectionThread != null) {
                // 在单独线程中取消连接线程，最多等待10秒
                new Thread() {
                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }
                }.start();
                mSetupThreadCancelCondition.block(10000);
                mSetupThreadCancelCondition.close();

                SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                mSetupConnectionThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
            mSendingLock.unlock();
            // A wait that used nearly the whole 60 s window (over 59000 ms) is reported as -3. A
            // failure that arrived earlier is reported as -2. If mOpeningBreakTimeout is changed,
            // this threshold no longer matches it.
            if (timeSpend > 59000L) {
                return -3;
            } else {
                return -2;
            }
        }
    }
}
