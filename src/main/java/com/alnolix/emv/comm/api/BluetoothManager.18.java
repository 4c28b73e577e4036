package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.FrameParseException;

/**
 * Bluetooth implementation of the communication manager.
 */
public class BluetoothManager extends CommunicationManagerBase
{
    private static short      TestMode_RfCommMethodNum         = -1;
    private static short      TestMode_needPair                = -1;
    private static short      TestMode_SleepTime               = -1;

    private boolean         mOpenState = false;

    private SetupConnectionThread     mSetupConnectionThread = null;

    private Handler                         mCtrlHandler = null;

    private Handler                                          mUnpackDataHandler = null;

    private int              commMode = -1;

    private boolean          isBreakOpenProcess = false;

    private BluetoothAdapter mBluetoothAdapter = null;

    private boolean bDownloadSuspend;
    private boolean bDownloadClear;

    private CalibrateParamCallback mCpCallback;
    private String                 mCpCallbackInfo;
    private double                 mCpCallbackProgress;
    private double                 mCpCallbackSum;
    private BluetoothCommParam     mBluetoothCommParam;
    private boolean                isCalibrating;
    private boolean                isStopCalibrate;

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
     * Receive states in frame order: STX, type, two-byte frame number and two-byte length (high
     * byte first), data, LRC, then ETX.
     */
    private enum FrameState
    { 
        STX  
        ,
        FRAMETYPE  
        ,
        FRAMENUMBER_HI  
        ,
        FRAMENUMBER_LO  
        ,
        FRAMELENGTH_HI  
        ,
        FRAMELENGTH_LO  
        , 
        FRAMEDATA  
        ,
        FRAMELRC  
        ,
        FRAMEETX
    };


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


}
