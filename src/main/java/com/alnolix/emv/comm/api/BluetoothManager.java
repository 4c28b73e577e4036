package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alnolix.audiodriver.comm.setting.CommParamLoader;
import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.CommData;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.btprotocol.comm.api.FrameParseException;
import com.alnolix.btprotocol.comm.api.FrameUtil;
import com.alnolix.btprotocol.comm.api.ResultCode;
import com.alnolix.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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


    /**
     * Handles pairing requests and bond state changes for the device being opened
     */
    private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothLog.e("BluetoothCommManager", "receive PairingRequest Broadcast:" + intent.getAction());
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (device == null)
            {
                BluetoothLog.w("BluetoothCommManager", "device is null");
                return;
            }
            BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + String.valueOf(BluetoothManager.this.btDeviceCmp));
            if (BluetoothManager.this.btDeviceCmp == null)
            {
                BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
                return;
            }
            if (!BluetoothManager.this.btDeviceCmp.equals(device))
            {
                BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
            if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST"))
            {
                BluetoothLog.w("BluetoothCommManager", "PairingRequest");
                BluetoothManager.this.pairing = true;
                int pairingVariant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
                BluetoothLog.w("BluetoothCommManager", "Pair type=" + pairingVariant);
                // passkey confirmation (2) or display passkey (4): hand the passkey to the callback
                if (pairingVariant == 2 || pairingVariant == 4)
                {
                    int passkey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY", Integer.MIN_VALUE);
                    if (passkey == Integer.MIN_VALUE)
                    {
                        BluetoothLog.w("BluetoothCommManager",
                                "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
                        int pairingKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY",
                                Integer.MIN_VALUE);
                        if (pairingKey == Integer.MIN_VALUE)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
                        }
                        else
                        {
                            BluetoothLog.w("BluetoothCommManager", "strPasskey received");
                            if (BluetoothManager.passkeyCb != null)
                            {
                                BluetoothManager.mPassKey = pairingKey;
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        BluetoothManager.passkeyCb.onPasskey(BluetoothManager.mPassKey);
                                    }
                                }.start();
                            }
                            else
                            {
                                BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
                            }
                        }
                    }
                    else
                    {
                        BluetoothLog.w("BluetoothCommManager", "strPasskey received");
                        if (BluetoothManager.passkeyCb != null)
                        {
                            BluetoothManager.mPassKey = passkey;
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    BluetoothManager.passkeyCb.onPasskey(BluetoothManager.mPassKey);
                                }
                            }.start();
                        }
                        else
                        {
                            BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
                        }
                    }
                }
                try
                {
                    if (BluetoothManager.this.needSetpin)
                    {
                        String pin = BluetoothManager.this.pinCode;
                        BluetoothLog.w("BluetoothCommManager", "needSetpin=true--user ready setpin");
                        if (pairingVariant == 0)
                        {
                            if (!ClsUtils.setPin(device.getClass(), device, pin))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPin fail");
                            }
                        }
                        else if (pairingVariant == 1)
                        {
                            if (!ClsUtils.setPasskey(device.getClass(), device, pin))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
                            }
                        }
                        else if (pairingVariant == 2)
                        {
                            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                            }
                        }
                        else if (pairingVariant == 3)
                        {
                            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                            }
                        }
                        else if (pairingVariant != 4)
                        {
                            if (pairingVariant == 5)
                            {
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin))
                                {
                                    BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
                                }
                            }
                            else
                            {
                                BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
                            }
                        }
                    }
                    else if (BluetoothManager.this.defaultNeedSetpin)
                    {
                        // default pin is the last four characters of the device name
                        String pin = device.getName().substring(device.getName().length() - 4);
                        BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
                        if (pairingVariant == 0)
                        {
                            if (!ClsUtils.setPin(device.getClass(), device, pin))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPin fail");
                            }
                        }
                        else if (pairingVariant == 1)
                        {
                            if (!ClsUtils.setPasskey(device.getClass(), device, pin))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
                            }
                        }
                        else if (pairingVariant == 2)
                        {
                            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                            }
                        }
                        else if (pairingVariant == 3)
                        {
                            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            {
                                BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                            }
                        }
                        else if (pairingVariant != 4)
                        {
                            if (pairingVariant == 5)
                            {
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin))
                                {
                                    BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
                                }
                            }
                            else
                            {
                                BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
                            }
                        }
                    }
                    else
                    {
                        BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
                    }
                }
                catch (Exception e)
                {
                    BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
                    e.printStackTrace();
                }
            }
            else if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED"))
            {
                BluetoothLog.w("BluetoothCommManager",
                        "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + device.getBondState());
                switch (device.getBondState())
                {
                    case 10: // BOND_NONE
                    {
                        BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded");
                        BluetoothManager.this.bondState = 10;
                        if (BluetoothManager.this.isBreakOpenProcess)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "BOND_NONE--no bonded--isBreakOpenProcess="
                                    + BluetoothManager.this.isBreakOpenProcess);
                            if (BluetoothManager.this.mSetupBondCondition != null)
                            {
                                BluetoothManager.this.mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            }
                            break;
                        }
                        BluetoothLog.w("BluetoothCommManager",
                                "BOND_NONE--no bonded--isBreakOpenProcess="
                                + BluetoothManager.this.isBreakOpenProcess);
                        try
                        {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        BluetoothLog.w("BluetoothCommManager",
                                "BOND_NONE--no bonded--pairing=" + BluetoothManager.this.pairing);
                        if (!BluetoothManager.this.pairing)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "BOND_NONE--no bonded--creatBondCount=" + BluetoothManager.this.creabBondCount);
                            // no pairing request came: retry createBond a limited number of times
                            if (BluetoothManager.this.creabBondCount < 6)
                            {
                                try
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "BOND_NONE--no bonded--createBond again...");
                                    BluetoothManager manager = BluetoothManager.this;
                                    manager.creabBondCount = manager.creabBondCount + 1;
                                    if (!ClsUtils.createBond(BluetoothManager.this.btDevice.getClass(),
                                            BluetoothManager.this.btDevice))
                                    {
                                        BluetoothLog.e("BluetoothCommManager",
                                                "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                    }
                                    break;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    BluetoothLog.e("BluetoothCommManager",
                                            "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                    break;
                                }
                            }
                            if (BluetoothManager.this.mSetupBondCondition != null)
                            {
                                BluetoothManager.this.mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            }
                            break;
                        }
                        BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
                        if (BluetoothManager.this.mSetupBondCondition != null)
                        {
                            BluetoothManager.this.mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                        }
                        break;
                    }
                    case 11: // BOND_BONDING
                    {
                        BluetoothLog.w("BluetoothCommManager", "BOND_BONDING--is bonding......");
                        BluetoothManager.this.bondState = 11;
                        break;
                    }
                    case 12: // BOND_BONDED
                    {
                        BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--finish bonding");
                        BluetoothManager.this.bondState = 12;
                        if (BluetoothManager.this.mSetupBondCondition != null)
                        {
                            BluetoothManager.this.mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    private final int SECTOR_SIZE = 4096;

    private final int BULK_SIZE = 1024;

    private final int DOWNLOAD_VENDOR_INGENICO = 0;

    private final int DOWNLOAD_VENDOR_NEWLAND = 1;

    private int downloadVendor = 0;

    private List<Byte> dataArray = new ArrayList<>();

    private ConditionVariable mDownLoadCondition = null;

    private byte[] downloadRcvData = new byte[512];

    private int downloadRcvLen = 0;

    private boolean downloadFlag = false;

    private boolean downloadSendFramFlag = false;

    private DownloadCallback dlCallback = null;

    private DownloadCallback dlCallback_temp = null;

    private int AllFileTotalFrame = 0;

    private int currentDownloadFrame = 0;

    private boolean isUnsFileDownload = false;

    private int tempValue1 = 0;

    private int tempValue2 = 0;

    private boolean bDownloadSuspend = false;

    private boolean bDownloadClear = false;

    private byte[] downloadFinishData = new byte[]{96, 85, 85, 85, 85};

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    private short frameLength = 0;

    private int frameNumber = 0;

    private CalibrateParamCallback mCpCallback = null;

    private String mCpCallbackInfo = null;

    private double mCpCallbackProgress = 0.0;

    private double mCpCallbackSum = 0.0;

    private BluetoothCommParam mBluetoothCommParam = null;

    private boolean isCalibrating = false;

    private boolean isStopCalibrate = false;

    /**
     * BluetoothManager construction function,
     * loads BluetoothCommParams.xml or falls back to default parameters
     * */
    public BluetoothManager(Context mContext)
    {
        Log.i("BluetoothCommManager", "*********************************************");
        Log.i("BluetoothCommManager", "Moby BluetoothManager version=" + libManagerVersion);
        Log.i("BluetoothCommManager", "*********************************************");
        BluetoothManager.mContext = mContext;
        mSendingLock = new ReentrantLock();
        sOpenBluetoothCondition = new ConditionVariable();
        mSetupConnectionCondition = new ConditionVariable();
        mSetupThreadCancelCondition = new ConditionVariable();
        mShutDownCondition = new ConditionVariable();
        sOpenBluetoothSuccess = false;
        mOpenState = false;
        mSendingState = false;
        curUnpackState = FrameState.STX;
        rawDataList.clear();
        dataList.clear();
        calcLRC = 0;
        if ((mBluetoothCommParameter = (BluetoothCommParam) new CommParamLoader<>("bluetooth")
                .LoadFromResource("com/alnolix/btprotocol/comm/api/BluetoothCommParams.xml")) == null)
        {
            mBluetoothCommParameter = new BluetoothCommParam();
        }
        BluetoothLog.w("BluetoothCommManager",
                "phone model=" + Build.MODEL + ",rfCommMethod=" + (int) mBluetoothCommParameter.XCP_getRfCommMethod()
                + ",SleepTime=" + (int) mBluetoothCommParameter.XCP_getSleepTime() + ",needPair="
                + (int) mBluetoothCommParameter.XCP_getNeedPair());
        mDownloadSendCondVar = new ConditionVariable();
        mCanSendFlag = false;
        try
        {
            // random initial frame number
            byte b = (byte) (new SecureRandom().nextInt() % 256);
            BluetoothLog.w("BluetoothCommManager", "creator fun--framNum = " + (int) b);
            frameUtil.init(2048, (short) b, (short) 0, (byte) 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setOpeningBreakTimeout(int mOpeningBreakTimeout)
    {
        BluetoothManager.mOpeningBreakTimeout = mOpeningBreakTimeout;
    }

    @Override
    public void setCallBack(CommunicationCallBack mCallback)
    {
        this.mCallback = mCallback;
    }

    @Override
    public CommunicationCallBack getCallBack()
    {
        return mCallback;
    }

    private void setContext(Context mContext)
    {
        BluetoothManager.mContext = mContext;
    }

    private Context getContext()
    {
        return mContext;
    }

    public static String getLibVersion()
    {
        return libManagerVersion;
    }

    public static short getRfCommMethodNum()
    {
        return TestMode_RfCommMethodNum;
    }

    public static short getNeedPair()
    {
        return TestMode_needPair;
    }

    public static short getSleepTime()
    {
        return TestMode_SleepTime;
    }

    public static void initOpenFailedBlockCounts(int mOpenFailedBlockCounts)
    {
        BluetoothManager.mOpenFailedBlockCounts = mOpenFailedBlockCounts;
    }

    public static int getOpenFailedBlockCounts()
    {
        return mOpenFailedBlockCounts;
    }

    public static boolean getTestMode()
    {
        return isTestMode;
    }

	/**
	 * Only takes effect when testMode is true; para 1 to 12 pick a pairing flag, RFCOMM method and
	 * sleep time, while 0, 13 and unknown values turn test mode back off. 13 also sets the
	 * no-delay flag.
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter:testMode=" + testMode
				+ ",para=" + para);
		isTestMode = testMode;// 设置测试模式变更
		if (isTestMode) {
			switch (para) {
			case 0:
				isTestMode = false;
				break;
			case 1:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 3000;
				break;
			case 2:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 1000;
				break;
			case 3:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 3000;
				break;
			case 4:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 3;
				TestMode_SleepTime = 1000;
				break;
			case 5:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 3000;
				break;
			case 6:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 1000;
				break;
			case 7:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 3000;
				break;
			case 8:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 1;
				TestMode_SleepTime = 1000;
				break;
			case 9:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 3000;
				break;
			case 10:
				TestMode_needPair = 0;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 1000;
				break;
			case 11:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 3000;
				break;
			case 12:
				TestMode_needPair = 1;
				TestMode_RfCommMethodNum = 2;
				TestMode_SleepTime = 1000;
				break;
			// Turns off test mode but keeps the no-delay flag set; the other test fields keep
			// their earlier values.
			case 13:// no delay 
			{
				isTestMode = false;
				TestMode_notDelay = true;
				BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter--user set no delay");
			}
				break;
			default:
				isTestMode = false;
				break;
			}
			BluetoothLog.w("BluetoothCommManager", "user set btParameter:needPair="
					+ TestMode_needPair + ",RfCommMethodNum="
					+ TestMode_RfCommMethodNum + ",SleepTime="
					+ TestMode_SleepTime);
		}
	}

	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.w("BluetoothCommManager", "setCloseNoWaitAclDisconnectBroadcast--enable="
				+ enable);
		bNoWaitAclDisconnectBroadcast = enable;
	}

	public static void setPasskeyCallback(
			PasskeyCallBack CallBack) {
		BluetoothLog
				.w("BluetoothCommManager", "setPasskeyCallback--CallBack=" + CallBack);
		passkeyCb = CallBack;
	}

	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices() {
		BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
		if (mContext == null) {
			BluetoothLog.w("BluetoothCommManager", "ctx==null");
			return null;
		}
		IntentFilter filter;
		ArrayList<DeviceInfo> mDeviceInfos;
		// If the adapter is off it is turned on here, waiting up to 10 s for the state broadcast
		// before the bonded list is read.
		if (!mBluetoothAdapter.isEnabled()) {
			boolean Op_isEnabled = false;
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread(
					"getBondedDevices-BluetoothOPThread");
			thread.start();
			Handler mHandler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				// The receiver runs on the helper thread's looper, not the caller's, because this
				// thread is about to block on the condition and could not deliver the broadcast
				// itself.
				mContext.registerReceiver(sBluezStateReceiver, filter, null,
						mHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "getBondedDevices-IllegalStateException--4-1-");
				thread.quit();
				return null;
			} catch (Exception e1) {
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				thread.quit();
				return null;
			}
			Op_isEnabled = mBluetoothAdapter.enable();// 开蓝牙
			// enable() returning false means the request was refused, so the state receiver is
			// removed at once instead of waiting for a broadcast that will not come.
			if (!Op_isEnabled) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				thread.quit();
				return null;
			}
			// Blocks for at most 10 s until the state receiver opens the condition; a timeout
			// falls through with sOpenBluetoothSuccess still as set by the receiver, so the result
			// check below decides whether to continue.
			sOpenBluetoothCondition
					.block(10000L);
			// Closing right after the wait re-arms the condition, so the next enable attempt
			// blocks again instead of passing straight through.
			sOpenBluetoothCondition.close();
			thread.quit();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			if (!sOpenBluetoothSuccess) {
				return null;
			}
		}
		mDeviceInfos = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> mBluetoothDevices = mBluetoothAdapter
				.getBondedDevices();
		if (mBluetoothDevices == null) {
			BluetoothLog.w("BluetoothCommManager",
					"system method getBondedDevices() return is null");
			return null;
		}
		for (BluetoothDevice mBluetoothDevice : mBluetoothDevices) {
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ mBluetoothDevice.getName() + ",address="
					+ mBluetoothDevice.getAddress());
			DeviceInfo device = new DeviceInfo();
			device.setName(mBluetoothDevice.getName());
			device.setIdentifier(mBluetoothDevice.getAddress());
			device.setBtPairedStatus(true);
			device.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			mDeviceInfos.add(device);
		}
		return mDeviceInfos;
	}

	/**
	 * Stores the RSSI bounds used for filtering; no check is made that low does not exceed high.
	 */
	public synchronized void SetRSSIParam(short low, short high) {
		mLowRSSI = low;
		mHighRSSI = high;
	}

	private int getDeviceState() {
		return mDeviceState;
	}

	private void setDeviceState(int iDeviceState) {
		mDeviceState = iDeviceState;
	}

	public synchronized int startDiscovery(
			CommunicationManagerBase.DeviceSearchListener dsl, long timeout,
			Context context) {
		Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");
		if (context == null || dsl == null) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
			// Return codes: 0 started, -1 no adapter, -2 Bluetooth could not be turned on, -3
			// receiver registration or discovery start failed, -4 null context or listener.
			return -4;
		}
		// A search still marked as running is torn down first: state goes back to NOTSTART and its
		// receiver is removed from the context it was registered with, before that context is
		// replaced below.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery()-1-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
				}
			}
		}
		// Listener, device map and completion flag are reset before the adapter check, so a -1
		// return still drops results from any earlier search.
		sSearchDeviceContext = context;
		sDeviceSearchListener = dsl;
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;
		if (mBluetoothAdapter == null) {
			return -1;
		}
		IntentFilter filter;
		if (!mBluetoothAdapter.isEnabled()) {
			boolean Op_isEnabled = false;
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread("BluetoothOPThread");
			thread.start();
			Handler mHandler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
						filter, null, mHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-1-");
				thread.quit();
				return -3;
			} catch (Exception e1) {
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				thread.quit();
				return -3;
			}
			Op_isEnabled = mBluetoothAdapter.enable();// 开蓝牙
			if (!Op_isEnabled) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				thread.quit();
				return -2;
			}
			// Same bounded 10 s wait as in getBondedDevices; the receiver must run on the helper
			// looper or this blocked thread would never see the state change.
			sOpenBluetoothCondition
					.block(10000L);
			sOpenBluetoothCondition.close();
			thread.quit();
			try {
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			if (!sOpenBluetoothSuccess) {
				return -2;
			}
		}
		bondedDevices = mBluetoothAdapter.getBondedDevices();
		// bondedDevices is only logged here; it is kept in the field for later use.
		for (BluetoothDevice mBluetoothDevice : bondedDevices) {
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ mBluetoothDevice.getName() + ",address="
					+ mBluetoothDevice.getAddress());
		}
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLog
					.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		// Unregisters first so the three registrations below never stack on a receiver left from
		// an earlier search; IllegalArgumentException here only means it was not registered.
		try {
			sSearchDeviceContext.unregisterReceiver(sReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
		}
		try {
			filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			sSearchDeviceContext.registerReceiver(sReceiver, filter);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");
			return -3;
		} catch (Exception e) {
			BluetoothLog
					.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return -3;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
		// Timeouts under 2000 ms are raised to 2000 ms, e.g. 500 becomes 2000, so a scan always
		// gets at least two seconds before ScanTimeoutTask stops it.
		if (timeout < 2000L) {
			timeout = 2000L;
		}
		// Only one timeout timer may be live; an old one would otherwise fire stopDiscovery in the
		// middle of this new search.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		mScanTimeoutTimer = new Timer();
		mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
		// The timeout timer is already scheduled when this fails; it stays armed, and its later
		// stopDiscovery only logs because the search state is never moved out of NOTSTART here.
		if (!mBluetoothAdapter.startDiscovery()) {
			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
				}
			}
			return -3;
		}
		Log.e("BluetoothCommManager", "startDiscovery was launched");
		return 0;
	}

	/**
	 * Public entry point, also called from ScanTimeoutTask on the Timer thread.
	 */
	public void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery() exposed");
		stopInternalDiscovery();
	}

	/**
	 * Synchronized so a stop from the timer thread and a stop from a caller cannot interleave with
	 * startDiscovery's setup.
	 */
	private synchronized void stopInternalDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState=" + sSearchState);
		// Stopping when no search is marked as running does nothing, so repeated or late timer
		// calls are harmless and send no second completion message.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isDiscovering()) {
					BluetoothLog
							.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDiscovery");
					boolean bCanceled = mBluetoothAdapter.cancelDiscovery();
					BluetoothLog.w("BluetoothCommManager", "BT discovery has cancelled="
							+ bCanceled);
				}
			}
			// State is reset before the completion message is posted, so a handler reacting to it
			// sees the search as already finished.
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if (sSearchDeviceContext == null) {
				BluetoothLog
						.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
				}
			}
			// message 1: search completed
			btSearchHandler.obtainMessage(1)
					.sendToTarget();
		} else {
			Log.w("[stopDiscovery]", "Not in discovery, nothing to do");
		}
	}

	private void updateSearchState(BluezSearchDeviceState state) {
		Log.i("[updateSearchState]", "Update to " + state);
		sSearchState = state;
	}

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

	/**
	 * Opens the bluetooth device with the given MAC address, pairing with the pin code if needed.
	 *
	 * @return 0 on success, -1 if the address is not legal, -2 on failure,
	 *         -3 if the connection setup took longer than 59 seconds
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode,CommunicationCallBack callback) {


		// Every exit path below must unlock this lock before returning; a missed unlock leaves
		// later open and send calls blocked.
		mSendingLock.lock();
		// An already-open manager returns 0 at once, so none of the state below is reset and no
		// pin code or callback is replaced.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");

		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");


		// Marking the search complete before stopping it keeps a running device search from
		// competing with the connection attempt.
		isSearchComplete = true;
		super.stopSearchDevices();
		needSetpin = true;

		this.pinCode = pinCode;
		this.identifiers = identifiers;
		this.mCallback = callback;
		reconnected = false;
		repeatCount=0;
		reconnectSendRepeatCount = 0;
		commMode = 1;
		mDeviceState_temp=-1;
		isreconnectOpen = false;
		
		// A fresh condition per open call, so a signal left over from an earlier bond attempt
		// cannot release the wait further down.
		mSetupBondCondition= new ConditionVariable();
		creabBondCount = 0;
		
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing=false;
		
		msocketLock = new ReentrantLock();
		closeDevice = false;
		
		openFailedReturned = false;
		

		lrcError = false;
		lastStateIsConnected = false;
		
		bondState = 0;
		
		needPair_adjust = -1;
		
		isOpenWithPara = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// The unpack state is reset under the same lock the unpack thread uses, so a half-parsed
		// frame from an earlier session is never continued.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}
		

		// The address is checked only after the state reset, so a rejected address still leaves
		// the fields above changed.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		// getRemoteDevice needs a valid address, which is why the address check comes first.
		mBtAdapter = mBluetoothAdapter;
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = device;
		btDeviceCmp = device;
		/* Bluetooth is not open, need to enable */

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThread_OpenBluetooth = new HandlerThread("BluetoothOPThread");
			broadcastThread_OpenBluetooth.start();
			Handler broadcastHandler_OpenBluetooth = new Handler(broadcastThread_OpenBluetooth.getLooper());

			IntentFilter filter = null;

			try {

				// A short pause before the state receiver is registered and the adapter is
				// enabled.
				Thread.sleep(200);

			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}

			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			try {
				// The state receiver is registered before enable() is called, so the adapter state
				// change cannot arrive before anything is listening for it.
				mContext.registerReceiver(sBluezStateReceiver, filter, null, broadcastHandler_OpenBluetooth);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}

			boolean bret = mBtAdapter.enable();

			if (!bret) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ex1) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception ex1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
				}
				broadcastThread_OpenBluetooth.quit();
				mSendingLock.unlock();
				return -2;
			}

			// Waits at most 10 seconds for the adapter to come up; the outcome is read from
			// sOpenBluetoothSuccess, not from the block result.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException ex1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception ex1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
			}
			broadcastThread_OpenBluetooth.quit();
			
			// When the adapter did not report success within the wait, the open fails with -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
			
		}
		/* Cancel the discovering */

		if (mBtAdapter.isDiscovering()) {
			// Discovery is cancelled because an ongoing scan competes with the connection setup.
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}



		broadcastThread = new HandlerThread("mobyaudiodriverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority, so this receiver sees pairing requests before other receivers do.
		filter.setPriority(Integer.MAX_VALUE);
		try {

			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// Runs only when the receiver is not recorded as registered; the unregister first clears
		// any registration the flag lost track of, and its failure is expected and only logged.
		if (ConnectStateReceiverRegistered != true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
			}


			broadcastThreadConnect = new HandlerThread("mobybluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
				// If the connect-state receiver cannot be registered, the pairing receiver and
				// both handler threads are released before failing.
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}	

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(device);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		/* if the bluetooth card reader is not bonded yet, create the bond first */

		if(needPair == 0){ 
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		else
		{
			// Only a device with no bond starts a bond; a device that is bonding or bonded
			// connects directly.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				// Unbonded, so create bond

				bondedLastTime = false;

				try{

					// When createBond reports failure, the connection is still attempted without
					// bonding.
					if (!ClsUtils.createBond(device.getClass(), device)) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");

						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 seconds for the bond outcome; the bond state is checked
						// again afterwards instead of relying only on the wait result.
						boolean blockResult = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition=null;
						if(device.getBondState() == BluetoothDevice.BOND_BONDED)
						{
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
						else
						{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+blockResult+",creabBondCount="+creabBondCount);
							// Failing for good when pairing is still under way, or when the wait
							// was signalled and fewer than 6 bond attempts were counted. Any other
							// case continues unbonded with needPair_adjust set to 0.
							if(pairing || (blockResult && creabBondCount<6))
							{
								broadcastThread.quit();
								
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
								}
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}

								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
								}
								// Releases the receivers and the setup thread so a later open
								// starts with nothing left over.
								setDeviceState(0);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									Thread thread_temp=(Thread)mSetupConnectionThread;
									try{
										thread_temp.interrupt();
									}
									catch(Exception ex2)
									{
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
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
							}
							else
							{
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					// The setup thread is created before the try, so this branch is taken only if
					// it was cleared elsewhere in the meantime; otherwise the connection is still
					// attempted after the exception.
					if(null==mSetupConnectionThread)
					{
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");

						broadcastThread.quit();

						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
						}
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
						}
						setDeviceState(0);

						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							Thread thread_temp=(Thread)mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							}
							catch(Exception ex2)
							{
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
							}
							mSetupConnectionThread = null;
						}


						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} else {
				/* connect directly , bonded last time*/
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		}	


		long startSetupConnectTime = System.currentTimeMillis();
		// Waits at most mOpeningBreakTimeout seconds (60 by default, so 60000 ms) for the setup
		// thread to report the result.
		mSetupConnectionCondition.block(mOpeningBreakTimeout* 1000);
		mSetupConnectionCondition.close();
		
				

		// Elapsed time decides between -3 and -2 on failure. For example, a wait that used the
		// full 60000 ms is more than 59000 and returns -3.
		long setupConnectTimeUsed = System.currentTimeMillis() - startSetupConnectTime;
		
		TestMode_notDelay = false;
		/* unregister broadcast listener*/
		
		broadcastThread.quit();
		
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
		}


		if (mSetupConnectionSuccess) {
			// A user break during a successful setup still ends in failure, and everything already
			// opened is released.
			if (isBreakOpenProcess == true) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");

			// The control thread and the unpack thread start before the open state is set. The 100
			// ms pause gives them time to start running before sends are allowed.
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

			// Sending is allowed only from here on, once both worker threads are running.
			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			setDeviceState(2);     

			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();

			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);


			/* unregister broadcast listener*/
			
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
			}

			// Records that open returned a failure, so later callbacks from the setup thread can
			// tell that the attempt was abandoned.
			openFailedReturned = true;

			setDeviceState(0);

			if (mSetupConnectionThread != null) {

				// cancel() runs on its own thread, so the wait of at most 10 seconds below bounds
				// how long a stuck cancel can hold up this method.
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();

				Thread thread_temp=(Thread)mSetupConnectionThread;
				try{
					thread_temp.interrupt();
				}
				catch(Exception ex2)
				{
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex2);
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
			// Failures that used more than 59 seconds are reported as a timeout (-3); all others
			// are reported as -2.
			if (setupConnectTimeUsed > 59000L) {
				return -3;
			}
			return -2;
		}

	}

	/**
	 * Opens a link to the device at mac, pairing with pin if needed. Returns 0 on success or if
	 * already open, -1 for an invalid address, -2 for a failed open, and -3 for an unknown mode or
	 * for an open that failed after more than 59 s of waiting.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String mac, String pin,
												 CommunicationCallBack cb, CommunicationMode mode) {
		int mResult = -1;
		// The sending lock guards the whole open sequence, so every return path below must unlock
		// it first; a path that returns without unlocking leaves later opens and sends blocked.
		mSendingLock.lock();		
		// A second open on an already open link returns 0 without touching callbacks, mode or
		// device state.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = 1;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}

		// Searching is marked complete before the base search is stopped, so scan callbacks that
		// are still in flight see the search as finished.
		isSearchComplete = true;
		super.stopSearchDevices();

		needSetpin = true;
		pinCode = pin;
		identifiers = mac;
		mCallback = cb;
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
		needPair_adjust = (short) -1;
		isOpenWithPara = false;

		// A pending scan timeout from an earlier search must not fire during or after this open.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The unpacker state is reset under the same lock the unpack thread uses, so no
		// half-parsed frame from an earlier link is mixed into the new stream.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}

		if (BluetoothAdapter.checkBluetoothAddress(mac)) {

			mBtAdapter = mBluetoothAdapter;
			BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);

			btDevice = device;
			btDeviceCmp = device;

			// If the adapter is off, this turns it on and waits for up to 10 s for the
			// state-change receiver to report the result through sOpenBluetoothSuccess.
			if (!mBtAdapter.isEnabled()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
				HandlerThread thread = new HandlerThread(
						"BluetoothOPThread");
				thread.start();
				Handler temphandel = new Handler(thread.getLooper());
				try {
					// Gives the new handler thread's looper a moment before the receiver is
					// registered on it.
					java.lang.Thread.sleep(200);
				} catch (InterruptedException e1) {

					e1.printStackTrace();
				}

				try {
					mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
							BluetoothAdapter.ACTION_STATE_CHANGED), null, temphandel);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-4-");
					thread.quit();
					mSendingLock.unlock();
					return -2;

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
					thread.quit();
					mSendingLock.unlock();
					return -2;
				}

				// When enable() refuses, no state broadcast will follow, so the receiver is
				// removed and the temporary thread is stopped here instead of waiting.
				if (!mBtAdapter.enable()) {
					BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						mContext.unregisterReceiver(sBluezStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--33--");
					}
					thread.quit();
					mSendingLock.unlock();
					return -2;
				}
				// The condition is closed straight after the wait so that the next open blocks
				// again instead of passing on a stale signal.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--34--");
				}
				thread.quit();
				if (!sOpenBluetoothSuccess) {
					mSendingLock.unlock();
					return -2;
				}
			}

			// Discovery slows or disturbs bonding and connecting, so it is cancelled before
			// pairing starts.
			if (mBtAdapter.isDiscovering()) {
				BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
				mBtAdapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"mobyaudiodriverbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// The highest priority lets the pairing-request receiver see the broadcast before
			// other receivers, so the pin can be supplied.
			intentFilter.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothPairingRequest,
						intentFilter, null, broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-4-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}

			userCloseDevice = false;
			BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
					+ ConnectStateReceiverRegistered);
			// The disconnect receiver is registered only once across opens. The unregister first
			// clears any stale registration, and an IllegalArgumentException there only means none
			// existed.
			if (!ConnectStateReceiverRegistered) {
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--35--");
				}
				broadcastThreadConnect = new HandlerThread(
						"mobybluetoothmangerbroadcastthreadconnect");
				broadcastThreadConnect.start();
				broadcastHandlerConnect = new Handler(
						broadcastThreadConnect.getLooper());
				intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				intentFilter.setPriority(Integer.MAX_VALUE);
				try {
					mContext.registerReceiver(bluetoothConnectStateRequest,
							intentFilter, null, broadcastHandlerConnect);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-4-");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e(
								"BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e(
								"BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}
				ConnectStateReceiverRegistered = true;
			}

			mSetupConnectionSuccess = false;
			mSetupConnectionThread = new SetupConnectionThread(device);
			BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
			mBtAdapter.cancelDiscovery();
			BluetoothLog.w("BluetoothCommManager", "phone model="
					+ Build.MODEL);
			// needPair == 0 skips bonding entirely and connects straight away.
			if (needPair == 0) {
				BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					// createBond returning false is not fatal; the connection attempt still goes
					// ahead unbonded.
					boolean returnValue = ClsUtils.createBond(device.getClass(), device);

					if (!returnValue) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);

					} else {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 s for the bond receiver to open the condition. block_ret
						// is false only when the full 40 s passed with no signal.
						boolean block_ret = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);

							mSetupConnectionThread.start();
							setDeviceState(1);
						} else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing
									+ ",block ret=" + block_ret
									+ ",creabBondCount=" + creabBondCount);
							// With no pairing activity seen and a full timeout, the device is
							// assumed not to need pairing. needPair_adjust = 0 records this for
							// the connection thread.
							if (pairing == false && block_ret == false) {
								// no pairing activity was seen: connect without pairing
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							} else if (pairing || creabBondCount < 6) {
								broadcastThread.quit();
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e(
											"BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--37--");
								}

								if (broadcastThreadConnect != null){
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager",
											"broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e1) {
									BluetoothLog.w("BluetoothCommManager",
											"Receiver not registered--133--");
								} catch (Exception e1) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--38--");
								}
								setDeviceState(0);
								if (mSetupConnectionThread != null) {

									mSetupConnectionThread.cancel();

									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e1) {
										BluetoothLog.w("BluetoothCommManager",
												"Exception-1-thread_temp.interrupt Exception:"
														+ e1);
									}
									mSetupConnectionThread = null;

								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							} else {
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
					// Here the setup thread was created just above, so it is non-null and the
					// fallback connect path is the one taken.
					if (mSetupConnectionThread == null) {
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e2) {
							BluetoothLog.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
						}
						if (broadcastThreadConnect != null){
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else{
							BluetoothLog.w("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e1) {
							BluetoothLog.w("BluetoothCommManager",
									"Receiver not registered--133--");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--38--");
						}
						setDeviceState(0);
						if (mSetupConnectionThread != null) {

							mSetupConnectionThread.cancel();

							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e3) {
								BluetoothLog.w("BluetoothCommManager",
										"Exception-1-thread_temp.interrupt Exception:"
												+ e3);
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
					} else {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				}
			} else {
				// The device was already bonded, so it connects directly. bondedLastTime records
				// this for later handling.
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}

			long openbegintime1 = System.currentTimeMillis();

			// Waits up to mOpeningBreakTimeout seconds (60 gives 60000 ms) for the setup thread to
			// report. The measured elapsed time later separates a timeout from an early failure.
			mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);

			mSetupConnectionCondition.close();
			long openendtime1 = System.currentTimeMillis();
			long opensubtimeopen = openendtime1 - openbegintime1;
			TestMode_notDelay = false;
			// The pairing receiver is needed only while opening, so it is removed whether the open
			// succeeded or failed; the disconnect receiver stays registered on success.
			broadcastThread.quit();
			try {
				mContext.unregisterReceiver(bluetoothPairingRequest);
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--39--");
			}

			if (mSetupConnectionSuccess) {
				// A break requested during the wait wins over a connection that succeeded, and the
				// new link is released.
				if (isBreakOpenProcess) {
					BluetoothLog.e("BluetoothCommManager",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
					closeResourceInner();
					mSendingLock.unlock();
					return -2;
				}
				mResult = 0;
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads are started before mOpenState is set, and the 100
				// ms sleep lets them get running before sends are allowed.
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

				mCanSendFlag = true;
				setDeviceState(2);
				mSetupConnectionThread = null;

				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				mSendingLock.unlock();
				return mResult;
			} else {
				BluetoothLog.e("BluetoothCommManager",
						"mSetupConnectionSuccess=" + mSetupConnectionSuccess);

				if (broadcastThreadConnect != null){
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				}else{
					BluetoothLog.w("BluetoothCommManager",
							"broadcastThreadConnect=null");
				}
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--40--");
				}

				// Marks that failure was already returned to the caller, so later events from the
				// setup thread can tell the open is over.
				openFailedReturned = true;
				setDeviceState(0);

				if (mSetupConnectionThread != null) {
					// cancel() may block, so it runs on a helper thread and is waited on for at
					// most 10 s before the thread is interrupted anyway.
					new Thread() {// avoid main thread block by method
						// cancel()
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						}
					}.start();
					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();
					try {
						SetupConnectionThread thread_temp = mSetupConnectionThread;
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

				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
				mSendingLock.unlock();
				// 59000 ms is just under the 60 s open timeout, so -3 means the wait ran to its
				// full length rather than failing early.
				if (opensubtimeopen > 59000) {
					return -3;
				} else {
					return -2;
				}
			}
		} else {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
					+ mac);

			mSendingLock.unlock();
			return -1;
		}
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

    /**
     * Sends a UNS file over the open link. The steps are an optional buffer clear, a header
     * handshake carrying the CRC and size, an ACK, then 4 KB frames and a finish command. Every
     * failure resets the shared download state, posts an error code on a new thread and returns.
     */
    private void downLoad_Abroad(String filePath, DownloadCallback dlCallback_temp){
        this.dlCallback_temp = dlCallback_temp;
        // When the link is closed, the caller's callback is invoked with -6. The dlCallback field
        // is not updated on this path.
        if(!mOpenState){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    // The callback is read from the field when the thread runs, so a later
                    // download can replace it before this thread fires.
                    if (BluetoothManager.this.dlCallback_temp != null) {
                        BluetoothManager.this.dlCallback_temp.onDownloadError(-6);
                    }
                }
            }.start();
            return;
        }

        dlCallback = dlCallback_temp;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer is zeroed before each exchange so that bytes from an earlier reply
        // cannot pass the checks that follow.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);

        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-4);
                    }
                }
            }.start();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad NullPointerException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-4);
                    }
                }
            }.start();
            return;
        }

        int size = 0, readLen = 0;
        try {
            // The whole file is loaded in one read sized by available(). A short read is treated
            // as an I/O error (-5) and no second read is tried.
            size = is.available();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        byte data[] = new byte[size];

        try {
            readLen = is.read(data);
        } catch (IOException e) {
            e.printStackTrace();

            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }



        // A file must hold at least the 16-byte type header checked below. Shorter files are
        // rejected with -1.
        if (size < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-1);
                    }
                }
            }.start();
            return;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();

            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--11--");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        /**
         * The first 16 bytes store the file type
         */
        byte[] fileType = new byte[16];
        int icount = 0;
        for (int i = 0; i < 16; i++) {
            fileType[icount++] = data[i];
        }

        try {
            String fileTypeString = new String(fileType, new String("UTF-8"));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + fileTypeString);
            // Only files whose 16-byte header contains "-UNS" are accepted. If UTF-8 decoding
            // throws, the check is skipped and the download goes on.
            if (!fileTypeString.contains("-UNS")) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-1);
                        }
                    }
                }.start();

                return;
            }
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "UnsupportedEncodingException");
        }

        // The buffer-clear step runs only when bDownloadClear is set. It expects the reply 0x30
        // 0x05 within 10 s.
        if (bDownloadClear) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "clear device buffer");
            dataArray.clear();
            dataArray.add((byte) 0x30);
            dataArray.add((byte) 0x43);
            downloadRcvLen = 0;
            for (int i = 0; i < downloadRcvData.length; i++) {
                downloadRcvData[i] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;
            if (downloadSendData(dataArray, 10 * 1000) < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                // bDownloadClear is reset on every failure of the clear step. It stays set after a
                // successful clear.
                bDownloadClear = false;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        // mOpenState is read when the thread runs. A link that closed meanwhile is
                        // reported as -11, a send failure on an open link as -16.
                        if (dlCallback != null) {
                            if(mOpenState == false){
                                dlCallback.onDownloadError(-11);
                            }else{
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }

                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
            // This blocks until the receive side opens the condition or 10 s pass. close() re-arms
            // it so the next wait blocks again. The reply is then judged from mDownloadState.
            mDownLoadCondition.block(10 * 1000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

            // 接收响应
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_RECEIVE:
                    if ((downloadRcvData[0] != 0x30)
                            || downloadRcvData[1] != 0x05) {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "clear device buf failed");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        bDownloadClear = false;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-16);
                                }
                            }
                        }.start();
                        return;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "clear device buf successful");
                    }
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
            }
        }


        CRC16 crc16 = new CRC16();
        short cac_uns_CRC16 = crc16.getCrc(data);

        // The CRC is split into high and low bytes because the handshake carries them separately,
        // and the device's reply is compared byte by byte.
        byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x00ff);
        byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x00ff);

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0XFF)
                + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0XFF)
                + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0XFFFF));

        int frame = 1024 * 4;
        // Frames are rounded up. For example, a 10000-byte file gives (10000 + 4095) / 4096 = 3
        // frames, the last holding 1808 bytes.
        int totalFrame = (size + frame - 1) / frame;
        byte[] dataSend = new byte[20];
        dataSend[0] = 0x70;
        dataSend[1] = cac_uns_CRC16_hi;
        dataSend[2] = cac_uns_CRC16_low;

        // The file size is sent as four big-endian bytes after the command byte and the two CRC
        // bytes. Only these first seven bytes of the 20-byte buffer are queued.
        dataSend[3] = (byte) ((size >> 24) & 0xFF);
        dataSend[4] = (byte) ((size >> 16) & 0xFF);
        dataSend[5] = (byte) ((size >> 8) & 0xFF);
        dataSend[6] = (byte) (size  & 0xFF);

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size
                + ",data[3]=" + (dataSend[3] & 0XFF)
                + ",data[4]=" + (dataSend[4] & 0XFF)
                + ",data[5]=" + (dataSend[5] & 0XFF)
                + ",data[6]=" + (dataSend[6] & 0XFF));


        dataArray.clear();
        for (int i = 0; i < 0 + 7; i++) {
            dataArray.add(dataSend[i]);
        }

        downloadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 10 * 1000) < 0) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        if(mOpenState == false){
                            dlCallback.onDownloadError(-11);
                        }else{
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }
            }.start();
            return;
        }

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        mDownLoadCondition.block(10 * 1000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

        // 接收响应数据
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                // The device echoes 0x70, then its stored CRC in two bytes, then the frame number
                // to resume from.
                if (downloadRcvData[0] != 0x70) {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
                } else {
                    // for UNS header
                    int rcvd_frame_no;
                    byte rcv_CRC16_hi = downloadRcvData[1];
                    byte rcv_CRC16_low = downloadRcvData[2];
                    // Bytes 3 and 4 of the reply form a big-endian frame number; masking each byte
                    // undoes Java's sign extension. For example, 0x01 and 0x80 give 256 + 128 =
                    // 384.
                    rcvd_frame_no = ((downloadRcvData[3] * 256) & 0XFF00) + (downloadRcvData[4] & 0XFF);

                    // 0xFFFF from the device means start from frame 0
                    if (rcvd_frame_no == 65535) {
                        rcvd_frame_no = 0;
                    }

                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi
                            + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvd_frame_no);
                    // With rcvCRCFlag set to 1 the device holds a different file, so every frame
                    // is resent from 0.
                    int rcvCRCFlag;
                    /*
                     * A matching CRC resumes from the frame reported by the device;
                     * otherwise every frame is sent.
                     */
                    if ((cac_uns_CRC16_hi == rcv_CRC16_hi)
                            && (cac_uns_CRC16_low == rcv_CRC16_low)) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc==send crc");
                        rcvCRCFlag = 0;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc!=send crc");
                        rcvCRCFlag = 1;
                    }

                    // Send ACK
                    dataArray.clear();
                    dataArray.add((byte) 0x06);
                    dataArray.add((byte) 0x42);
                    downloadRcvLen = 0;
                    for (int i = 0; i < downloadRcvData.length; i++) {
                        downloadRcvData[i] = 0;
                    }
                    downloadSendFramFlag = false;
                    needWaitDataTimeout = true;
                    if (downloadSendData(dataArray, 10 * 1000) < 0) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    if(mOpenState == false){
                                        dlCallback.onDownloadError(-11);
                                    }else{
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }

                        }.start();
                        return;
                    }

                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                    mDownLoadCondition.block(10 * 1000);
                    mDownLoadCondition.close();
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                    // 接收响应
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                    switch (mDownloadState) {
                        case DOWNLOAD_RECEIVE:
                            if (downloadRcvData[0] != 0x06
                                    || downloadRcvData[1] != 0x42) {
                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (dlCallback != null) {
                                            dlCallback.onDownloadError(-3);
                                        }
                                    }
                                }.start();
                                return;
                            } else {
                                try {
                                    // There is a 100 ms pause after the ACK reply and before the
                                    // first frame. An interrupt aborts with -100.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
                                    dataArray.clear();
                                    downloadFlag = false;
                                    downloadSendFramFlag = false;
                                    downloadRcvLen = 0;
                                    needWaitDataTimeout = true;
                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if (dlCallback != null) {
                                                dlCallback.onDownloadError(-100);
                                            }
                                        }
                                    }.start();
                                    return;
                                }

                                boolean sectionSendFlag = false;
                                byte[] data1024 = new byte[1024];
                                byte[] dataSendTemp = new byte[1028];
                                int sendLen = 0, sendLeft = size, realSize = 0;

                                int i;
                                for (i = 0; i < totalFrame; i++) {
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalFrame + ",rcvFrameno="
                                            + rcvd_frame_no + ",i=" + i);
                                    // Each 4 KB frame goes out as up to four 1 KB packets. The
                                    // outer loop counts frames and this loop counts packets, so
                                    // the resume point is checked per frame, not per packet.
                                    for (int h = 0; h < 4; h++) {
                                        // A suspend request is checked before every 1 KB packet.
                                        // Both the -14 (suspend done) and -15 (suspend failed)
                                        // outcomes end the download and clear the request.
                                        if (bDownloadSuspend) {

                                            int rtn = downloadSuspend_internal();
                                            if (rtn == 0) {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend ok");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-14);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend failed");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-15);
                                                        }
                                                    }
                                                }.start();
                                            }
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            bDownloadSuspend = false;
                                            return;
                                        }

                                        // Each packet carries at most 1024 bytes. sendLeft reaches
                                        // 0 on the last packet of the file.
                                        if (sendLeft > 1024) {
                                            realSize = 1024;
                                        } else {
                                            realSize = sendLeft;
                                        }
                                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=0,sendLen=" + sendLen + ",sendLeft=" + sendLeft);

                                        int m;
                                        for (m = 0; m < realSize; m++) {
                                            data1024[m] = data[m + sendLen];
                                        }
                                        sendLen += m;
                                        sendLeft = size - sendLen;

                                        // A 4 KB frame goes out when the CRCs differ or its index
                                        // has reached the resume point. Earlier frames are still
                                        // copied so that sendLen and sendLeft stay in step, but
                                        // nothing is sent for them.
                                        if (rcvCRCFlag == 1 || i >= rcvd_frame_no) {
                                            sectionSendFlag = true;
                                            // Packet header: frame index in two big-endian bytes,
                                            // a last-packet flag, then a zero byte, followed by up
                                            // to 1024 data bytes. dataSendTemp is 1028 bytes for
                                            // that reason.
                                            dataSendTemp[0] = (byte) (i / 256);
                                            dataSendTemp[1] = (byte) (i % 256);

                                            // Flag 0x80 marks the last packet of a frame: the
                                            // fourth packet, or a short packet at the end of the
                                            // file. A file whose length is an exact multiple of
                                            // 1024 but not of 4096 ends on a full 1024-byte packet
                                            // with h below 3, so the 0x80 flag is never set for
                                            // its final frame.
                                            if (h == 3
                                                    || realSize < 1024) {// last packet
                                                dataSendTemp[2] = (byte) (0x80);
                                            } else {
                                                dataSendTemp[2] = (byte) (0x00);
                                            }

                                            dataSendTemp[3] = 0;
                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "sendData[2]=" + dataSendTemp[2]
                                                    + ",sendData[3]=" + dataSendTemp[3] + ",realsize=" + realSize);
                                            for (int j = 0; j < realSize; j++) {
                                                dataSendTemp[j + 4] = data1024[j];
                                            }
                                        } else {
                                            sectionSendFlag = false;
                                        }

                                        if (sectionSendFlag) {
                                            dataArray.clear();
                                            for (int n = 0; n < realSize + 4; n++) {
                                                dataArray.add(dataSendTemp[n]);
                                            }

                                            // Frame sends expect DOWNLOAD_SEND_OK instead of a
                                            // reply, and they skip the extra 1 s data-block wait
                                            // that needWaitDataTimeout otherwise adds. The two
                                            // flags are changed together for that reason.
                                            downloadSendFramFlag = true;
                                            needWaitDataTimeout = false;
                                            // Data packets use a 1 s send timeout, against 10 s
                                            // for handshake commands. If the send fails after the
                                            // state was already set to DOWNLOAD_ERROR, no second
                                            // callback is posted.
                                            if (downloadSendData(dataArray, 1000) < 0) {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                } else {
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                if(mOpenState == false){
                                                                    dlCallback.onDownloadError(-11);
                                                                }else{
                                                                    dlCallback.onDownloadError(-100);
                                                                }
                                                            }
                                                        }

                                                    }.start();
                                                }
                                                return;
                                            }

                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                                            mDownLoadCondition.block(10 * 1000);
                                            mDownLoadCondition.close();
                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                                            switch (mDownloadState) {
                                                case DOWNLOAD_SEND_OK:
                                                    break;
                                                case DOWNLOAD_TIMEOUT:
                                                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                                                    dataArray.clear();
                                                    downloadFlag = false;
                                                    downloadSendFramFlag = false;
                                                    downloadRcvLen = 0;
                                                    needWaitDataTimeout = true;
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-12);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                                case DOWNLOAD_ERROR:
                                                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                                    dataArray.clear();
                                                    downloadFlag = false;
                                                    downloadSendFramFlag = false;
                                                    downloadRcvLen = 0;
                                                    needWaitDataTimeout = true;
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-100);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                                default:
                                                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                                    dataArray.clear();
                                                    downloadFlag = false;
                                                    downloadSendFramFlag = false;
                                                    downloadRcvLen = 0;
                                                    needWaitDataTimeout = true;
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-100);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                            }

                                            try {
                                                // A 30 ms gap follows each acknowledged packet. An
                                                // interrupt aborts with -100.
                                                Thread.sleep(30);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }.start();
                                                return;
                                            }
                                        }

                                    }

                                    // Progress is reported only for frames that were actually
                                    // sent. tempValue1 and tempValue2 are fields, so the callback
                                    // thread reads whatever values they hold when it runs.
                                    if (i >= rcvd_frame_no || rcvCRCFlag == 1) {
                                        tempValue1 = i;
                                        tempValue2 = totalFrame;
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                                                }
                                            }
                                        }.start();
                                    }
                                }

                                // If the loop ran to the end, i equals totalFrame and the finish
                                // command is sent. The else branch returns early and reports how
                                // many frames went out.
                                if (i == totalFrame) {
                                    dataArray.clear();
                                    for (int q = 0; q < downloadFinishData.length; q++) {
                                        dataArray.add(downloadFinishData[q]);
                                    }
                                    downloadRcvLen = 0;
                                    for (int q = 0; q < downloadRcvData.length; q++) {
                                        downloadRcvData[q] = 0;
                                    }
                                    downloadSendFramFlag = false;
                                    needWaitDataTimeout = true;
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",timeout=60000");

                                    // The device needs longer to confirm the whole file, so this
                                    // send waits 60 s and the block below waits 60005 ms.
                                    if (downloadSendData(dataArray, 60 * 1000) < 0) {
                                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                                        dataArray.clear();
                                        downloadFlag = false;
                                        downloadSendFramFlag = false;
                                        downloadRcvLen = 0;
                                        needWaitDataTimeout = true;
                                        if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                        } else {
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        if(mOpenState == false){
                                                            dlCallback.onDownloadError(-11);
                                                        }else{
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }
                                            }.start();
                                        }
                                        return;
                                    }

                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                                    mDownLoadCondition.block(60005);
                                    mDownLoadCondition.close();
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                                    // 接收响应
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                                    switch (mDownloadState) {
                                        case DOWNLOAD_RECEIVE:
                                            // Only 0x60 followed by 0x05 counts as a completed
                                            // download. Any other reply is reported as -100.
                                            if (downloadRcvData[0] != 0x60
                                                    || downloadRcvData[1] != 0x05) {
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]=0x" + Integer.toHexString(downloadRcvData[0]) + ",downloadRcvData[1]=0x" + Integer.toHexString(downloadRcvData[1]));
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }.start();
                                                return;
                                            } else {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadComplete();
                                                        }
                                                    }
                                                }.start();

                                                // Resources are closed only on success. Error paths
                                                // leave that to the caller.
                                                closeResource();
                                                return;
                                            }
                                        // There is no break after the inner switch, so an
                                        // unmatched path would fall through to the outer timeout
                                        // handling. Every inner branch returns first.
                                        case DOWNLOAD_TIMEOUT:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                        case DOWNLOAD_ERROR:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                        default:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                    }
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + (i) + " files downloaded");
                                    dataArray.clear();
                                    downloadFlag = false;
                                    downloadSendFramFlag = false;
                                    downloadRcvLen = 0;
                                    needWaitDataTimeout = true;
                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if (dlCallback != null) {
                                                dlCallback.onDownloadError(-100);
                                            }
                                        }
                                    }.start();
                                    return;
                                }
                            }
                        // Timeouts and errors while waiting for the ACK reply are reported as -3,
                        // the same code as a failed handshake.
                        case DOWNLOAD_TIMEOUT:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                        case DOWNLOAD_ERROR:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                        default:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                    }
                }

            // Control falls into this case only through the DOWNLOAD_TIMEOUT label itself, because
            // every path inside DOWNLOAD_RECEIVE returns.
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;
        }
    }

    /**
     * Loads the whole file and passes the bytes to the byte-array overload. A path ending in NLP
     * or nlp sets downloadVendor to 1, and any other path sets it to 0.
     */
    private void downLoad_old(String filePath, DownloadCallback dlCallback_temp) {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        downloadVendor = 0;
        this.dlCallback_temp = dlCallback_temp;
        dlCallback = dlCallback_temp;
        if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
            downloadVendor = 1;
        }

        // file2Bytes returns a single error-code byte when the file cannot be read
        byte[] data = file2Bytes(filePath);
        int length = data.length;
        // A one-byte result is an error code: 1 gives -4 and 2 gives -5. Any other code returns
        // without a callback.
        if (length == 1) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
            byte errCode = data[0];
            if (errCode == 1) {
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-4);
                        }
                    }
                }.start();
            } else if (errCode == 2) {
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-5);
                        }
                    }
                }.start();
            }
            return;
        }

        // The 16-byte minimum matches the header length required by downLoad_Abroad. Shorter files
        // are rejected with -1.
        if (length < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-1);
                    }
                }
            }.start();
            return;
        }

        downLoad_old(data, dlCallback_temp);
    }

    /**
     * The type of message during the download process
     */
    private enum DownLoadState {
        DOWNLOAD_START,// downlaod start
        DOWNLOAD_END,// downlaod end:(download suc,or download error,or download break off)
        DOWNLOAD_SEND_OK,// download send data suc
        DOWNLOAD_RECEIVE,// download rcv data
        DOWNLOAD_TIMEOUT,// download rcv data timtout
        DOWNLOAD_ERROR,// download send data error
    }

    /**
     * Resets every download flag, marks the download ended and reports errorCode on a new thread,
     * so the callback never runs on the thread that is downloading. dlCallback may be null, and
     * then no report is made.
     */
    private void abortDownload(final int errorCode) {
        dataArray.clear();
        downloadFlag = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        needWaitDataTimeout = true;
        mDownloadState = DownLoadState.DOWNLOAD_END;
        new Thread() {
            @Override
            public void run() {
                if (dlCallback != null) {
                    dlCallback.onDownloadError(errorCode);
                }
            }
        }.start();
    }

    /**
     * Sends one download image to the device. Vendor 0 images start with a 16-byte type header,
     * and a "-UNS" image is a bundle of several files described by a file table. Every exit resets
     * downloadFlag, downloadSendFramFlag, downloadRcvLen and needWaitDataTimeout and ends in
     * DOWNLOAD_END. Results reach the caller only through the callback, on a separate thread.
     */
    private void downLoad_old(byte[] dataBytes, DownloadCallback callback) {

        // dlCallback is not assigned until the device is known to be open, so the not-open error
        // has to use this copy of the callback.
        dlCallback_temp = callback;
        if(!mOpenState){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-6);
                    }
                }
            }.start();
            return;
        }

        dlCallback = callback;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // Zeroing the receive buffer keeps bytes from an earlier download from being read as a
        // reply to this one.
        for(int i=0;i<downloadRcvData.length;i++)
        {
            downloadRcvData[i] = 0x00;
        }

        String str = null;
        int fileType = -1, fileType1 = -1;
        int uns_CRC16_hi = 0;
        int uns_CRC16_low = 0;
        int uns_CRC16 = 0;
        int cac_uns_CRC16_hi = 0;
        int cac_uns_CRC16_low = 0;
        int fileNum = 0;
        int successNum = 0;

        int file_offset = 0;
        int file_size = 0;

        int fileDataSize = dataBytes.length;
        byte[] fileInfo = new byte[16];

        if (downloadVendor == 0) {
            if (fileDataSize < 16) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file too short, size=" + fileDataSize);
                abortDownload(-1);
                return;
            }
            for (int i = 0; i < 16; i++) {
                fileInfo[i] = dataBytes[i];
            }

            try {
                // If decoding fails, fileType stays -1 and the image still goes down the non-UNS
                // path.
                str = new String(fileInfo, new String("UTF-8"));
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + str);

                // Test order matters because matching is by substring: "PAR" is tested before the
                // others, and the short "GM" last. "-UNS" includes the dash, so a plain "UNS"
                // elsewhere in the header does not select the bundle path.
                if (str.contains("CTRL")) {
                    fileType = 0;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is CTRL file");
                } else if (str.contains("USER")) {
                    fileType = 1;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USER file");
                } else if (str.contains("PAR")) {
                    fileType = 2;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PARA file");
                } else if (str.contains("-UNS")) {
                    fileType = 3;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
                } else if (str.contains("FONT")) {
                    fileType = 4;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is FONT file");
                } else if (str.contains("USCFG")) {
                    fileType = 5;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USCFG file");

                } else if (str.contains("DBCFG")) {
                    fileType = 6;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is DBCFG file");

                } else if (str.contains("PMPT")) {
                    fileType = 7;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PROMPT file");

                } else if (str.contains("BTFW")) {
                    fileType = 8;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is BTFW file");
                } else if (str.contains("GM")) {
                    fileType = 9;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
                } else {
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-1);
                            }
                        }
                    }.start();
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download:UnsupportedEncodingException");
            }
        } else if (downloadVendor == 1) {
            // Vendor 1 images have no type header and are always sent as one file with type 50.
            // Any other vendor value sends the image with type -1.
            fileType = 50;
        } else {
            fileType = -1;
        }

        if (fileType == 3) {

            isUnsFileDownload = true;

            if (fileDataSize < 20) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns header too short, size=" + fileDataSize);
                abortDownload(-2);
                return;
            }

            // Stored CRC is low byte at 16 and high byte at 17. The values are kept sign-extended,
            // so the comparison below casts the computed values back to byte.
            uns_CRC16_hi = dataBytes[17];
            uns_CRC16_low = dataBytes[16];
            // File count is a 16-bit little-endian value in bytes 18 and 19. Masking removes the
            // sign extension of the byte values. For example, byte 18 = 0x03 and byte 19 = 0x01
            // give 0x0103 = 259.
            fileNum = (0x0000ff00 & ((int) dataBytes[19] * 256)) + (0x000000ff & ((int) dataBytes[18]));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]=" + dataBytes[16] + ",rawFileData[17]="
                    + dataBytes[17] + ",rawFileData[18]=" + dataBytes[18] + ",rawFileData[19]=" + dataBytes[19]);
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "((int)rawFileData[18])&0xff=" + (((int) dataBytes[18]) & 0xff));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low="
                    + uns_CRC16_low);

            // Table entries are 32 bytes each and start at offset 128, so fileNum entries need
            // fileNum*32+128 bytes. For example, 2 files need 192. The long arithmetic keeps a
            // large fileNum from overflowing int.
            if ((long) fileNum * 32 + 128 > fileDataSize) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns file table exceeds data, fileNum=" + fileNum);
                abortDownload(-2);
                return;
            }

            // construct uns raw data
            byte[] tmp_uns_Data = new byte[fileDataSize - 18];
            for (int i = 18; i < fileDataSize; i++) {
                tmp_uns_Data[i - 18] = dataBytes[i];
            }

            CRC16 crc16 = new CRC16();

            // calculate crc for uns data
            uns_CRC16 = crc16.getCrc(tmp_uns_Data);
            // transform the crc value
            cac_uns_CRC16_low = (0x000000ff & uns_CRC16);
            cac_uns_CRC16_hi = (0x000000ff & (uns_CRC16 >> 8));
            BluetoothLog.w("BluetoothCommManager",
                    Util.getMethodLine() + "cac_uns_CRC16_hi=" + cac_uns_CRC16_hi + ",cac_uns_CRC16_low=" + cac_uns_CRC16_low + ",cac_uns_CRC16="
                            + (uns_CRC16 & 0xffff));

            // compare the calculated crc and received crc
            if ((byte) cac_uns_CRC16_low == uns_CRC16_low && (byte) cac_uns_CRC16_hi == uns_CRC16_hi) {
                // do nothing
            } else {
                // crc check wrong
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-13);
                        }
                    }
                }.start();
                return;
            }

            AllFileTotalFrame = 0;
            currentDownloadFrame = 0;
            // file table: 32-byte entries from offset 128, little-endian offset and length
            for (int k = 0; k < fileNum; k++) {
                // Offset and length are 32-bit little-endian. Each masked byte has its sign
                // extension removed. For example, bytes 00 10 00 00 give an offset of 0x1000 =
                // 4096. When the top byte has its high bit set, the result is negative, and the
                // range check below rejects it.
                file_offset = (dataBytes[k * 32 + 128 + 3] * 0x01000000 & 0xff000000)
                        + (dataBytes[k * 32 + 128 + 2] * 0x010000 & 0x00ff0000)
                        + (dataBytes[k * 32 + 128 + 1] * 256 & 0x0000ff00) + (dataBytes[k * 32 + 128 + 0] & 0x000000ff);
                file_size = (dataBytes[k * 32 + 128 + 7] * 0x01000000 & 0xff000000)
                        + (dataBytes[k * 32 + 128 + 6] * 0x010000 & 0x00ff0000)
                        + (dataBytes[k * 32 + 128 + 5] * 256 & 0x0000ff00) + (dataBytes[k * 32 + 128 + 4] & 0x000000ff);
                int singleFileTotalFrame = 0;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileOffSet=" + file_offset + ",fileLen="
                        + file_size);

                // A size of at least 16 is needed because the 16-byte type header is copied from
                // each file. Adding in long keeps offset+size from wrapping past the data length.
                // Both passes read this table, so this check also guards the copy in the second
                // pass.
                if (file_offset < 0 || file_size < 16 || (long) file_offset + file_size > fileDataSize) {
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file entry out of range");
                    abortDownload(-2);
                    return;
                }

                for (int j = 0; j < 16; j++) {
                    fileInfo[j] = dataBytes[j + file_offset];
                }

                try {
                    str = new String(fileInfo, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileTypeString=" + str);

                    // The order of these contains() tests matters, because the first substring
                    // found wins. For example, a header holding both "PAR" and "GM" is treated as
                    // PARA.
                    if (str.contains("CTRL")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is CTRL file");
                    } else if (str.contains("USER")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USER file");
                    } else if (str.contains("PAR")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PARA file");
                        if (file_size > 8192) {

                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + file_size
                                    + ",set it to 8192");

                            // PARA entries count at most 8192 bytes. The second pass caps them the
                            // same way, so AllFileTotalFrame matches the frames actually sent.
                            file_size = 8192;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen="
                                    + file_size);
                        }
                    } else if (str.contains("FONT")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is FONT file");
                    } else if (str.contains("USCFG")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USCFG file");

                    } else if (str.contains("DBCFG")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is DBCFG file");
                    } else if (str.contains("PMPT")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PROMPT file");
                    } else if (str.contains("BTFW")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is BTFW file");
                    } else if (str.contains("GM")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is GM file");
                    } else {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",no surport type--0");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-2);
                                }
                            }
                        }.start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + 0 + ",UnsupportedEncodingException--11");
                }

                // Frames are 4096 bytes, rounded up. For example, 5000 bytes need (5000+4095)/4096
                // = 2 frames, and 8192 bytes need exactly 2.
                singleFileTotalFrame = (file_size + 4096 - 1) / 4096;
                AllFileTotalFrame += singleFileTotalFrame;

                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileLen=" + file_size + ",singleFileTotalFrame=" + singleFileTotalFrame);

            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

            dataArray.clear();
            // Start frame is 0x70 followed by the CRC high byte and then the low byte. For a UNS
            // image these are the bytes stored in the image, and they have already been checked
            // against the computed CRC.
            dataArray.add((byte) 0x70);
            dataArray.add((byte) uns_CRC16_hi);
            dataArray.add((byte) uns_CRC16_low);
            downloadSendFramFlag = true;
            needWaitDataTimeout = false;
            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;

                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            // Error code -11 is reported when the device was closed during the
                            // send, and -3 for any other send failure.
                            if(!mOpenState) {
                                dlCallback.onDownloadError(-11);
                            }
                            else {
                                dlCallback.onDownloadError(-3);
                            }

                        }
                    }
                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            // Waits up to 10 s for another thread to open the condition and set mDownloadState.
            // close() re-arms it for the next wait. If the wait runs out with the state unchanged
            // (still DOWNLOAD_START), the default branch ends the download. None of these branches
            // reports to the callback.
            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_SEND_OK:
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            // Second pass re-reads the table, which the first pass has already range-checked, and
            // sends each file in table order.
            for (int i = 0; i < fileNum; i++) {
                file_offset = (dataBytes[i * 32 + 128 + 3] * 0x01000000 & 0xff000000)
                        + (dataBytes[i * 32 + 128 + 2] * 0x010000 & 0x00ff0000)
                        + (dataBytes[i * 32 + 128 + 1] * 256 & 0x0000ff00) + (dataBytes[i * 32 + 128 + 0] & 0x000000ff);
                file_size = (dataBytes[i * 32 + 128 + 7] * 0x01000000 & 0xff000000)
                        + (dataBytes[i * 32 + 128 + 6] * 0x010000 & 0x00ff0000)
                        + (dataBytes[i * 32 + 128 + 5] * 256 & 0x0000ff00) + (dataBytes[i * 32 + 128 + 4] & 0x000000ff);

                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileOffSet=" + file_offset + ",fileLen="
                        + file_size);

                byte[] fileData = new byte[file_size];

                for (int j = file_offset; j < (file_offset + file_size); j++) {
                    fileData[j - file_offset] = dataBytes[j];
                }

                for (int j = 0; j < 16; j++) {
                    fileInfo[j] = fileData[j];
                }

                // Reset for every entry so a decoding failure cannot carry over the previous
                // entry's type.
                fileType1 = -1;
                try {
                    str = new String(fileInfo, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileTypeString=" + str);

                    if (str.contains("CTRL")) {
                        fileType1 = 0;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is CTRL file");
                    } else if (str.contains("USER")) {
                        fileType1 = 1;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USER file");
                    } else if (str.contains("PAR")) {
                        fileType1 = 2;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PARA file");
                        if (file_size > 8192) {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + file_size
                                    + ",set it to 8192");
                            file_size = 8192;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
                                    + file_size);
                        }
                    } else if (str.contains("FONT")) {
                        fileType1 = 4;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is FONT file");
                    } else if (str.contains("USCFG")) {
                        fileType1 = 5;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USCFG file");

                    } else if (str.contains("DBCFG")) {
                        fileType1 = 6;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is DBCFG file");
                    } else if (str.contains("PMPT")) {
                        fileType1 = 7;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PROMPT file");
                    } else if (str.contains("BTFW")) {
                        fileType1 = 8;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is BTFW file");
                    } else if (str.contains("GM")) {
                        fileType1 = 9;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is GM file");

                    } else {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",no surport type--0");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-2);
                                }
                            }
                        }.start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
                }

                // PARA files are sent truncated to the capped size. Other types are sent whole.
                if (fileType1 == 2) {
                    byte[] fileData1 = new byte[file_size];

                    for (int j = 0; j < file_size; j++) {
                        fileData1[j] = fileData[j];
                    }

                    int ret = downLoadSingleFile(fileData1, fileType1, file_size);

                    if (ret != 0) {
                        // Stopping here leaves successNum below fileNum, so the failure branch at
                        // the end runs and no finish frame is sent.
                        break;
                    }
                } else {
                    int ret = downLoadSingleFile(fileData, fileType1, file_size);

                    if (ret != 0) {
                        break;
                    }
                }

                // Advances by the frames of this file so that progress counts against
                // AllFileTotalFrame across all files in the bundle.
                currentDownloadFrame += (file_size + 4096 - 1) / 4096;
                successNum++;

            }

        } else {

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");

            CRC16 crc16 = new CRC16();
            int data_CRC16, data_CRC16_low = 0, data_CRC16_hi = 0;
            // For a single file, the CRC covers the whole image, including its 16-byte header.
            data_CRC16 = crc16.getCrc(dataBytes);
            data_CRC16_low = (0x000000ff & data_CRC16);
            data_CRC16_hi = (0x000000ff & (data_CRC16 >> 8));

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "0x70+crc-- data_CRC16 = " + (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + data_CRC16_hi + ",data_CRC16_low="
                    + data_CRC16_low);
            dataArray.clear();
            dataArray.add((byte) 0x70);
            dataArray.add((byte) data_CRC16_hi);
            dataArray.add((byte) data_CRC16_low);

            downloadSendFramFlag = true;

            needWaitDataTimeout = false;

            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed-");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            if(!mOpenState) {
                                dlCallback.onDownloadError(-11);
                            }
                            else {
                                dlCallback.onDownloadError(-3);
                            }
                        }
                    }
                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_SEND_OK:
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            currentDownloadFrame = 0;

            isUnsFileDownload = false;
            // A single PARA file is cut to its first 8192 bytes, header included. The frame count
            // is based on that cut size.
            if (fileType == 2) {
                int temp_file_size = 0;
                // PARA files are sent with at most 8192 bytes
                if (fileDataSize > 8192) {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--size=" + fileDataSize + ",set it to 8192");
                    temp_file_size = 8192;
                } else {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--fileLen=" + fileDataSize);
                    temp_file_size = fileDataSize;
                }
                AllFileTotalFrame = (temp_file_size + 4096 - 1) / 4096;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

                byte[] fileData = new byte[temp_file_size];

                for (int i = 0; i < temp_file_size; i++) {
                    fileData[i] = dataBytes[i];
                }
                int ret = downLoadSingleFile(fileData, fileType, temp_file_size);
                if (ret != 0) {
                    // Zeroing successNum makes it differ from fileNum (1), so the finish frame is
                    // skipped.
                    successNum = 0;
                } else {
                    successNum++;
                }
                fileNum = 1;

            } else {
                AllFileTotalFrame = (fileDataSize + 4096 - 1) / 4096;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

                int ret = downLoadSingleFile(dataBytes, fileType, fileDataSize);

                if (ret != 0) {
                    successNum = 0;
                } else {
                    successNum++;
                }
                fileNum = 1;
            }
        }

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + successNum);

        // Finish frame is sent only when every file succeeded. In the UNS path with fileNum 0,
        // this holds immediately and only the start and finish frames are sent.
        if (successNum == fileNum) {
            dataArray.clear();
            for (int temp = 0; temp < downloadFinishData.length; temp++) {
                dataArray.add(downloadFinishData[temp]);
            }

            downloadSendFramFlag = true;

            needWaitDataTimeout = false;

            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                // If the receive side has already set DOWNLOAD_ERROR, no callback is raised here.
                // Only a send failure in any other state reports -11 or -100.
                if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                } else {
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                if(!mOpenState) {
                                    dlCallback.onDownloadError(-11);
                                }
                                else {
                                    dlCallback.onDownloadError(-100);
                                }
                            }
                        }
                    }.start();
                }
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);

            switch (mDownloadState) {
                case DOWNLOAD_SEND_OK:
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            // Completion is reported on a new thread, so closeResource() below may run before or
            // after the callback.
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadComplete();
                    }
                }
            }.start();
            // Resources are released only on full success. Failure exits leave them as they are.
            closeResource();
        } else {
            // Failure is reported only through the log. No callback is raised on this path.
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + successNum + " files downloaded");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            return;
        }
    }

    /**
     * Errors are reported on a new thread through dlCallback, so the caller returns before
     * onDownloadError runs.
     */
    private void downLoad_cfg(String filePath, DownloadCallback dlCallback_temp, String hardwareConfig) {

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath + ",hardcfg=" + hardwareConfig);

        downloadVendor = 0;

        // Both fields get the same callback; the error threads read dlCallback, so it must be set
        // before any early return below.
        this.dlCallback_temp = dlCallback_temp;
        dlCallback = dlCallback_temp;
        // Only the extension decides downloadVendor; any other suffix leaves it at 0.
        if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            //newLand
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
            downloadVendor = 1;
        }
        int fileLen;
        byte[] fileBytes = file2Bytes(filePath);

        fileLen = fileBytes.length;
        // A one-byte result from file2Bytes is a status, not content: 1 reports -4, 2 reports -5,
        // any other value returns with no callback.
        if (fileLen == 1) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
            byte tf_byte = fileBytes[0];
            if (tf_byte == 1) {
                //find_file_false
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-4);
                    }
                }.start();
            } else if (tf_byte == 2) {
                //file not surport
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-5);
                    }
                }.start();
            }
            return;
        }
        //exception
        if (fileLen < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-1);
                }
            }.start();
            return;
        }

        byte[] UNS_fileBytes = unsFileFilter(fileBytes, hardwareConfig);
        // A single byte 1 from unsFileFilter means no entry matched hardwareConfig; this is
        // checked before the bytes are passed on as file data.
        if (UNS_fileBytes.length == 1 && UNS_fileBytes[0] == 1) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
            new Thread() {
                public void run() {
                    if (dlCallback != null)
                        dlCallback.onDownloadError(-18);
                }
            }.start();
            return;
        }

        downLoad_old(UNS_fileBytes, dlCallback_temp);
    }

    /**
     * Returns 0 when every frame was walked, -1 otherwise. Each failure path clears the same flags
     * and sets DOWNLOAD_END so a later download starts clean; most also report an error code, but
     * the per-packet failures after the send below return without one.
     */
    private int downLoadSingleFile(byte[] fileBytes, int filetype, int file_len) {


        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + filetype);

        mDownloadState = DownLoadState.DOWNLOAD_START;
        // Kept false while the state and buffers are reset, then set true just before the
        // handshake send.
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer is zeroed so a stale reply byte cannot pass the 0x50 check after a
        // wait that returns without new data.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        dataArray.clear();
        //send 0x50+type(0X50/0X43)  0x55 0x50 0x44 0x47 0x48 0x4F 0x51 0x49 0x4E
        dataArray.add((byte) 0X50);
        // second byte selects the file type
        if (filetype == 0) {
            dataArray.add((byte) 0X43);
        } else if (filetype == 1) {
            dataArray.add((byte) 0X55);
        } else if (filetype == 2) {
            dataArray.add((byte) 0X50);
        } else if (filetype == 0x04) {
            dataArray.add((byte) 0X44);
        } else if (filetype == 0x05) {
            dataArray.add((byte) 0X47);
        } else if (filetype == 0x06) {
            dataArray.add((byte) 0X48);
        } else if (filetype == 0x07) {
            dataArray.add((byte) 0X4F);
        } else if (filetype == 0x08) {
            dataArray.add((byte) 0X51);
        } else if (filetype == 0x09) {
            dataArray.add((byte) 0X49);
        } else if (filetype == 50){
            dataArray.add((byte) 0X4E);
        } else {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-1);
                }
            }.start();
            return -1;
        }
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 5000) < 0) {
            //connect
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null){
                        // mOpenState false means the link is closed, reported as -11; a send
                        // failure on an open link is -3.
                        if (!mOpenState)
                            dlCallback.onDownloadError(-11);
                        else
                            dlCallback.onDownloadError(-3);
                    }

                }
            }.start();
            return -1;
        }
        //wait
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        // Waits up to 10 s; close() re-arms the condition so the next block waits for a fresh
        // signal instead of passing at once.
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
        }
        //receive-successful,resolute
        if (downloadRcvData[0] != 0x50) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start();
            return -1;
        }

        int rcv_CRC16_hi, rcv_CRC16_low, rcv_frameno;
        // The reply is 0x50, CRC high, CRC low, then a big-endian frame number from which the
        // device can resume.
        rcv_CRC16_hi = downloadRcvData[1];
        rcv_CRC16_low = downloadRcvData[2];
        //high
        rcv_frameno = (downloadRcvData[3] * 256) & 0x0000ff00;
        rcv_frameno += downloadRcvData[4] & 0x000000ff;
        if (rcv_frameno == 0x0FFFF) {
            rcv_frameno = 0;
        }


        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcv_frameno);

        //frame-head
        dataArray.clear();
        byte[] baoHead0_11 = new byte[20];
        int i = 0;
        boolean compare_CRC = false;
        baoHead0_11[i++] = 0x06;
        //crc16
        short dataCrc = new CRC16().getCrc(fileBytes);
        byte data_CRC16_low = (byte) (dataCrc & 0xff);
        byte data_CRC16_hi = (byte) (((dataCrc) >> 8) & 0xff);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (dataCrc & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff) + ",data_CRC16_low=" + (data_CRC16_low & 0xff));

        // compare_CRC true means the device holds a different file, so every frame is sent; false
        // means the same file, so frames below rcv_frameno are skipped.
        if (data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low)
            compare_CRC = false;
        else
            compare_CRC = true;

        baoHead0_11[i++] = data_CRC16_hi;
        baoHead0_11[i++] = data_CRC16_low;
        // Rounds up to whole 4K frames; a 5000-byte file gives (5000+4095)/4096 = 2 frames.
        int totalFrame = (file_len + 0x1000 - 1) / 0x1000;
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + file_len + ",totalframe=" + totalFrame + ",rcvFrameno=" + rcv_frameno);

        //split4
        baoHead0_11[3] = (byte) ((file_len >> 24) & 0xff);
        baoHead0_11[4] = (byte) ((file_len >> 16) & 0xff);
        baoHead0_11[5] = (byte) ((file_len >> 8) & 0xff);
        baoHead0_11[6] = (byte) (file_len & 0xff);
        for (int j = 0; j < 7; j++) {
            dataArray.add(baoHead0_11[j]);
        }
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 5000) < 0) {
            //connect_failed
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null){
                        if (!mOpenState)
                            dlCallback.onDownloadError(-11);
                        else
                            dlCallback.onDownloadError(-3);
                    }

                }
            }.start();
            return -1;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        //wait
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
        }
        // The header must be acknowledged with 0x06; the 0x50 handshake reply is not accepted
        // here.
        if (downloadRcvData[0] != 0x06) {
            //receive failed
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start();
            return -1;
        }

        try {
            // Short pause before the first data packet; an interrupt aborts with -100.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-100);
                }
            }.start();
            return -1;
        }
        //bao1-bao...
        int leafenLen = 1024;
        byte[] dataSegment = new byte[leafenLen];
        byte[] baoHead12_131 = new byte[leafenLen + 4];
        // sendLen and sendLeft advance for every packet, skipped or sent, so fileBytes offsets
        // stay aligned with frame numbers when resuming.
        int j, h, k, sendLen = 0, sendLeft = file_len;
        for (i = 0; i < totalFrame; ++i) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcv_frameno + ",i=" + i);
            int dataSegmentLen = 0x1000; //one-fram=4K
            int dataSegmentLen1;
            // Each 4K frame is four 1K packets at h = 0, 1024, 2048, 3072; once the file runs out,
            // later packets copy 0 bytes and are not sent.
            for (h = 0; h < dataSegmentLen; h += leafenLen) {
                downloadSendFramFlag = true;
                dataSegmentLen1 = leafenLen;
                if (sendLeft > dataSegmentLen1)
                    dataSegmentLen1 = leafenLen;
                else
                    dataSegmentLen1 = sendLeft;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=0" + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
                for (j = 0; j < dataSegmentLen1; j++) {
                    dataSegment[j] = fileBytes[j + sendLen];
                }
                sendLen += j;
                sendLeft = file_len - sendLen;
                // Data is copied even for skipped frames; only the send is conditional.
                if (compare_CRC || i >= rcv_frameno) {
                    if (j > 0) {
                        // Packet header: frame number high, low, last-packet flag, 0, then up to
                        // 1024 data bytes. The frame number is written as i/256 and i%256 (the
                        // int-to-byte cast keeps the low 8 bits).
                        baoHead12_131[0] = (byte) (i / 256);
                        baoHead12_131[1] = (byte) (i % 256);
                        // Last packet of a frame is the fourth one (h 3072) or a short or final
                        // tail; e.g. a 5000-byte file's second frame has one 904-byte packet
                        // marked 0x01.
                        if (h == 3072 || dataSegmentLen1 < leafenLen || sendLeft < 1)
                            baoHead12_131[2] = 0x01; //final-frame
                        else
                            baoHead12_131[2] = 0x00;
                        baoHead12_131[3] = 0x00;

                        System.arraycopy(dataSegment, 0, baoHead12_131, 4, dataSegmentLen1);
                        dataArray.clear();
                        for (k = 0; k < dataSegmentLen1 + 4; k++) {
                            dataArray.add(baoHead12_131[k]);
                        }
                        // needWaitDataTimeout is false during data packets, unlike the handshake
                        // and header sends.
                        needWaitDataTimeout = false;
                        if (downloadSendData(dataArray, 1000) < 0) {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            // If the receive side already set DOWNLOAD_ERROR, returns without a
                            // callback.
                            if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            }
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                public void run() {
                                    if (dlCallback != null) {
                                        if (!mOpenState)
                                            dlCallback.onDownloadError(-11);
                                        else
                                            dlCallback.onDownloadError(-100);
                                    }

                                }
                            }.start();

                            return -1;
                        }
                        //wait
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                        mDownLoadCondition.block(10000);
                        mDownLoadCondition.close();
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                        switch (mDownloadState) {
                            // Data packets expect DOWNLOAD_SEND_OK, not DOWNLOAD_RECEIVE; any
                            // other state returns -1 with no error callback from here.
                            case DOWNLOAD_SEND_OK:
                                break;
                            case DOWNLOAD_TIMEOUT:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            case DOWNLOAD_ERROR:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            default:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                        }
                    }
                }
            }

            // Progress is reported once per frame, and only for frames actually sent.
            if (compare_CRC || i >= rcv_frameno) {
                if (isUnsFileDownload) {
                    // Frame values go through fields because the anonymous thread cannot read the
                    // loop variable; a later frame can overwrite them before an earlier thread
                    // runs.
                    tempValue1 = i;
                    tempValue2 = currentDownloadFrame;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null)
                                dlCallback.onDownloadProgress(tempValue1 + 1 + tempValue2, AllFileTotalFrame);
                        }
                    }.start();
                } else {
                    tempValue1 = i;
                    tempValue2 = totalFrame;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null)
                                dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                        }
                    }.start();
                }
            }
        }
        // Every failure inside the loop returns early, so reaching here normally means i ==
        // totalFrame.
        if (i == totalFrame)
            return 0;
        else
            return -1;
    }

     /***************************************************************************
 	 * name:        WaitDataTimeoutTask 
 	 * description: wait data timeout task
 	 * @arg		    none
 	 * @return 	    none
 	 **************************************************************************/
      private class  WaitDataTimeoutTask extends TimerTask {
          @Override
          public void run() {
      		// Takes reconnectObjectLock before mSendingLock. Other code holding both must use the
      		// same order.
      		synchronized (reconnectObjectLock) {
          		// refresh control block
      			mSendingLock.lock();
      
      		 	// handle error event: data timeout
          		if (mCtrlHandler != null)
          		{ 
          			BluetoothLog.w("BluetoothCommManager",  "WaitDataTimeoutTask-send data timeout error handle event");
          			Message  msg = mCtrlHandler.obtainMessage();
          			msg.arg1 = 14;
          			msg.obj = null;
          			msg.sendToTarget();
          		}
          
          		// unlock
          		mSendingLock.unlock();
      		}
          }
      }

	/**************************************************************************
	下载模式退出
	**************************************************************************/
	private int downloadSuspend_internal()
	{
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"download suspend");
		int ret =0;
		byte[] subbyte = new byte[20];
		subbyte[0] = (byte) 0xFF;
		subbyte[1] = (byte) 0xFF;
		subbyte[2] = (byte) 0xFF;
		subbyte[3] = (byte) 0xFF;
		subbyte[4] = (byte) 83;
		dataArray.clear();
		for (int i = 0; i < 5; i++)
		{
			dataArray.add(Byte.valueOf(subbyte[i]));
		}
		downloadRcvLen = 0;
		// The receive buffer is zeroed so that bytes left from an earlier reply cannot satisfy the
		// check after the wait.
		for (int i = 0; i < downloadRcvData.length; i++)
		{
			downloadRcvData[i] = (byte) 0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		// Blocks until the send is acknowledged. A negative result means the frame was never sent,
		// so download mode is left at once.
		ret = downloadSendData(dataArray, 10000);
		if (ret < 0)
		{
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownLoadCondition block");
		// Waits at most 10 s for the reply, then closes the variable so the next wait is not
		// released by this signal. mDownloadState is set elsewhere, and on a timeout it may still
		// hold its earlier value, which ends in the default branch.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownloadState="+this.mDownloadState);
		switch (mDownloadState)
		{
			case DOWNLOAD_RECEIVE:
			{
				// Success requires the reply to begin with 0x06 followed by 'S'.
				if (downloadRcvData[0] == (byte) 0x06 && downloadRcvData[1] == (byte) 'S')
				{
					ret = 0;
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
					ret = -1;
				}
				break;
			}
			case DOWNLOAD_TIMEOUT:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				// Every failure branch restores the same idle download fields and marks the state
				// DOWNLOAD_END.
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
			case DOWNLOAD_ERROR:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"DOWNLOAD_ERROR");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
			default:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"default--DOWNLOAD_ERROR");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
		}
		return ret;
	}

	/**
	 * Reads a whole file into memory; returns {1} if it cannot be opened and {2} on any other I/O
	 * failure.
	 */
	private byte[] file2Bytes(String filePath)
	{
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"filePath="+filePath);
		FileInputStream fis = null;
		int readLen;

		try
		{
			fis = new FileInputStream(filePath);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downLoad FileNotFoundException--1");
			return new byte[]{1};
		}

		int size = 0;
		try
		{
			// available() is taken as the file size, and the single read must return exactly that
			// many bytes or the load fails with {2}.
			size = fis.available();
		} catch (IOException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downLoad IOException--1");
			try
			{
				fis.close();
			} catch (IOException e2)
			{
				e2.printStackTrace();
			}
			return new byte[]{2};
		}

		byte[] fileByte = new byte[size];
		try
		{
			readLen = fis.read(fileByte);
		} catch (IOException e)
		{
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"is.read failed--IOException--");
			try
			{
				fis.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return new byte[]{2};
		}

		if (readLen != size)
		{
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"file size!=readLen,size="+size+",readLen="+readLen);
			try
			{
				fis.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return new byte[]{2};
		}

		try
		{
			fis.close();
		} catch (IOException e1)
		{
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"is.close() failed--IOException--");
			return new byte[]{2};
		}

		return fileByte;
	}

	/**
	 * Rebuilds an image that keeps only the subfiles whose name matches config. It rewrites the
	 * subfile count, the header offsets and the CRC, and returns a buffer trimmed to the new
	 * length.
	 */
	private byte[] unsFileFilter(byte[] srcFileData, String config)
	{
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"config="+config);
		int i;
		int readLen = srcFileData.length;
		int addr = 0;
		int singleFileLen = 0;

		int configSize = 0;
		String strcfg="";
		if (readLen < 128)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"file header is incomplete,readLen="+readLen);
			// Results of one byte, {1} here and {2} in file2Bytes, are the error returns of these
			// helpers.
			return new byte[]{1};
		}
		// The subfile count is a little-endian 16-bit value at bytes 18-19; bytes 0x03, 0x00 give
		// 3.
		int fileNum  = srcFileData[18]&0xFF;
		fileNum = ((srcFileData[19]&0xFF)<<8)|(fileNum);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"readLen="+readLen+",fileNum2="+fileNum);
		byte[] srcFileBuf = new byte[readLen];
		byte[] subFileBuf = new byte[readLen];
		System.arraycopy(srcFileData, 0, srcFileBuf, 0, 128);
		if(config != null)  
		{
			if(config.contains("H1S1"))
			{
				strcfg = "H1S1";
				configSize = 4;
			}
			else if(config.contains("H2S2"))
			{
				strcfg = "H2S2";
				configSize = 4;
			}
			else if(config.contains("H3S3"))
			{
				if(config.length() <7)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
					return new byte[]{1};		
				}
				// For H3S3 the name to match is whatever follows the fifth character, padded with
				// one space when shorter than 3. The length check above guarantees at least 2
				// characters, so "H3S3_AB" becomes "AB ".
				strcfg = config.substring(5);
				if(strcfg.length() < 3)
				{
					strcfg += " ";
				}
				configSize = 3;
			}
			else
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"the parameter config is illegal");
				return new byte[]{1};		
			}
		}
		
		
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"strcfg="+strcfg);
		String strFileName;
		byte[] sBytes = new byte[configSize];
		addr = 0;
		i = 0;
		int index = 128;
		int subFileNum = 0;
		int subFilesLen = 0;
		for (i = 0; i < fileNum; i++)
		{
			// Subfile headers are 32 bytes each and follow the 128-byte file header back to back,
			// so header i starts at 128 + 32*i (i = 2 gives 192).
			int subFileHead = 128 + 32 * i;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFileHead="+subFileHead);
			if (subFileHead + 32 > readLen)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile header out of range");
				return new byte[]{1};
			}
			//S1
			addr = srcFileData[subFileHead + 3] & 0xff;//B3B2B1B0
			addr = addr & 0xff;
			addr = (addr << 8) | (srcFileData[subFileHead + 2] & 0xff);
			addr = addr << 8 | (srcFileData[subFileHead + 1] & 0xff);
			addr = addr << 8 | (srcFileData[subFileHead + 0] & 0xff);		//相对位移

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"addr="+addr);
			//subFile Size
			singleFileLen = srcFileData[subFileHead + 7] & 0xff;
			singleFileLen = singleFileLen & 0xff;
			singleFileLen = (singleFileLen << 8) | (srcFileData[subFileHead + 6] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileData[subFileHead + 5] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileData[subFileHead + 4] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"singleFileLen="+singleFileLen);
			// Offset and length are checked against the whole input before any copy, so a corrupt
			// header returns {1} instead of throwing. The long cast keeps the sum from overflowing
			// int.
			if (addr < 0 || singleFileLen < 0 || (long) addr + singleFileLen > readLen)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile out of range");
				return new byte[]{1};
			}
			//获取文件名字
			if((config.compareTo("H1S1")==0)||
					(config.compareTo("H2S2")==0))
			{
				if ((long) addr + 5 + configSize > readLen)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile name out of range");
					return new byte[]{1};
				}
				System.arraycopy(srcFileData, addr + 5, sBytes, 0, configSize);
			}
			else
			{
				if ((long) addr + 48 + configSize > readLen)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile name out of range");
					return new byte[]{1};
				}
				System.arraycopy(srcFileData, addr + 48, sBytes, 0, configSize);
			}
			try
			{
				String charset = "UTF-8";
				strFileName = new String(sBytes, new String(charset));

				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"strFileName="+strFileName+".");
				if (strFileName.compareTo(strcfg) == 0)
				{
					if ((long) subFilesLen + singleFileLen > readLen)
					{
						BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfiles length out of range");
						return new byte[]{1};
					}
					//header update to dstFileBuf
					System.arraycopy(srcFileData, subFileHead, srcFileBuf, index, 32);
					// first 4 header bytes: offset of the subfile among the kept subfiles
					for (int z = 0; z < 4; z++)
					{
						byte c = (byte) ((subFilesLen >> (8 * z)) & 0xFF);
						srcFileBuf[index] = c;
						index++;
					}
					index += 28;
					//subfile内容拷贝
					System.arraycopy(srcFileData, addr, subFileBuf, subFilesLen, singleFileLen);
					subFilesLen += singleFileLen;
					subFileNum++;
				}
			} catch (UnsupportedEncodingException e)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		// A filter that keeps no subfile is treated as an error, not as an empty image.
		if(subFileNum<1)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"not find bin files");
			return new byte[]{1};
		}
		//S5
		srcFileBuf[18] = (byte) ((subFileNum)&0xFF);
		srcFileBuf[19] = (byte) (((subFileNum) >> 8) & 0xFF);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFileNum="+subFileNum+",newFileData[18]="+srcFileBuf[18]+",newFileData[19]="+srcFileBuf[19]);
		//三部分合并
		if ((long) index + subFilesLen > readLen)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfiles length out of range");
			return new byte[]{1};
		}
		System.arraycopy(subFileBuf, 0, srcFileBuf, index, subFilesLen);
		int offset = index + subFilesLen;
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFilesLen="+subFilesLen);
		
		//将fileHead及file地址更新到srcFileBuf
		for(i=0;i<subFileNum;i++)
		{
			int subFileHead = 128 + 32 * i;
			//addr singleFileLen
			addr = srcFileBuf[subFileHead + 3] & 0xff;
			addr = addr & 0xff;
			addr = (addr << 8) | (srcFileBuf[subFileHead + 2] & 0xff);
			addr = addr << 8 | (srcFileBuf[subFileHead + 1] & 0xff);
			addr = addr << 8 | (srcFileBuf[subFileHead + 0] & 0xff);		//相对位移
			singleFileLen = srcFileBuf[subFileHead + 7] & 0xff;
			singleFileLen = singleFileLen & 0xff;
			singleFileLen = (singleFileLen << 8) | (srcFileBuf[subFileHead + 6] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileBuf[subFileHead + 5] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileBuf[subFileHead + 4] & 0xff);
			//update fileHead,calc 新的下载地址
			addr += 128+32*subFileNum;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"addr="+addr+",subfileLen="+singleFileLen);
			srcFileBuf[subFileHead + 3] = (byte) ((addr >>24) & 0xFF);//B3
			srcFileBuf[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);//B2
			srcFileBuf[subFileHead + 1] = (byte) ((addr >>8) & 0xFF);//B1
			srcFileBuf[subFileHead + 0] = (byte) ((addr >>0) & 0xFF);//B0
		}
		//update crc
		byte[] crcSrc = new byte[offset-18];
		System.arraycopy(srcFileBuf, 18, crcSrc, 0, offset-18);
		CRC16 crcUtil = new CRC16();
		short crc = crcUtil.getCrc(crcSrc);
		//update S2
		srcFileBuf[16] = (byte) (crc & 0xFF);//B0
		srcFileBuf[17] = (byte) ((crc >> 8) & 0xFF);//B1
		byte[] dstFileData = new byte[offset];
		System.arraycopy(srcFileBuf, 0, dstFileData, 0, offset);
		return dstFileData;
	}

    /***************************************************************************
     * name:      exchangeData
     * description: send data
     * @arg 	    sendbuf:data list  timeout
     * @return 	    0 success else failed
     **************************************************************************/
	@Override
	public int exchangeData(List<Byte> sendbuf, long timeout,CommunicationCallBack callback)
    {
    	// Checked before taking the lock. The flag is cleared below and set again only when the
    	// peer becomes ready or a write fails, so a second call in between returns -1.
    	if(!this.mCanSendFlag)
    	{
	        BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
	        return -1;
		}
		// Every return path below unlocks; an added early return must do the same.
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:"+timeout);
        if (!mOpenState)
        {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if(downloadFlag)
        {
        	BluetoothLog.e("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            mSendingLock.unlock();
        	return -3;
        }
        
        if (mSendingState)
        {
            BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        } 
        else
        {
            isExchanging = true;
			mTransferTimeStart = System.currentTimeMillis();
        	this.mCallback = callback;

        	BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
            mSendingState = true;
            mCanSendFlag = false;
        	//set state: wait ack response
        	setDeviceState(3);

        	// 3000ms + delay
			mAckTimeout = (sendbuf.size()/3072) * 1000 + 3000;
			BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        	
        	// create ack timer on
        	if (mWaitAckTimeoutTimer != null)
        	{
        		mWaitAckTimeoutTimer.cancel();
        		mWaitAckTimeoutTimer = null;
        	}
			mWaitAckTimeoutTimer = new Timer();
         	mWaitAckTimeoutTimer.schedule( new WaitAckTimeoutTask(), mAckTimeout);
        	
        	// create wait data timer on
            if(timeout>mAckTimeout) {
             	mDataTimeout=timeout;
            } else {
             	mDataTimeout=mAckTimeout;
            }
        	// When needWaitDataTimeout is false, no data timer is started and any earlier one is
        	// left as it is.
        	if (needWaitDataTimeout)
        	{
	        	// create data timer on
	        	if (mWaitDataTimeoutTimer != null )
	        	{
	        		mWaitDataTimeoutTimer.cancel();
	        		mWaitDataTimeoutTimer = null;
	        	}
				mWaitDataTimeoutTimer = new Timer();
	         	mWaitDataTimeoutTimer.schedule( new WaitDataTimeoutTask(), mDataTimeout);
        	}
        	// Both send paths frame their payload with the same command byte.
        	commdata = new CommData((byte) 68, sendbuf);
        	exchangeData(commdata);

            mSendingLock.unlock();
        	
        	return 0;
            
        }    
    }

	@Override
	public int exchangeData(List<Byte> sendbuf, long timeout)
	{
		return exchangeData(sendbuf,timeout,mCallback);
	}

    /***************************************************************************
     * name:         downloadSendData
     * description:  send data
     * @arg 	        sendbuf:data list  timeout
     * @return 	        0 success else failed
     **************************************************************************/
    private int downloadSendData(List<Byte> sendbuf, long timeout)
    {
        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:"+timeout);
        if (!mOpenState)
        {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if(mSendingState)
        {
        	BluetoothLog.e("BluetoothCommManager", "downloadSendData, can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        } else
        {
			// start time
			mTransferTimeStart = System.currentTimeMillis();

        	BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
            mSendingState = true;
            mCanSendFlag = false;
        	//set state: wait ack response
        	setDeviceState(3);
        	// 3000ms + delay
			mAckTimeout = (sendbuf.size()/3072) * 1000 + 3000;
			BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

        	// create ack timer on
        	if (mWaitAckTimeoutTimer != null)
        	{
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			mWaitAckTimeoutTimer = new Timer();
			mWaitAckTimeoutTimer.schedule( new WaitAckTimeoutTask(), mAckTimeout);
        	
        	// create wait data timer on
            if(timeout>mAckTimeout)
            {
             	mDataTimeout=timeout;
            } else 
            {
             	mDataTimeout=mAckTimeout;
            }
        	if (needWaitDataTimeout)
        	{
	        	// create data timer on
	        	if (mWaitDataTimeoutTimer != null )
	        	{
					mWaitDataTimeoutTimer.cancel();
					mWaitDataTimeoutTimer = null;
				}
				mWaitDataTimeoutTimer = new Timer();
				mWaitDataTimeoutTimer.schedule( new WaitDataTimeoutTask(), mDataTimeout);
        	}

        	commdata = new CommData((byte) 68, sendbuf);
        	exchangeData(commdata);
        	//在收到确认包后再执行send通知
            mDownloadSendCondVar.close();
            mSendingLock.unlock();
        	BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        	// The wait has no timeout. It ends only when the variable is opened, either on
        	// acknowledgement or by the error thread in exchangeData(CommData).
        	mDownloadSendCondVar.block();
        	BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");
        	return 0;
            
        }    
    }

    /***************************************************************************
	 * name:        exchangeData
	 * description: send data
	 * @arg			commdata:packaged data
	 * @return		0:success else failed
	 **************************************************************************/
	private int exchangeData(CommData commdata)
	{
		try
		{
			CommFrame sendFrame = frameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(sendFrame.toByteArray());
			return 0;
		}catch (NullPointerException e)
		{
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			// release a blocked download sender and report the error
			Thread sendThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// The 200 ms delay lets downloadSendData close mDownloadSendCondVar first;
						// it closes the variable only after this call returns. Opening it earlier
						// would be undone by that close, and the sender's untimed block() would
						// never return.
						Thread.sleep(200);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					mDownloadSendCondVar.open();
					// Re-allows exchangeData, which clears this flag on entry and refuses to run
					// while it is false.
					mCanSendFlag = true;
					if(dlCallback!=null)
					{
						dlCallback.onDownloadError(-100);
					}
				}
			};
			sendThread.start();
			return 0;
		}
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

    @Override
    public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb_temp)
    {
        BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter begin!!");

        mCpCallback = cpcb_temp;

        // A null address finishes at once with code -1. isCalibrating is cleared even though it
        // was never set in this path.
        if (identifiers == null)
        {
            if (cpcb_temp != null)
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--identifiers==null");
                mCpCallbackInfo = "identifiers==null";
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        mCpCallback.onInformation("identifiers==null");
                        mCpCallback.onComplete(-1, null);
                    }
                }.start();
            }
            isCalibrating  = false;
            return false;
        }

        // Reentry guard. isCalibrating is a plain field with a separate check and set, so two
        // threads can both pass it. The rejected call has still replaced mCpCallback, and its
        // callback gets code -2.
        if (isCalibrating)
        {
            if (cpcb_temp != null)
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--is Calibrating now, can't calibrate again!");
                mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        mCpCallback.onInformation("is Calibrating now, can't calibrate again!");
                        mCpCallback.onComplete(-2, null);
                    }
                }.start();
            }
            return false;
        }

        isCalibrating = true;
        isStopCalibrate = false;

        double pro = 0.0;
        // Total of all step weights, used to scale the reported progress
        double sum = 0.0;
        // Sums the weights 0 through 12, so sum ends at 78. Step i adds weight i to pro, so the
        // reported progress after step i is pro*100/78; after step 12 it reaches 100.
        for (int i = 0; ; i++)
        {
            if (i > 12)
            {
                break;
            }
            sum += i;
        }


        // Tries parameter sets 0 to 12 in order and stops at the first one that opens. When i
        // passes 12 every set has failed and the run ends with code -3.
        for (int i = 0; ; i++)
        {
            if (i > 12)
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--sorry...all para is failed,");

                if (cpcb_temp != null)
                {
                    mCpCallbackInfo = "all PARAMETER_NUMBER failed";
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            mCpCallback.onInformation("all PARAMETER_NUMBER failed");
                            mCpCallback.onComplete(-3, null);
                        }
                    }.start();
                }

                isCalibrating = false;
                return false;
            }

            // Checked once at the start of each attempt, so a stop request only takes effect after
            // the current open attempt has returned.
            if (isStopCalibrate)
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--exit beacuse stopCalibrate()");
                if (cpcb_temp != null)
                {
                    mCpCallbackInfo = "stopCalibrate successful";
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            mCpCallback.onInformation("stopCalibrate successful");
                            mCpCallback.onComplete(-4, null);
                        }
                    }.start();
                }

                isCalibrating = false;
                return false;
            }

            // Parameter set 0 is reported as the default set; sets 1 to 12 are reported by their
            // number.
            mBluetoothCommParam = new BluetoothCommParam((short)(i + 0));
            BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--try use PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber());
            pro += i;

            if (cpcb_temp != null)
            {
                if (i == 0)
                {
                    mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
                }
                else
                {
                    mCpCallbackInfo = "try use PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " to open";
                }

                // Kept in fields because the anonymous thread reads them when it runs. A later
                // attempt may already have overwritten them by then.
                mCpCallbackProgress = pro;
                mCpCallbackSum = sum;

                final String info = mCpCallbackInfo;
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        mCpCallback.onInformation(info);
                        mCpCallback.onProgress(mCpCallbackProgress * 100.0 / mCpCallbackSum);
                    }
                }.start();
            }

            // Releases anything left open by the previous attempt before the next try.
            closeResource();

            // getRemoteDevice throws IllegalArgumentException when identifiers is not a valid
            // Bluetooth address. That exception is not caught here, so isCalibrating would stay
            // true.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(identifiers);

            // An existing bond is removed before every attempt, so each parameter set is tried
            // from an unpaired state. A failed removal is only logged, and the attempt still goes
            // ahead.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                try
                {
                    boolean result = ClsUtils.removeBond(device.getClass(), device);
                    if (!result)
                    {
                        BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
                    }
                    else
                    {
                        BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
                }
            }
            else
            {
                BluetoothLog.w("BluetoothCommManager", "not paired");
            }


            try
            {
                // Waits three seconds after unbonding before opening. An interrupt only cuts the
                // wait short; the attempt still runs.
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            int ret = tryOpenDevice(identifiers, mBluetoothCommParam);
            if (ret == 0)
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is ok");

                // Calibration only probes: the link that proved to work is closed again, and only
                // the parameter set is handed back.
                closeResource();

                if (cpcb_temp != null)
                {

                    // On the default set, the result holds the static TestMode values rather than
                    // set 0. Those values are -1 unless set elsewhere.
                    if (i == 0)
                    {
                        mBluetoothCommParam = new BluetoothCommParam(TestMode_RfCommMethodNum, TestMode_SleepTime, TestMode_needPair);
                        mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
                    }
                    else
                    {
                        mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is ok";
                    }
                    final String info = mCpCallbackInfo;
                    // Callbacks run on a new thread, so the caller is never blocked by them and
                    // they may arrive after this method has returned. onComplete codes: 0 success,
                    // -1 null identifiers, -2 already calibrating, -3 all sets failed, -4 stopped.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            mCpCallback.onInformation(info);
                            mCpCallback.onProgress(100.0);

                            CommParameter paramUsed = new CommParameter(mBluetoothCommParam, CommParameter.CommParamType.TYPE_BLUETOOTH);
                            mCpCallback.onComplete(0, paramUsed);
                        }
                    }.start();

                    isCalibrating = false;
                    return true;
                }
                else
                {
                    BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--cpcb=null,return directly");
                    isCalibrating = false;
                    return true;
                }
            }
            else
            {
                BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is failed");

                if (cpcb_temp != null)
                {
                    if (i == 0)
                    {
                        mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
                    }
                    else
                    {
                        mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is failed";
                    }

                    final String info = mCpCallbackInfo;
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            mCpCallback.onInformation(info);
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public boolean isConnected()
    {
        return mOpenState;
    }

    @Override
    public void breakOpenProcess()
    {
        BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
        // Sets the break flag for the open process. The cancel runs on its own thread, so this
        // call returns before the connection thread is cancelled. mSetupConnectionThread is read
        // again inside that thread, so it may already be null there.
        isBreakOpenProcess = true;
        if (mSetupConnectionThread != null)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    mSetupConnectionThread.cancel();
                    mSetupConnectionThread = null;
                }
            }.start();
        }
    }

    @Override
    public int openDevice(String identifiers, CommParameter paramUsed)
    {
        BluetoothLog.w("BluetoothCommManager", "openDevice(identifier, param) begin!");

        // paramUsed must not be null, because its Bluetooth parameters are read directly.
        return this.tryOpenDevice(identifiers, paramUsed.getBluetoothCommParam());

    }

    @Override
    public int openDevice(String identifiers, CommParameter paramUsed, CommunicationCallBack mCallback, CommunicationManagerBase.CommunicationMode commMode)
    {
        BluetoothLog.w("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");

        return this.tryOpenDevice(identifiers, paramUsed.getBluetoothCommParam(), mCallback, commMode);
    }

    @Override
    public void cancelDownload()
    {
        BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
        bDownloadSuspend = true;
    }

    @Override
    public void newDownload(String fileName,
            DownloadCallback downloadCallback)
    {
        BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
        // bDownloadClear is true only while this downLoad call runs. It is reset on normal return
        // but not if downLoad throws.
        bDownloadClear = true;

        this.downLoad(fileName, downloadCallback);
        bDownloadClear = false;
    }

    @Override
    public int getCommunicationMode()
    {
        BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode=" + commMode);
        return commMode;
    }

    @Override
    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel()
    {
        return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
    }

    /**
     * Owns a Looper so that received byte blocks are parsed one after another on this thread.
     * mUnpackDataHandler stays null until run has started, so messages must not be sent before
     * then.
     */
    private class UnpackDataThread extends Thread
    {

        @Override
        public void run()
        {
            Looper.prepare();

            mUnpackDataHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);

                    // Only what == 2 carries data, as a byte[] in obj. Other message types are
                    // ignored.
                    if (msg.what == 2)
                    {
                        byte[] allData = (byte[]) msg.obj;

                        BluetoothLog.w("BluetoothCommManager", "data len=" + allData.length);

                        try
                        {
                            UnPackBluetoothFrame(allData, allData.length);
                        }
                        catch (FrameParseException e)
                        {
                            BluetoothLog.e("BluetoothCommManager", e.toString());
                            // A frame that fails to parse is reported to the control handler with
                            // arg1 = 7. If no control handler is set, the error is only logged.
                            if (mCtrlHandler != null)
                            {
                                Message msg_ctrH = mCtrlHandler.obtainMessage();
                                msg_ctrH.arg1 = 7;
                                msg_ctrH.obj = null;
                                msg_ctrH.sendToTarget();
                            }
                        }
                    }
                }
            };

            Looper.loop();
        }

    }

	/**
	 * Owns the looper that serializes every protocol event. arg1 is 0 for a complete frame, 20 for
	 * a channel disconnect, and anything else is an error or timeout code.
	 */
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:"+ msg.arg1);
					// Each path through handleMessage must unlock exactly once. Some paths unlock
					// early so that they can wait on reconnection or on the unpack lock, and then
					// lock again before the shared unlock.
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					if (msg.arg1 == 0) {// 收到一个完整的帧
						CommData recvCommData = (CommData) msg.obj;
						if (recvCommData == null) {
							BluetoothLog.e("BluetoothCommManager","recvCommData==null");
						}

						BluetoothLog.e("BluetoothCommManager","Device state:"+ getDeviceState());
						switch (getDeviceState()) {
						
						case 0:
							mSendingLock.unlock();
							break;
							
						case 1:
							mSendingLock.unlock();
							break;
							
						case 2:
							mSendingLock.unlock();
							break;
							
						case 3:// 发送状态
							if (commMode == 1&& recvCommData.getType() == 68) {// DATA
								BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive data");
								mRcvDataFrameNumNow = recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager","recvData framNum="+ mRcvDataFrameNumNow);
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}
								CommData replyACKData = new CommData((byte) 65, null);// ACK
								// The reply ACK carries the received frame number plus 1. The send
								// counter is borrowed for that one frame and then put back, so the
								// next data frame keeps its own number.
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));
								exchangeData(replyACKData);
								frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

								// In duplex mode a repeated frame is still ACKed, because our
								// earlier ACK may have been lost, but it is passed to the
								// application only once.
								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									mRcvDataFrameNumLast = mRcvDataFrameNumNow;
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onReceive(dataArr);
											}
										}
									};
									t.start();
								}
								mSendingLock.unlock();
								break;
							} 
							else if (commMode == 1&& recvCommData.getType() == 77) {// MESSAGE
								BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive message");
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}
								Thread t = new Thread() {
									public void run() {
										if (mCallback != null) {
											mCallback.onProgress(dataArr);
										}
									}
								};
								t.start();

								mSendingLock.unlock();
								break;
							} 
							else if (recvCommData.getType() == 65) {// ACK
								// After a data frame is sent, the send counter is already 8 ahead
								// of it. So the frame being acknowledged is
								// getSendFrameNumber()-8, and a correct ACK carries that number
								// plus 1.
								BluetoothLog.w("BluetoothCommManager","received ACK:FrameNum="+ recvCommData.getFrameNum()+ ",last send data framNUM="+ (frameUtil.getSendFrameNumber()-8));
								boolean ACKNumberRight = false;
								// 发送序号已回绕时，按65536换算期望的ACK序号
								if (frameUtil.getSendFrameNumber() >= 0&& frameUtil.getSendFrameNumber() <= 7) {
									int value = frameUtil.getSendFrameNumber()+ 65536;
									if ((recvCommData.getFrameNum() == 0&& value - 8 == 65535)||(recvCommData.getFrameNum() == value - 8 + 1)) {
										ACKNumberRight = true;
									}
								}
								else {
									if (recvCommData.getFrameNum() == frameUtil.getSendFrameNumber()-8+1) {
										ACKNumberRight = true;
									}
								}

								// A correct ACK ends the send. All retry counters are cleared, the
								// ACK timer is stopped and the state moves to 4 (receiving) to
								// wait for the reply data.
								if (ACKNumberRight == true) {
									repeatCount = 0;
									repeatCount_wrongACK = 0;
									mSendingState = false;
									setDeviceState(4);
									BluetoothLog.w("BluetoothCommManager","time of from send to received ack ="+ (System.currentTimeMillis()- mTransferTimeStart));
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									BluetoothLog.w("BluetoothCommManager", "send open 2");
									// The flag is set before the condition is opened, so a waiting
									// sender sees success.
									mCanSendFlag = true;
									mDownloadSendCondVar.open();

									reconnected = false;
									repeatCount = 0;
									reconnectSendRepeatCount = 0;
									// During a download, only the download condition is signalled,
									// and only when a frame send is being awaited. Otherwise the
									// application gets onSendOK.
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
										if (downloadSendFramFlag) {
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									}
									else {
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onSendOK();
												}
											}
										};

										t.start();
									}
								} else {

									// Wrong ACKs trigger at most 3 resends (counts 0, 1 and 2).
									// The next wrong ACK gives up, and the error goes to the
									// download callback or the application callback.
									if (repeatCount_wrongACK >= 3) {
										repeatCount_wrongACK = 0;
										resetSendVar();
										BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
										BluetoothLog.w("BluetoothCommManager", "send open 9");
										mCanSendFlag = true;
										mDownloadSendCondVar.open();

										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-8);
													}
												}
											};
											t.start();
										} else {
											if (isExchanging == true) {
												isExchanging = false;
											}
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onError(8,
																"Sending StateUnknown Error, call closeResource and open device again.");
													}
												}
											};
											t.start();
										}// end downloadFlag

									} else {
										BluetoothLog.e("BluetoothCommManager","received wrong ACK, resend data");
										// The resend winds the counter back 8 so that the frame
										// keeps its original number. The ACK timer is restarted
										// before the frame goes out, and the counter is restored
										// afterwards.
										int mFrmNumSend = frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

										BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
										exchangeData(commdata);
										frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
										repeatCount_wrongACK++;
									}
								}// end ACKNumberRight==true

							} 
							else if (recvCommData.getType() == 78) {// NAK
								// A NAK also triggers at most 3 resends before the send is
								// abandoned. This counter is shared with the timeout resend path.
								if (repeatCount >= 3) {
									repeatCount = 0;
									resetSendVar();
									BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 3");
									mCanSendFlag = true;
									mDownloadSendCondVar.open();
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-8);
												}
											}
										};
										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(8,
															"Sending StateUnknown Error, call closeResource and open device again.");
												}
											}
										};
										t.start();
									}// end downloadFlag
								} else {
									BluetoothLog.e("BluetoothCommManager","received NAK, resend data");
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

									BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
									exchangeData(commdata);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
									repeatCount++;
								}

							} else if (recvCommData.getType() == 68|| recvCommData.getType() == 77) {
								BluetoothLog.w("BluetoothCommManager","received data or message in sending state");
								// While sending, only a repeat of the last data frame is ACKed
								// again, so the peer stops retrying. Any new data or message
								// received in this state is dropped.
								if (recvCommData.getType() == 68&& mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
									CommData replyACKData = new CommData((byte) 65, null);// ACK
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									// The ACK number comes from mRcvDataFrameNumNow, which equals
									// the repeated frame's number here because that frame was the
									// last one accepted.
									frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));

									exchangeData(replyACKData);
									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
								}

							} else if (recvCommData.getType() == 80) {// PARAMETER
								BluetoothLog.w("BluetoothCommManager","receive paramater fram in sending state,abandon");
							} else {
								BluetoothLog.w("BluetoothCommManager","unknoe commond,abandon...");
							}

							mSendingLock.unlock();
							break;
							
						case 4:// 接收状态
							if (recvCommData == null) {
								BluetoothLog.w("BluetoothCommManager","recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								BluetoothLog.w("BluetoothCommManager","recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING");
							mRcvDataFrameNumNow = recvCommData.getFrameNum();
							BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING,FrameNum= "+ mRcvDataFrameNumNow);
							// ACK, NAK and parameter frames are not expected while receiving. They
							// are dropped, and if the previous state was connected, the state
							// returns to 2.
							if (recvCommData.getType() == 65|| recvCommData.getType() == 78|| recvCommData.getType() == 80) {
								BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--1");
									lastStateIsConnected = false;
									setDeviceState(2);
								}
								mSendingLock.unlock();
							} 
							else if (recvCommData.getType() == 68) {
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--2");
									lastStateIsConnected = false;
								}
								
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
									// Download data is copied only up to the length of the
									// caller's buffer. Longer frames are cut off, and
									// downloadRcvLen records the copied length at line 447.
									if (downloadFlag && i < downloadRcvData.length){
										downloadRcvData[i] = recvCommData.getData().get(i);
									}
								}

								// 在接收到数据后立即响应对方的ACK
								CommData replyACKData = new CommData((byte) 65, null);
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));
								exchangeData(replyACKData);
								frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

								// The frame is a repeat because the peer missed our earlier ACK.
								// The send state is reset, but the data is not delivered again.
								if (mRcvDataFrameNumLast == mRcvDataFrameNumNow) { // 重复的包只交给应用一次
									BluetoothLog.w("BluetoothCommManager","received same fram,but we have received it last time,abandon it now");
									resetSendVar();
									mSendingLock.unlock();
									break;
								}
								mRcvDataFrameNumLast = mRcvDataFrameNumNow;

								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								// The lock is released before delivery so that the download waiter
								// and the callbacks run without holding it.
								mSendingLock.unlock();

								BluetoothLog.w("BluetoothCommManager", "downloadFlag=" + downloadFlag	+ ",commMode="+ commMode);
								if (downloadFlag) {
									downloadRcvLen = Math.min(dataArr.length, downloadRcvData.length);
									mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");

								} else {
									// In master/slave mode, data reaches the application only
									// while an exchange is pending, and receiving it ends the
									// exchange. In duplex mode every data frame is delivered.
									if (commMode == 0) {
										BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+ isExchanging);
										if (isExchanging == true) {
											isExchanging = false;

											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onReceive(dataArr);
													}
												}
											};
											t.start();
										}
									} 
									else if (commMode == 1) {
										BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_DUPLEX");
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onReceive(dataArr);
												}
											}
										};
										t.start();
									}

								}
							}// endif DATA
							else if (recvCommData.getType() == 77) {
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--3");
									lastStateIsConnected = false;
								}
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}

								// A message frame that arrives during a download aborts the
								// download with code -9.
								if (downloadFlag) {// 在下载过程中收到应用message
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									resetSendVar();
									mSendingLock.unlock();

									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--333");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-9);
											}
										}
									};

									t.start();
								} else { // 正常进行通信收到应用message
									mSendingLock.unlock();

									if (commMode == 0) {
										if (isExchanging == true) {
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onProgress(dataArr);
													}
												}
											};
											t.start();
										}
									}
									else if (commMode == 1) {
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onProgress(dataArr);
												}
											}
										};
										t.start();
									}

								}
							} // endif message
							else {
								// Any other frame type in the receiving state aborts the current
								// exchange. Both timers are stopped so that no late timeout
								// follows the error.
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--4");
									lastStateIsConnected = false;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								resetSendVar();
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--4");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-9);
											}
										}
									};
									t.start();
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(11,
														"Recving StateExchage state error,prompt send command again.");
											}
										}
									};
									t.start();
								}
							}

							break;

						case 5:// 取消命令
							// A CANCEL frame from the device confirms the cancel. Any other frame
							// counts as a failed attempt.
							if (recvCommData.getType() == 67) {// CANCEL
								BluetoothLog.e("BluetoothCommManager", "cancel success!");
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();

								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--5");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(12, "Cancel success.");
											}
										}
									};
									t.start();
								}
								break;
							}

							BluetoothLog.e("BluetoothCommManager", "cancell failed!");
							mCancelCount++;
							// The cancel is resent while mCancelCount stays at 2 or below, so
							// there are at most two resends before the cancel is reported as
							// failed.
							if (mCancelCount > 2) {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--6");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(13, "Cancel failed.");
											}
										}
									};
									t.start();
								}
							} else {
								// 重发取消命令并重启定时器
								mAckTimeout = 1000;

								CommData cancelCommData = new CommData((byte) 67, null);
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(cancelCommData);
								mSendingLock.unlock();
							}

							break;

						case 6:// shutdown
							// A shutdown reply of type 83, or a third failure, opens
							// mShutDownCondition so that whoever is waiting for shutdown is
							// released.
							if (recvCommData.getType() == 83) {
								BluetoothLog.e("BluetoothCommManager","shutdown success!");
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
							} else {
								BluetoothLog.e("BluetoothCommManager","shutdown failed!");
								mShutDownCount++;
								if (mShutDownCount > 2) {
									// 停止重发
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mSendingLock.unlock();
									mShutDownCondition.open();
								} else {// 重发一次shutdown
									mAckTimeout = 1000;

									CommData syndata = new CommData((byte) 83,null);
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

									exchangeData(syndata);
									mSendingLock.unlock();
								}
							}
							// If any shutdown reply arrives during a download, the download is
							// always ended as an error.
							if (downloadFlag) {
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--7");
							}
							break;

						default:
							break;
						}

					} else if (msg.arg1 == 20) {// 蓝牙通道断开
						BluetoothLog.e("BluetoothCommManager","ctrl thread--disconnect,deviceState="+ getDeviceState());
						// Reconnect steps are serialized with the timeout reconnect path at line
						// 1290 through reconnectObjectLock.
						synchronized (reconnectObjectLock) {
							switch (getDeviceState()) {
							case 0:
								mDeviceState_temp = 0;
								mSendingLock.unlock();
								break;

							case 1:
								// A disconnect during connection setup is reported as a failure.
								// Opening the condition releases the thread waiting on setup.
								mSetupConnectionSuccess = false;
								mSendingLock.unlock();
								mSetupConnectionCondition.open();

								mDeviceState_temp = 1;
								break;

							case 2:

								// If the device is already closed, only the lock is released.
								// Everything else was torn down before.
								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();// 释放锁，避免阻塞
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								// Handler and thread references are cleared before quitting, so
								// later posts find null rather than a dead looper.
								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								// Quitting its own looper ends this thread once handleMessage
								// returns. The reconnect below starts new worker threads.
								this.getLooper().quit();// 退出CtrlThread的消息循环

								mDeviceState_temp = 2;

								mSendingLock.unlock();
								break;

							case 3:

								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								// The flag is cleared before the condition is opened, so a waiting
								// sender sees failure rather than success.
								mCanSendFlag = false;
								mDownloadSendCondVar.open();

								this.getLooper().quit();// 退出CtrlThread的消息循环

								mSendingLock.unlock();

								mDeviceState_temp = 3;
								break;

							case 4:
								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								this.getLooper().quit();// 退出CtrlThread的消息循环

								mSendingLock.unlock();

								mDeviceState_temp = 4;
								break;
								
						        case 5:
						            if (!mOpenState) {// 如果已经释放
						            BluetoothLog.e("BluetoothCommManager","already closed device");
						            mSendingLock.unlock();
						            break;
						            }
						            if (mSetupConnectionThread != null) {
						                mSetupConnectionThread.cancel();
						                mSetupConnectionThread = null;
						            }
						            if (mExchangeThread != null) {
						                mExchangeThread.cancel();
						                mExchangeThread = null;
						            }
						            
						            mCtrlHandler = null;
						            mCtrlThread = null;
						            
						            if (mUnpackDataHandler != null) {
						                mUnpackDataHandler.removeMessages(0);
						                mUnpackDataHandler.getLooper().quit();
						                mUnpackDataHandler = null;
						                mUnpackDataThread = null;
						            }
						           
						            if (mWaitAckTimeoutTimer != null) {
						                mWaitAckTimeoutTimer.cancel();
						                mWaitAckTimeoutTimer = null;
						            }
						            
						            this.getLooper().quit();// 退出CtrlThread的消息循环
						            
						            mSendingLock.unlock();// 若不释放 当前线程阻塞
						            
						            mDeviceState_temp = 5;
						            break;

							case 6:
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();

								mDeviceState_temp = 6;
								break;

							default:
								break;

							}
							
							// In master/slave mode, a drop while sending or receiving triggers one
							// reconnect attempt. In any other state the error is reported and the
							// resources are closed.
							if (commMode == 0) {// MODE_MASTERSLAVE：发送或接收状态下断开时重连，其他全停
								BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--mDeviceState_temp ="+ mDeviceState_temp);
								if (mDeviceState_temp == 3|| mDeviceState_temp == 4) {// 在发送或者接收状态，进行重连
									int beforeReconnectState = mDeviceState_temp;// 记录重连前的状态

									// 释放资源
									closeResourceForReconnect();

									boolean result;
									// A negative result from openDeviceForReconnect counts as
									// failure.
									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;

									if (result == false) {
										// 重连失败
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										if (mWaitDataTimeoutTimer != null) {
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--mDownLoadCondition open--8");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-11);
													}
												}
											};
											t.start();
										} else {
											if (commMode == 0) {
												if (isExchanging == true) {
													isExchanging = false;
												}
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											} else if (commMode == 1) {
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											}
										}// end downloadFlag
									} else {
										// 重连成功
										BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--not send data again--");

										BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+ beforeReconnectState);
										setDeviceState(beforeReconnectState);

										// 重连前为发送状态时重发
										if (beforeReconnectState == 3) {
											if (commdata == null) {
												BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											} else {
												try {
													commdata.getFrameNum();
													setDeviceState(3);
													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int mFrmNumSend = frameUtil.getSendFrameNumber();
													frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
													if (mWaitAckTimeoutTimer != null) {
														mWaitAckTimeoutTimer.cancel();
														mWaitAckTimeoutTimer = null;
													}
													mWaitAckTimeoutTimer = new Timer();
													mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
													exchangeData(commdata);

													frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

													reconnected = true;// 重连

												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}// end commData !=null

										}
									}

								}
								else {
									if (commMode == 0) {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									} else if (commMode == 1) {

										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}
									closeResource();

								}
							}// end MODE_MASTERSLAVE
							else if (commMode == 1) {
								BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--mDeviceState_temp=" + mDeviceState_temp);
								// 在发送时中断连接，则进行重连
								if (mDeviceState_temp == 3) {
									int beforeReconnectState = mDeviceState_temp;// 记录重连前的状态

									// 释放资源
									closeResourceForReconnect();

									// 重连

									boolean result;

									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;

									if (result == false) {
										// 重连失败
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										if (mWaitDataTimeoutTimer != null) {
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--mDownLoadCondition open--8");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-11);
													}
												}
											};
											t.start();
										} else {
											if (commMode == 0) {
												if (isExchanging == true) {
													isExchanging = false;
												}
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											} else if (commMode == 1) {
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											}
										}// end downloadFlag
									} else {
										// 重连成功
										BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--reconnect successful--not send data again--");

										BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+ beforeReconnectState);
										setDeviceState(beforeReconnectState);

										// 重连前为发送状态时重发
										if (beforeReconnectState == 3) {
											if (commdata == null) {
												BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--commdata==null--1");
											} else {
												try {
													commdata.getFrameNum();
													setDeviceState(3);
													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--timeout, resend data");
													int mFrmNumSend = frameUtil.getSendFrameNumber();
													frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
													if (mWaitAckTimeoutTimer != null) {
														mWaitAckTimeoutTimer.cancel();
														mWaitAckTimeoutTimer = null;
													}
													mWaitAckTimeoutTimer = new Timer();
													mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

													exchangeData(commdata);

													frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

													reconnected = true;// 重连

												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}// end commData !=null
										}

									}

								}
								else {
									if (commMode == 0) {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									} else if (commMode == 1) {

										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_DUPLEX--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}

									closeResource();

								}
							}

						}// end synchronized reconnectObject

					} else {// 错误及超时
						final ResultCode resultCode = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
						resultCode.setCode(msg.arg1);
						resultCode.autoDespriction(msg.arg1);

						int frmNum;
						// For a frame format error, the partial unpack state is thrown away so
						// that parsing restarts at STX. frmNum keeps the bad frame's number for
						// the NAK.
						if (msg.arg1 == 7) {// 帧格式错误
							BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,code="+ msg.arg1);
							// mSendingLock is released before unpackObjectLock_data is taken and
							// locked again afterwards, so this thread never holds both locks at
							// once.
							mSendingLock.unlock();
							synchronized (unpackObjectLock_data) {

								curUnpackState = FrameState.STX;
								rawDataList.clear();
								dataList.clear();
								
								frmNum = commFrame.getFrameNumber();
								BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,frameNum ="+ frmNum);

								commFrame = new CommFrame();
								calcLRC = 0;
							}
							mSendingLock.lock();
						} else {
							frmNum = 0;
						}

						BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case 0:
							mSendingLock.unlock();
							break;
						case 1:
							mSendingLock.unlock();
							break;
						case 2:
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--LRC ERROR,send NAK");
									CommData NAKData = new CommData((byte) 78,null);
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									// The NAK is numbered as the bad frame plus 1, the same way an
									// ACK would be, and the send counter is then restored.
									frameUtil.setSendFrameNumber((short) (frmNum + 1));// frmNum是收到数据包的序号
									exchangeData(NAKData);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);
									lrcError = false;
								}
								mSendingLock.unlock();
							}
							else {
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--9");
								}
							}
							break;
							
						case 3:
							// In master/slave mode, a data timeout while sending ends the exchange
							// with onTimeout. The resend logic below still runs afterwards.
							if (msg.arg1 == 14) {// 等待数据超时
								BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_SENDING");
								if (commMode == 0) {
									if (!downloadFlag) {
										if (isExchanging == true) {
											isExchanging = false;

											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onTimeout();
													}
												}
											};
											t.start();
										}
									}
								}
							}
							// Timeouts resend up to 3 times. After that comes one reconnect, and
							// after the reconnect, one more resend. The next timeout disconnects.
							if (repeatCount < 3&& reconnected == false) {

								BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

								BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(commdata);

								frameUtil.setSendFrameNumber((short) mFrmNumSend);
								repeatCount++;
							} else if (reconnected == false) {// 重发次数用完，进行重连
								repeatCount = 0;
								resetSendVar();
								BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								mCanSendFlag = false;
								mDownloadSendCondVar.open();

								// The lock is released for the reconnect, because closing and
								// reopening can take time and other threads need the lock
								// meanwhile.
								mSendingLock.unlock();
								boolean result;
								synchronized (reconnectObjectLock) {
									closeResourceForReconnect();
									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;
								}
								mSendingLock.lock();

								if (result == false) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--10");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-11);
												}
											}
										};

										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}// end downloadFlag

								} else {
									// closeResource may have run while the lock was released. The
									// resend happens only if the device is still open.
									if (mOpenState) {// 判断closeResouce是否已经调用
										setDeviceState(3);
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");

										int mFrmNumSend = frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

										BluetoothLog.e("BluetoothCommManager","reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
										exchangeData(commdata);

										frameUtil.setSendFrameNumber((short) mFrmNumSend);
										BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										reconnected = true;
									}
									
								}// reconnected
							} else {
								// 重连后只再重发一次
								if (reconnectSendRepeatCount >= 1) {
									reconnectSendRepeatCount = 0;

									resetSendVar();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
									
									mCanSendFlag = false;
									mDownloadSendCondVar.open();
									
									setDeviceState(0);

									reconnected = false;

									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}

									if (broadcastThreadConnect != null) {
										broadcastThreadConnect.quit();

										broadcastThreadConnect = null;
									} else {
										BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
									}
									BluetoothLog.w("BluetoothCommManager","ctrlThread()--ConnectStateReceiverRegistered="+ ConnectStateReceiverRegistered);
									if (ConnectStateReceiverRegistered) {
										try {
											mContext.unregisterReceiver(bluetoothConnectStateRequest);
											ConnectStateReceiverRegistered = false;
										} catch (IllegalArgumentException e) {
											BluetoothLog.w("BluetoothCommManager","Receiver not registered--14--");
										} catch (Exception e) {
											BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--60--");
										}
									}
									BluetoothLog.e("BluetoothCommManager","reconnect--send reach max 2, set STATE_DISCONNECT");
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--11");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-11);
												}
											}
										};

										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}// end downloadFlag
									// The lock is released around closeResource and then taken
									// again for the shared unlock at line 1448.
									mSendingLock.unlock();
									closeResource();
									mSendingLock.lock();
								} else {
									BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");

									int mFrmNumSend = frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号
									
									BluetoothLog.e("BluetoothCommManager","reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
									exchangeData(commdata);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);
									++reconnectSendRepeatCount;// 重发
								}

							}// end reconnectSendRepeatCount >=1
							
							mSendingLock.unlock();
							break;

						case 4:
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager","STATE_RECVING--LRC ERROR,send NAK");
									CommData NAKData = new CommData((byte) 78,null);
									int mFrmNumSend = frameUtil.getSendFrameNumber();

									frameUtil.setSendFrameNumber((short) (frmNum + 1));// 将NAK的响应号放在包编号+1

									exchangeData(NAKData);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
									lrcError = false;

								}
								mSendingLock.unlock();
							} else {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								// While receiving, a data timeout leads to onTimeout only in
								// master/slave mode with an exchange pending. In a download, it is
								// marked DOWNLOAD_TIMEOUT without calling back.
								if (msg.arg1 == 14) {
									BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_RECVING");
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--12");
									} else {
										BluetoothLog.w("BluetoothCommManager","ctrlThead:timeout,commMode="+ commMode+ ",isExchanging="+ isExchanging);
										if (commMode == 0) {
											if (isExchanging == true) {
												isExchanging = false;
												Thread t = new Thread() {
													public void run() {
														if (mCallback != null) {
															mCallback.onTimeout();
														}
													}
												};
												t.start();
											}

										}
									}
								} else {

									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--13");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-100);
												}
											}
										};
										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										// Code 5 is the ACK-timeout event posted by
										// WaitAckTimeoutTask. In this state it ends the exchange
										// without notifying the application.
										if (resultCode.getCode() == 5) {
											// 取消命令期间收到的数据帧直接丢弃
										} else {
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onError(resultCode.getCode(),
																resultCode.getCodeDespriction());
													}
												}
											};
											t.start();
										}

									}
								}
							}
							break;

						// In the cancel state, every error or timeout counts as a failed cancel
						// attempt, with the same limit of two resends.
						case 5:
							BluetoothLog.e("BluetoothCommManager", "cancel failed!");
							mCancelCount++;
							if (mCancelCount > 2) {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--14");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(13, "Cancel failed.");
											}
										}
									};
									t.start();
								}
							} else {
								// 重发取消命令并重启定时器
								mAckTimeout = 1000;

								CommData cancelCommData = new CommData((byte) 67, null);
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(cancelCommData);
								mSendingLock.unlock();
							}
							break;

						case 6:
							BluetoothLog.e("BluetoothCommManager","shutdown failed!");
							mShutDownCount++;
							// After a third shutdown failure, resending stops and the waiter is
							// released anyway.
							if (mShutDownCount > 2) {
								// 停止重发
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--15");
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
								}
							} else {// 重发一次shutdown
								mAckTimeout = 1000;

								CommData syndata = new CommData((byte) 83,null);

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

								exchangeData(syndata);
								mSendingLock.unlock();
							}
							break;
							
						default:
							break;
						}

					}
				}
			};
			Looper.loop();
		}
	}

    // connect to BLUETOOTH device
	/*
	 * Connects the RFCOMM socket, trying the socket creation methods in turn,
	 * saves the parameters that worked and starts the exchange thread.
	 */
    private class SetupConnectionThread extends Thread {
		private BluetoothSocket mmSocket = null;
        private final BluetoothDevice btdevice;

		/**
		 * Set to 1 once a socket of that method has been created, so the later fallback stages
		 * skip a method already tried.
		 */
		private int RfCommMethodFlag1 = 0;
		private int RfCommMethodFlag2 = 0;
		private int RfCommMethodFlag3 = 0;

        public SetupConnectionThread(BluetoothDevice device) {
            btdevice = device;
            BluetoothCommParam mbtPar = null;
            RfCommMethodFlag1 = 0;
            RfCommMethodFlag2 = 0;
            RfCommMethodFlag3 = 0;

            // 1.get bluetooth parameters
            mbtPar = loadBluetoothCommParameterFromFileSystem(mContext);

            // Parameters come from the file system first; the base table in
            // mBluetoothCommParameter is used only when that load returns null, so
            // mBluetoothCommParameter must be set before this thread is built.
            if (null == mbtPar) {
                // load p/c paramters from file system failed, use paramter from
                // database for bluetooth application
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
                rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
                sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
                needPair = mBluetoothCommParameter.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);

            }
            else {
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");
                rfCommMethod = mbtPar.XCP_getRfCommMethod();
                sleepTime = mbtPar.XCP_getSleepTime();
                needPair = mbtPar.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);
            }

            // Test mode values replace whatever was loaded above, whichever source it came from.
            if (isTestMode == true) {
                BluetoothLog.w("BluetoothCommManager", "isTestMode-user parameter:needPair=" + TestMode_needPair + ",rfCommMethod="
                        + TestMode_RfCommMethodNum + ",sleepTime=" + TestMode_SleepTime);
                needPair = TestMode_needPair;
                rfCommMethod = TestMode_RfCommMethodNum;
                sleepTime = TestMode_SleepTime;
            }
            else {
                BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
            }

            // Test mode applies to one setup only: the flag is cleared here, and the resolved
            // values are copied back into the TestMode fields so they show the parameters this
            // connection actually used.
            isTestMode = false;
            TestMode_needPair = needPair;
            TestMode_SleepTime = sleepTime;
            TestMode_RfCommMethodNum = rfCommMethod;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice

            BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

            try {
                if (rfCommMethod == 1) {
                    RfCommMethodFlag1 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
                    mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),
                        btdevice, SPP_UUID);
                }
                else if (rfCommMethod == 2) {
                    RfCommMethodFlag2 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
                    mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
                }
                else if (rfCommMethod == 3) {
                    RfCommMethodFlag3 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
                    mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
                else {
                    // Any rfCommMethod other than 1, 2 or 3, including the -1 default, falls back
                    // to the method-3 socket, and rfCommMethod is rewritten to 3 to match.
                    RfCommMethodFlag3 = 1;
                    rfCommMethod = 3;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
                    mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "create() failed", e);
                if (isreconnectOpen == true) {
                }

                mmSocket = null;
            }
            catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (NoSuchMethodException e) {
                BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (IllegalAccessException e) {
                BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (InvocationTargetException e) {
                BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
        }

		@Override
		public void run()
		{
			BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
			// Base delay unit; the longer waits are 3 * 1000 = 3000 ms.
			final int sleepTimeTime = 1000;

			boolean connected = false;
			// An open cancelled before the thread began ends the setup at once and wakes the
			// waiter with failure.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			if (mmSocket != null)
			{
				// Saved parameters asked for the long delay, so only a single 3 second attempt is
				// made and none of the retries inside this branch run.
				if (sleepTime != 1000) {
					try
					{
						if(!TestMode_notDelay)
							Thread.sleep(3*sleepTimeTime);
						else
						{
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
						}
						// This is a blocking call and will only return on a successful connection or an exception
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						mmSocket.connect();
						connected = true;
						// The flags are checked in the order 1, 2, 3; at this point none of them
						// has been set, so TestMode_RfCommMethodNum is left unchanged.
						if ((RfCommMethodFlag1 == 1))
							TestMode_RfCommMethodNum = 1;
						else if ((RfCommMethodFlag2 == 1))
							TestMode_RfCommMethodNum = 2;
						else if ((RfCommMethodFlag3 == 1))
							TestMode_RfCommMethodNum = 3;

						// Save the 3 second delay that just worked, so the next open takes this
						// same branch.
						sleepTime = 3000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam m_Para = new BluetoothCommParam(
										rfCommMethod,
										sleepTime,
										needPair);
						if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						try {
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							// These two messages end the whole setup with failure instead of
							// moving on to other methods. A null message throws
							// NullPointerException, which is caught and the fallbacks go on.
							if(e.getMessage().contains("Host is down") ||
									e.getMessage().contains("socket might closed"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
						}catch(NullPointerException npe){
							npe.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
					}  catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						connected = false;
					}
				} else {
					// 1 try
					try
					{
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(!TestMode_notDelay)
						{
							// Short delay path: wait 1 s when no pairing is needed or the device
							// was bonded last time, otherwise 3 s to leave time for pairing.
							if(needPair == 1)
							{
								if(bondedLastTime)
								{
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								}
								else
								{
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}
							else
							{
								BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(sleepTimeTime);
							}
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
						}

						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");

						// This is a blocking call and will only return on a successful connection or an exception

						mmSocket.connect();

						connected = true;
						if ((RfCommMethodFlag1 == 1))
							TestMode_RfCommMethodNum = 1;
						else if ((RfCommMethodFlag2 == 1))
							TestMode_RfCommMethodNum = 2;
						else if ((RfCommMethodFlag3 == 1))
							TestMode_RfCommMethodNum = 3;

						// Record that the short delay was enough, so the next open keeps using it.
						sleepTime = 1000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam m_Para = new BluetoothCommParam(
										rfCommMethod,
										sleepTime,
										needPair);
						if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						try {
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							if(e.getMessage().contains("Host is down") ||
									e.getMessage().contains("socket might closed"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
						}catch(NullPointerException npe){
							npe.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						connected = false;
					}

					// The caller has already returned a failed open, so this thread stops without
					// touching the condition or the result.
					if (openFailedReturned == true) {
						BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return;
					}
					// 2 try, with the saved RFComm method
					if (!connected)
					{
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						} else {
							// Cancelled, calibrating or parameter-driven opens give up after the
							// first attempt instead of running the retries.
							if(isBreakOpenProcess || isCalibrating || isOpenWithPara) {
								BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
								BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
										",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread = null;
								}
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
							try {
								Thread.sleep(sleepTimeTime);
							} 
							catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							try {
								  // Retry with the saved method and a 3 s wait; the flag marks
								  // that method as tried so the later stage for it is skipped.
								  if (rfCommMethod == 1) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									 RfCommMethodFlag1 = 1;
									 mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);		 
								 } else if (rfCommMethod == 2) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									 RfCommMethodFlag2 = 1;
									 // Channel 6 is passed as given to the channel-based insecure
									 // socket creation.
									 mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
								 } else if (rfCommMethod == 3) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									 RfCommMethodFlag3 = 1;
									 mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
								 } else {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
									 RfCommMethodFlag1 = 1;
									 
									 mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

								 }
								
								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
								}
								else
								{	
									Thread.sleep(3*sleepTimeTime);
									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");

									// This is a blocking call and will only return on a successful connection or an exception
									mmSocket.connect();
									connected = true;
									if ((RfCommMethodFlag1 == 1))
										TestMode_RfCommMethodNum = 1;
									else if ((RfCommMethodFlag2 == 1))
										TestMode_RfCommMethodNum = 2;
									else if ((RfCommMethodFlag3 == 1))
										TestMode_RfCommMethodNum = 3;
									
									// A connect that needed the 3 s wait saves 3000, so the next
									// open goes straight to the long delay branch.
									sleepTime = 3000;
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam m_Para = new BluetoothCommParam(
													rfCommMethod,
													sleepTime,
													needPair);
									if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}
							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
								try {
									if (mSetupConnectionThread != null) {
										mSetupConnectionThread.cancel();
									}
									if(e.getMessage().contains("Host is down") ||
											e.getMessage().contains("socket might closed"))
									{
										mSetupConnectionThread = null;
										mSetupConnectionSuccess = false;
										mSetupConnectionCondition.open();
										return;
									}
								}catch(NullPointerException npe){
									npe.printStackTrace();
									BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
							} catch (IllegalArgumentException e) {
								// Reflection failures leave connected false, so the
								// method-specific fallbacks below still run.
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								connected = false;
							}
						}

					}
				}
			}
			else
			{
				// With no initial socket every stage below is still attempted, because the flags
				// are all 0.
				connected = false;
				BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
			}
			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);

			// Each fallback stage repeats the same guards: skip it on a reconnect open, and end
			// early on a cancel, calibration, parameter-driven open, or an MX4 model in no-delay
			// mode.
			if(!connected && (!isreconnectOpen))
			{
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(RfCommMethodFlag1 == 0)// 3 try,RFCommMethod=1
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
					try {
						mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

						RfCommMethodFlag1 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
							}
							else
							{
								if(TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
								}
								else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
								// This is a blocking call and will only return on a successful connection or an exception
								mmSocket.connect();
								connected = true;

								if ((RfCommMethodFlag1 == 1))
									TestMode_RfCommMethodNum = 1;

								// The method that worked is saved, and the sleep time comes from
								// the loaded parameters: 3000 only if they already said 3000,
								// otherwise 1000.
								rfCommMethod = 1;
								// mBluetoothCommParameter must be non-null here; if it is null,
								// the NullPointerException is caught and treated as a failed
								// connect.
								if(mBluetoothCommParameter.XCP_getSleepTime() == 3000)
								{
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								}
								else
								{
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if(e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed"))
								{
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							}catch(NullPointerException npe){
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
						e.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException e) {
						BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
						e.printStackTrace();
					}
				}
				
			}

			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return;
			}
			if(!connected && (!isreconnectOpen)) 
			{
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Method 3 uses the platform record-based socket, which is not created through
				// reflection, so only IOException and IllegalArgumentException are caught around
				// its creation.
				if(RfCommMethodFlag3 == 0)// 4 try,RFCommMethod=3
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
						mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);

						RfCommMethodFlag3 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
							}
							else
							{
								if(TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
								}
								else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();

								connected = true;
								
								if ((RfCommMethodFlag3 == 1))
									TestMode_RfCommMethodNum = 3;

								rfCommMethod = 3;

								if(mBluetoothCommParameter.XCP_getSleepTime() == 3000)
								{
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								}
								else
								{
									sleepTime = 1000;
								}
								if(needPair_adjust == 0)
								{
									needPair = needPair_adjust;
								}
								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if(saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false)
								{
									BluetoothLog.e("BluetoothCommManager","saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if (e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed")) {
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        connected = false;
                    }
				}
			}
			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return;
			}
			if(!connected && (!isreconnectOpen)) {
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (RfCommMethodFlag2 == 0)// 5 try,RFCommMethod=2
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
						mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						RfCommMethodFlag2 = 1;

						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
							} else {
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
								} else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
								mmSocket.connect();
								connected = true;

								if ((RfCommMethodFlag2 == 1))
									TestMode_RfCommMethodNum = 2;

								rfCommMethod = 2;

								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}

								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if (e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed")) {
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}

			// All attempts failed; clear the thread reference and wake the waiter with failure.
			if (!connected)
			{
				BluetoothLog.e("BluetoothCommManager", "connect failed");

				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			BluetoothLog.w("BluetoothCommManager", "connect ok");

			// Only one exchange thread may own a socket, so any previous one is cancelled before
			// the new one starts.
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}

			mExchangeThread = new ExchangeThread(mmSocket);
			mExchangeThread.start();

			try {
				// Give the exchange thread a moment to start before the first frame is sent.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Parameter frame, command byte 80: [method][sleep high][sleep low][model bytes]. For
			// example, 3000 = 0x0BB8 gives high 0x0B and low 0xB8, and method 1 with model "MX4"
			// gives 01 0B B8 4D 58 34.
			if(!isreconnectOpen) {
				BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
				List<Byte> data = new ArrayList<>();
				byte rfCommMethodr = (byte) rfCommMethod;
				byte sleepTemeHi = (byte) ((sleepTime >> 8) & 0xFF);
				byte sleepTemeLow = (byte) ((sleepTime) & 0xFF);
				String phoneModel = Build.MODEL;

				BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = "
						+ rfCommMethodr + ",sleepTemeHi=" + (sleepTemeHi & 0xFF)
						+ ",sleepTemeLow=" + (sleepTemeLow & 0xFF));

				data.add(rfCommMethodr);
				data.add(sleepTemeHi);
				data.add(sleepTemeLow);

				// getBytes() uses the platform default charset and is called again on every pass
				// of this loop.
				for (int i = 0; i < phoneModel.getBytes().length; i++) {
					data.add(phoneModel.getBytes()[i]);
				}

				CommData cData = new CommData((byte) 80,
						data);
				exchangeData(cData);
			}
			// Success is signalled only after the parameter frame has been handed to exchangeData.
			mSetupConnectionSuccess = true;
			mSetupConnectionCondition.open();
		}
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

    // Read
    private class ExchangeThread extends Thread {

        private BluetoothSocket mmSocket = null;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ExchangeThread(BluetoothSocket socket) {
            BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");

            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
            }
            catch (NullPointerException e) {
                BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls the input stream every 10 ms while holding msocketLock for each pass, so cancel()
         * can wait for a pass to end before closing the socket. Each chunk read is posted to
         * mUnpackDataHandler as what 2, arg1 the length, arg2 -1, obj the bytes.
         */
        public void run() {

            byte[] buffer = new byte[4096];
            try {
                while (userCloseDevice == false) {
                    // Lock is taken before the adapter and socket checks; every exit from this
                    // loop, including the early returns below, must release it.
                    msocketLock.lock();

                    // Turning Bluetooth off ends the thread; arg1 20 tells mCtrlHandler the link
                    // is lost, unless the user closed the device.
                    if (mBluetoothAdapter.isEnabled() == false) {
                        BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
                        if (msocketLock != null) {
                            try {
                                msocketLock.unlock();
                            }
                            catch (IllegalMonitorStateException e) {
                                BluetoothLog.e("BluetoothCommManager",
                                    "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                            }

                        }
                        
                        if (userCloseDevice == false) {                            
                            if (mCtrlHandler != null) {
                                Message msg = mCtrlHandler.obtainMessage();
                                msg.arg1 = 20;
                                msg.obj = null;
                                msg.sendToTarget();
                            }
                        }
                        
                        return;
                    }

                    if (mmSocket != null) {
                        // read() is only called once available() reports data, so the loop
                        // normally does not block and the lock is released each pass.
                        int len = mmInStream.available();
                        if (len != 0) {
                            BluetoothLog.w("BluetoothCommManager", "begin read");
                            // readBlockFlag tells cancel() that this thread may be blocked in
                            // read() while holding the lock.
                            readBlockFlag = true;
                            BluetoothLog.w("BluetoothCommManager", "begin read------22222");
                            // The buffer is zeroed before each read; only the first len bytes are
                            // copied out, so the rest is never sent on.
                            for (int i = 0; i < 4096; i++) {
                                buffer[i] = 0;
                            }
                            len = mmInStream.read(buffer);
                            readBlockFlag = false;

                            if (len > 0) {
                                // A fresh array per message, because the 4096-byte buffer is
                                // reused on the next pass while the handler may still hold the
                                // data.
                                byte[] data = new byte[len];

                                System.arraycopy(buffer, 0, data, 0, len);
                                BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + len);

                                if (mUnpackDataHandler != null) {
                                    Message msg = mUnpackDataHandler.obtainMessage(2, len,
                                        -1, data);
                                    msg.sendToTarget();
                                }
                            }                                                
                        }
                        
                        // The lock is released before sleeping so cancel() and writers can get it
                        // during the 10 ms pause.
                        msocketLock.unlock();
                        // sleep for 10 ms
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            // An interrupt during the 10 ms pause is swallowed and the loop goes
                            // on, so interrupting this thread does not stop it; only
                            // userCloseDevice, a disabled adapter, a null socket or an exception
                            // ends it.
                            e.printStackTrace();
                        }
                    }
                    else{
                        BluetoothLog.w("BluetoothCommManager", "socket null");
                        msocketLock.unlock();
                        return;
                    }
                }

                BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
                // The lock may or may not be held when the exception is thrown; an unlock without
                // holding it raises IllegalMonitorStateException, which is only logged.
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }

                // A read failure is reported as link loss (arg1 20) unless the user closed the
                // device, so a deliberate close does not raise a disconnect.
                if (userCloseDevice == false) {
                    
                    if (mCtrlHandler != null) {
                        Message msg = mCtrlHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
            }
            catch (NullPointerException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
        }

        /*
         * write to outstream of BluetoothDevice
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "Exception during write", e);

                if (mCtrlHandler != null) {
                    Message msg = mCtrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }

        /*
         * close current connet socket
         */
        public void cancel() {
            try {
                BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
                // While a read is blocked inside read(), the loop still holds msocketLock, so
                // waiting for the lock would stall; closing the socket directly is what unblocks
                // the reader, which then leaves through the IOException path.
                if (readBlockFlag == true) {
                    BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + readBlockFlag);
                    if (mmSocket != null) {
                        mmSocket.close();
                        // mmSocket is cleared so the reader's null check ends its loop on the next
                        // pass.
                        mmSocket = null;
                        mmInStream.close();
                        mmOutStream.close();
                    }
                }
                else {
                    boolean bAcquired = false;
                    try {
                        // Waits at most one second for the reader to finish its current pass; if
                        // the lock is not obtained the socket is closed anyway, and only a lock
                        // actually acquired here is released.
                        bAcquired = msocketLock.tryLock(1, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        bAcquired = false;
                    }
                    BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                        mmInStream.close();
                        mmOutStream.close();
                    }
                    if (bAcquired == true) {
                        msocketLock.unlock();
                    }
                }
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
            }
        }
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

    private class ExchangeInfo {
        List<Byte> dataList;
        long timeout;
        boolean isDownload;
        CommunicationCallBack cbBack;
    }
}
