package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CommData;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.btprotocol.comm.api.FrameUtil;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Maintains the Bluetooth link to the terminal. It runs device discovery, follows adapter power
 * state, and watches for disconnects of the connected device. Broadcast receivers run on whichever
 * thread delivers them, and they hand work to the control handler instead of acting on the link
 * directly.
 */
public class BluetoothManager extends CommunicationManagerBase
{
    public final static int FRAME_NOT_OVER = 1;

    private static final String DEBUG_TAG = "BluetoothCommManager";

    private static final String TAG_BLUETOOTH_STRING = "bluetooth";

    private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    private static final String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

    private static final String PATH_RESOURCE_STRING = "com/alnolix/btprotocol/comm/api/BluetoothCommParams.xml";

    public static final int MODE_MASTERSLAVE = 0;

    public static final int MODE_DUPLEX = 1;

    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;

    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;

    public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;

    public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;

    public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;

    public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;

    public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;

    public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;

    public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;

    public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;

    public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;

    public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;

    public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;

    public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;

    public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;

    public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;

    public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;

    public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

    public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

    /**
     * Frame parse error codes live in a separate range from the DOWNLOAD_ERROR_ codes, even though
     * -1 to -5 appear in both. Check which API returned a value before reading it.
     */
    public static final int FRAME_STX_ERROR = -1;

    public static final int FRAME_LENGTH_ERROR = -2;

    public static final int FRAME_TYPE_ERROR = -3;

    public static final int FRAME_LRC_ERROR = -4;

    public static final int FRAME_ETX_ERROR = -5;

    public static final int FRAME_IGNORE_ERROR = -11;

    public static final int FRAME_NUMBER_ERROR = -12;

    public static final int FRAME_PROTOCOL_ERROR = -13;

    public static final int FRAME_DATA_ERROR = -14;

    public static final int FRAME_REPEAT = 11;

    public static final int FRAME_SUB = 12;

    /**
     * MESSAGE_READ and PARA share the value 2, so a value alone cannot tell them apart.
     */
    public static final int MESSAGE_READ = 2;

    public static final int PARA = 2;

    /**
     * File type codes. They are not in value order: FONT is 4 and sits after BTFW (8). CTRL is 0.
     */
    public static final int USER = 1;

    public static final int UNS = 3;

    public static final int USCFG = 5;

    public static final int DBCFG = 6;

    public static final int PROMPT = 7;
    public static final int BTFW = 8;
    public static final int FONT = 4;

    public static final int GM = 9;

    public static final int NEWLAND = 50;

    public static final int CTRL = 0;
    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1;
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;
    private static boolean TestMode_notDelay = false;

    private static Context mContext = null;

    private static String libManagerVersion = "1.6.8.0121";

    /**
     * Upper bound for resending a frame; repeatCount and repeatCount_wrongACK count against it.
     */
    private static final int REPEAT_TIMES_MAX = 3;

    /**
     * Parser states, one per field, in the order the fields arrive on the wire. The frame number
     * and the length are each split into a high byte and a low byte, so each is a 16-bit value.
     */
    private enum FrameState
    {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private enum BluezSearchDeviceState
    {
        NOTSTART, START
    }

    /**
     * Start and end markers for a frame; ETB is also defined for frame parsing.
     */
    private static final byte STX = 0x02;

    private static final byte ETX = 0x03;

    private static final byte ETB = 0x17;

    private static final int MSGWHAT_BLUETOOTHADAPTER = 1;

    /**
     * Shares the value 1 with MSGWHAT_BLUETOOTHADAPTER. Keep the two on separate handlers.
     */
    private static final int MSGWHAT_SEARCH_COMPLETE = 1;

    private static final int STATE_DISCONNECT = 0;

    private static final int STATE_CONNECTING = 1;

    private static final int STATE_CONNECTED = 2;

    private static final int STATE_SENDING = 3;

    private static final int STATE_RECVING = 4;

    private static final int STATE_CANCEL = 5;

    private static final int STATE_CLOSING = 6;

    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    private static int mOpenFailedBlockCounts = 0;
    // seconds
    private static int mOpeningBreakTimeout = 60;
    public static PasskeyCallBack passkeyCb = null;

    public static interface PasskeyCallBack
    {
        public void onPasskey(int status);
    }

    public static int mPassKey = 0;

    /**
     * The standard Serial Port Profile UUID used for RFCOMM sockets.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static boolean bNoWaitAclDisconnectBroadcast = false;

    private boolean bAbroadVersion = true;

    private BluetoothAdapter mBtAdapter;

    private int mDeviceState;

    private Lock mSendingLock = null;

    private Lock msocketLock = null;

    /**
     * open or not
     */
    private boolean mOpenState = false;

    private boolean mSendingState = false;

    private boolean mSetupConnectionSuccess = false;

    private ConditionVariable mSetupConnectionCondition = null;

    private ConditionVariable mSetupBondCondition = null;

    /**
     * this object is used for closeDevice block
     */
    private ConditionVariable mCloseDeviceCondition = new ConditionVariable();

    private ConditionVariable mShutDownCondition = null;

    private int mCancelCount = 0;

    private int mShutDownCount = 0;

    // timeout
    private long mAckTimeout = 1 * 1000;

    private long mDataTimeout = 5 * 1000;

    private CommunicationCallBack mCallback = null;

    private HandlerThread broadcastThread = null;

    private Handler broadcastHandler = null;

    /**
     * The defaults cover the whole short range, so no device is filtered out until the bounds are
     * narrowed.
     */
    private short mLowRSSI = Short.MIN_VALUE;

    private short mHighRSSI = Short.MAX_VALUE;

    private HandlerThread broadcastThreadConnect = null;

    private Handler broadcastHandlerConnect = null;

    private boolean ConnectStateReceiverRegistered = false;

    private boolean readBlockFlag = false;

    private boolean openFailedReturned = false;

    private boolean bondedLastTime = false;

    private boolean lrcError = false;

    private boolean isSearchComplete = false;

    private boolean lastStateIsConnected = false;

    private short rfCommMethod = -1;

    private short sleepTime = -1;

    private short needPair = -1;

    private short needPair_adjust = -1;

    private SetupConnectionThread mSetupConnectionThread = null;

    private ExchangeThread mExchangeThread = null;

    private CtrlThread mCtrlThread = null;

    private Handler mCtrlHandler = null;

    private UnpackDataThread mUnpackDataThread = null;

    private Handler mUnpackDataHandler = null;

    private ConditionVariable mSetupThreadCancelCondition = null;

    private BluetoothCommParam mBluetoothCommParameter = null;

    private int repeatCount = 0;

    private int repeatCount_wrongACK = 0;

    private ConditionVariable mDownloadSendCondVar = null;

    private CommData commdata = null;

    // FRAME NUMBER INIT VALUE
    private int mRcvDataFrameNumNow = 75536;

    private int mRcvDataFrameNumLast = 75536;

    private String pinCode = "0000";

    private boolean needSetpin = false;

    private boolean defaultNeedSetpin = false;

    private String identifiers = null;

    private boolean reconnected = false;

    private int reconnectSendRepeatCount = 0;

    private boolean userCloseDevice = false;

    private boolean closeDevice = false;

    private Timer mWaitAckTimeoutTimer = null;

    private Timer mWaitDataTimeoutTimer = null;

    private long mTransferTimeStart = 0;

    private int commMode = -1;

    private boolean isExchanging = false;

    private boolean isreconnectOpen = false;

    private BluetoothDevice btDevice = null;

    private BluetoothDevice btDeviceCmp = null;

    private int creabBondCount = 0;

    private int bondState = 0;

    private boolean isOpenWithPara = false;

    private Timer mScanTimeoutTimer = null;

    private Set<BluetoothDevice> bondedDevices = null;

    private FrameState curUnpackState = FrameState.STX;

    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();

    private ArrayList<Byte> dataList = new ArrayList<Byte>();

    private CommFrame commFrame = null;

    private byte calcLRC = 0;

    private Object unpackObjectLock_data = new Object();

    private Object reconnectObjectLock = new Object();

    private boolean needWaitDataTimeout = true;

    private boolean isBreakOpenProcess = false;

    private boolean pairing = false;

    private boolean mCanSendFlag = false;

    private int mDeviceState_temp = -1;
    /** device out broadcast path of communicate module when discover device */
    private DeviceSearchListener sDeviceSearchListener = null;

    /** device map and it's discover whether it's been discovered */
    private Map<String, String> sBtDevMap = null;

    private boolean sOpenBluetoothSuccess = false;

    /** Condition varible when to open bluetooth. */
    private ConditionVariable sOpenBluetoothCondition = null;

    private Context sSearchDeviceContext = null;

    /** search state,update when search device */
    private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

    private FrameUtil frameUtil = new FrameUtil();

    private android.bluetooth.BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Created on the main looper, so discovery completion is always reported from the main thread.
     */
    private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
            Looper.getMainLooper());

    private class bluetoothSearchHandler extends Handler
    {

        public bluetoothSearchHandler(Looper mLooper)
        {
            super(mLooper);
        }

        // 处理收到的数据
        @Override
        public void handleMessage(Message msg)
        {
            // isSearchComplete lets discoverComplete fire only once per search, whether a timeout
            // message or the DISCOVERY_FINISHED broadcast gets here first.
            synchronized (btSearchObjectLock)
            {
                switch (msg.what)
                {
                    case MSGWHAT_SEARCH_COMPLETE:
                        if (sDeviceSearchListener != null)
                        {
                            BluetoothLog
                                    .w(DEBUG_TAG,
                                            "complete search because stopDiscovery or timeout!"
                                                    + " isSearchComplete:"
                                                    + isSearchComplete);
                            if (!isSearchComplete)
                            {
                                isSearchComplete = true;
                                sDeviceSearchListener.discoverComplete();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private Object btSearchObjectLock = new Object();

    private final BroadcastReceiver sReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();
            if (sSearchState == BluezSearchDeviceState.START
                    && BluetoothDevice.ACTION_FOUND.equals(sAction))
            {

                // If the RSSI extra is absent, getShort returns 0. With the default bounds that
                // value still passes the filter.
                short rssi = intent.getExtras().getShort(
                        BluetoothDevice.EXTRA_RSSI);

                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                BluetoothLog.w(DEBUG_TAG, "find Device:" + device.getName()
                        + ",address:" + device.getAddress() + ",rssi:" + rssi);
                if (rssi < mLowRSSI || rssi > mHighRSSI)
                {
                    BluetoothLog.e(DEBUG_TAG, "rssi not between:"
                            + mLowRSSI + " and " + mHighRSSI);
                    return; // 注意这里一取消，就退出了
                }

                // BluetoothDevice.getType needs API level 18 or higher.
                BluetoothLog.w(DEBUG_TAG,
                        " api level>=18,level=:" + Build.VERSION.SDK_INT);
                int deviceType = device.getType();
                BluetoothLog.w(DEBUG_TAG, " device type:" + deviceType);
                // Classic, dual-mode and unknown-type devices are always reported. LE-only devices
                // are reported only in test mode, with a "-LE-4.0" suffix added to the name.
                if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC
                        || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL
                        || deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
                {
                    // Duplicates are detected by address, which is stored as the map value. The
                    // map key is the name.
                    if (!sBtDevMap.containsValue(device.getAddress()))
                    {
                        if (sDeviceSearchListener != null)
                        {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            devInfo.setRSSI(rssi);
                            
                            // When bondedDevices is null, the paired status is left unset rather
                            // than reported as false.
                            if (bondedDevices != null)
                            {
                        		if(bondedDevices.contains(device))
                        		{
                        			devInfo.setBtPairedStatus(true);
                            		BluetoothLog.d(DEBUG_TAG , "this device paired");
                        		}
                            	else
                            	{
                            		devInfo.setBtPairedStatus(false);
                            		BluetoothLog.d(DEBUG_TAG , "this device not paired");
                            	}
                        	}
                        	else
                        	{
                        		BluetoothLog.d(DEBUG_TAG , "bondedDevices=null");
                        	}
                            sDeviceSearchListener
                                    .discoverOneDevice(devInfo);
                            // Recorded only after the listener has been told, and only when a
                            // listener exists. With no listener, the same device is examined again
                            // on every ACTION_FOUND.
                            sBtDevMap.put(device.getName(),
                                    device.getAddress());
                        }
                    }
                    else
                    {
                        BluetoothLog.e(DEBUG_TAG, "Repeat find Device:"
                                + device.getName());
                    }
                }
                else
                {
                    BluetoothLog.w(DEBUG_TAG, "isTestMode=" + isTestMode);
                    if (isTestMode)
                    {
                        String name = "";
                        name = device.getName() + "-LE-4.0";
                        BluetoothLog.w(DEBUG_TAG, "find Device:" + name
                                + ",address:" + device.getAddress());
                        if (!sBtDevMap.containsValue(device.getAddress()))
                        {
                            if (sDeviceSearchListener != null)
                            {
                                DeviceInfo devInfo = new DeviceInfo();
                                devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                                devInfo.setName(name);
                                devInfo.setIdentifier(device.getAddress());
                                devInfo.setRSSI(rssi);
                                
                                if (bondedDevices != null)
                                {
                            		if(bondedDevices.contains(device))
                            		{
                            			devInfo.setBtPairedStatus(true);
                                		BluetoothLog.d(DEBUG_TAG , "this device paired");
                            		}
                                	else
                                	{
                                		devInfo.setBtPairedStatus(false);
                                		BluetoothLog.d(DEBUG_TAG , "this device not paired");
                                	}
                            	}
                            	else
                            	{
                            		BluetoothLog.d(DEBUG_TAG , "bondedDevices=null");
                            	}
                                
                                sDeviceSearchListener
                                        .discoverOneDevice(devInfo);
                                sBtDevMap.put(name, device.getAddress());
                            }
                        }
                        else
                        {
                            BluetoothLog.e(DEBUG_TAG,
                                    "Repeat find Device:"
                                            + name);
                        }
                    }
                }

            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(sAction))
            {
                // Search state moves to START only when the adapter confirms that discovery began.
                // Found and finished broadcasts are ignored until then.
                BluetoothLog.e(DEBUG_TAG, "start search!");
                updateSearchState(BluezSearchDeviceState.START);
            }
            else if (sSearchState == BluezSearchDeviceState.START
                    && BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                            .equals(sAction))
            {
				
				// Cancels the scan timeout so it cannot post a second completion after this one.
				if(mScanTimeoutTimer != null)
				{
					BluetoothLog.w(DEBUG_TAG, "cancel mScanTimeoutTimer--11");
					mScanTimeoutTimer.cancel();
					mScanTimeoutTimer = null;
				}
				
                if (sSearchDeviceContext == null)
                {
                    BluetoothLog
                            .e(DEBUG_TAG,
                                    "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                }
                else
                {
                    try
                    {
                        // The receiver unregisters itself when discovery ends.
                        // IllegalArgumentException means it was already unregistered elsewhere.
                        sSearchDeviceContext.unregisterReceiver(sReceiver);
                    }
                    catch (IllegalArgumentException e)
                    {
                        BluetoothLog.w(DEBUG_TAG,
                                "Receiver not registered--6--");
                    }
                    catch (Exception e)
                    {
                        BluetoothLog.w(DEBUG_TAG,
                                "--unknown Exception catched--8--");
                    }
                }
                // Reset before notifying the listener, so a new search started from
                // discoverComplete begins from NOTSTART.
                updateSearchState(BluezSearchDeviceState.NOTSTART);
                BluetoothLog
                        .w(DEBUG_TAG,
                                "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!"
                                        + " isSearchComplete:" + isSearchComplete);
                if (sDeviceSearchListener != null)
                {
                    if (!isSearchComplete)
                    {
                        BluetoothLog.w(DEBUG_TAG, "complete search!");
                        isSearchComplete = true;
                        sDeviceSearchListener.discoverComplete();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                /* bluetooth adapter's state change broadcast */
                final int bluezState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (bluezState)
                {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothLog.e(DEBUG_TAG, "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothLog.e(DEBUG_TAG, "STATE_TURNING_OFF");
                        break;
                    // The flag must be set before the condition opens, so the thread waiting on
                    // sOpenBluetoothCondition sees success once it wakes. The condition must be
                    // created before this receiver is registered.
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLog.e(DEBUG_TAG, "STATE_ON");
                        sOpenBluetoothSuccess = true;
                        sOpenBluetoothCondition.open();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothLog.e(DEBUG_TAG, "STATE_TURNING_ON");
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Broadcast Receiver that detects connection state changes and ACL
     * disconnects of the connected device
     */
    private BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothLog.e(DEBUG_TAG,
                    "receive disconnect state change broadcast:"
                            + intent.getAction());
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts without a device are ignored.
            if (device == null)
            {
                BluetoothLog.w(DEBUG_TAG, "device is null");
                return;
            }
            BluetoothLog.e(DEBUG_TAG, "BluetoothDevice=" + device);
            BluetoothLog.e(DEBUG_TAG, "btDeviceCmp=" + btDeviceCmp);
            // btDeviceCmp is cleared on user close. After that, disconnect broadcasts are dropped
            // instead of triggering a close a second time.
            if (btDeviceCmp == null)
            {
                BluetoothLog.e(DEBUG_TAG,
                        "btDeviceCmp==null,user close, so exit");
                return;
            }
            else if (!btDeviceCmp.equals(device))
            {
                BluetoothLog
                        .e(DEBUG_TAG,
                                "BluetoothDevice is not equal last,exit");
                return;
            }
            else
            {
                BluetoothLog.w(DEBUG_TAG,
                        "BluetoothDevice equal last,coutinue...");
            }
            if (intent.getAction().equals(CONNECT_STATE_REQUEST))
            {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.ERROR);
                BluetoothLog.w(DEBUG_TAG,
                        "ACTION_CONNECTION_STATE_CHANGED state =" + state);
                switch (state)
                {
                    case BluetoothAdapter.STATE_CONNECTING:
                        BluetoothLog.e(DEBUG_TAG, "STATE_CONNECTING");
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        BluetoothLog.e(DEBUG_TAG, "STATE_CONNECTED");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        BluetoothLog.e(DEBUG_TAG, "STATE_DISCONNECTING");
                        break;
                    // arg1 = 20 asks the control thread to close the connection. A disconnect can
                    // arrive as both this broadcast and ACL_DISCONNECTED, so the control thread
                    // may receive 20 twice.
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        BluetoothLog
                                .e(DEBUG_TAG, "disconnect state change--STATE_DISCONNECTED");
                        if (mCtrlHandler != null)
                        {
                            Message msg = mCtrlHandler.obtainMessage();
                            // close the control connection
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            }
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
           	{
           		BluetoothLog.w(DEBUG_TAG,
                                   "receive disconnect state change broadcast:" + BluetoothDevice.ACTION_ACL_DISCONNECTED);
                   if (mCtrlHandler != null)
                   {
                       Message msg = mCtrlHandler.obtainMessage();
                       // close the control connection
                       msg.arg1 = 20;
                       msg.obj = null;
                       msg.sendToTarget();
                   }
                   // closeDevice marks a close in progress. Opening mCloseDeviceCondition releases
                   // the closing thread once the link has actually dropped.
                   if (closeDevice && mCloseDeviceCondition != null)
                   {
                       BluetoothLog
                               .w(DEBUG_TAG,
                                       "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                       mCloseDeviceCondition.open();
                   }
           	}
        }
    };

}
