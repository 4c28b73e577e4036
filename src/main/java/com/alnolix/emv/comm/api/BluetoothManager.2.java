package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.CommParamLoader;
import com.alnolix.btprotocol.comm.api.FrameUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase
{
    private static final byte STX = 2;
    private static String libManagerVersion = "1.6.8.0121";
    private static Context mContext;
    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1;
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;
    private static int mOpenFailedBlockCounts = 0;
    private static int mOpeningBreakTimeout = 60;

    public static PasskeyCallBack passkeyCb = null;
    public static int mPassKey = 0;

    private Lock mSendingLock = null;//send data lock
    private boolean mOpenState = false;
    private boolean mSendingState = false;
    private ConditionVariable mSetupConnectionCondition = null; //set up the process of open\send condition lock
    private ConditionVariable mSetupBondCondition = null;
    private ConditionVariable mShutDownCondition = null;
    private CommunicationCallBack mCallback = null;
    private ConditionVariable mSetupThreadCancelCondition = null;
    private BluetoothCommParam mBluetoothCommParameter = null;
    private ConditionVariable mDownloadSendCondVar = null;
    private String pinCode = "0000";
    private boolean needSetpin = false;
    private boolean defaultNeedSetpin = false;
    private BluetoothDevice btDevice = null;
    private BluetoothDevice btDeviceCmp = null;
    private int creabBondCount = 0;
    private int bondState = 0;
    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<>();
    private ArrayList<Byte> dataList = new ArrayList<>();
    private byte calcLRC = 0;
    private boolean isBreakOpenProcess = false;
    private boolean pairing = false;
    private boolean mCanSendFlag = false;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;
    private FrameUtil frameUtil = new FrameUtil();
    private BluetoothAdapter mBluetoothAdapter = null;

    private enum FrameState
    {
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

    private enum DownLoadState
    {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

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
}
