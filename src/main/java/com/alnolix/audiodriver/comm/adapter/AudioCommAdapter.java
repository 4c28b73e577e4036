/*
 * Searches for audio-link settings that let the phone talk reliably to a peripheral. It loops over
 * send volume, audio source, receive baud rate and voltage, opens the controller at a usable
 * sample rate, wakes the device, then scores exchanges of random test frames. startAdapt starts a
 * daemon worker thread that runs overallTestTask, plus a HandlerThread whose handler passes
 * progress, info and completion to the registered listener. Controller callbacks wake the waiting
 * worker through mWaitLock and mWaitFlag. Scored results collect in mTestParamMap, and the entry
 * with the highest success rate is reported on success; a listener must be registered before
 * startAdapt.
 */
package com.alnolix.audiodriver.comm.adapter;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolix.audiodriver.comm.control.CCommController;
import com.alnolix.audiodriver.comm.control.CCommControllerEx;
import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as the controller's listener so that parameter, data and error replies can end the worker's
 * timed waits.
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener
{
    private static final String LOG_FILENAME                = "W-AudioCommAdapter.txt";

    // 和外设交换的最大长度
    protected static final short TEST_EXCHANGE_SIZE_MAX     = 512;
    // 标准接收波特率
    protected static final short TEST_BAUDRATE_STANDARD     = 3675;
    // 等待超时时间最小值 : ms
    protected static final int   WAIT_TIMEOUT_MIN           = 3 * 1000;
    // 等待超时时间首次启动值 : ms
    protected static final int   WAIT_TIMEOUT_LAUNCH        = 6 * 1000;
    // 通讯控制器
    protected CCommController               mController      = null;
    // 上下文
    protected Context                       mContext        = null;
    // 监听器
    protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;
    // 执行线程
    protected CommAdaptThread               mCommAdaptThread= null;
    // 监听线程的监听器
    protected CommAdaptListenHandler        mCommAdaptListenHandler = null;
    // 监听器线程
    protected HandlerThread                 mCommAdaptListenHandlerThread = null;
    // 锁
    protected Object                        mTestTaskLock   = new Object();
    // 最后一次的错误
    protected int                           mLastError      = 0;
    // 传递测试过程中使用
    protected AudioCommParam                mCommParam      = new AudioCommParam();
    // 测试参数MAP : 键 = 测试成功率，值 = TestParam
    protected TreeMap<Double, TestParam>    mTestParamMap   = new TreeMap<>();
    // 测试数据
    protected List<byte[]>                  mTestExchangeDataList = new ArrayList<byte[]>();
    /**
     * Three random test frames of 512, 256 and 128 bytes, built once in initTestEnvironment and
     * tried in that order for each parameter combination.
     */
    protected byte[]                        mTestExchangeData       = new byte[TEST_EXCHANGE_SIZE_MAX];
    protected byte[]                        mTestExchangeDataHalf   = new byte[TEST_EXCHANGE_SIZE_MAX>>1];
    protected byte[]                        mTestExchangeDataQuarter= new byte[TEST_EXCHANGE_SIZE_MAX>>2];

    // 采样频率 : 默认
    protected List<Integer>                 mSampleFrequencyList = new ArrayList<>();
    // 接收波特率
    protected List<Integer>                 mRecvBaudRateList = new ArrayList<>();
    // 接收电压
    protected List<Integer>                 mVoltageList    = new ArrayList<>();
    // 波形
    protected List<Integer>                 mWaveList       = new ArrayList<>();
    // 音源
    protected List<Integer>                 mAudioSourceList= new ArrayList<>();
    // 发送音量
    protected List<Float>                   mSendVolumeList = new ArrayList<>();
    // 当前检查的测试进度
    protected int                           mCurrentTestProgress = 0;
    // 检查音量的总体测试进度
    protected int                           mTotalTestProgress = 0;
    // 检查循环内一次循环的总测试进度
    protected int                           mOneTestProgress = 0;
    // 中断标记
    protected boolean                       mInterrupted    = false;

    /**
     * True only while the worker is inside waitfor; onParameter and onData ignore replies unless
     * it is set, and signalfor or a timeout clears it.
     */
    protected boolean                       mWaitFlag       = false;
    protected Object                        mWaitLock       = new Object();

    /**
     * Set by onParameter and onData respectively; resetTryParam clears both before every send so
     * an earlier reply is not counted for the next request.
     */
    protected boolean                       mParamFlag      = false;
    protected boolean                       mDataFlag       = false;

    /**
     * While true, tryOpenDevice adds WAIT_TIMEOUT_LAUNCH to its timeout; overallTestTask sets it
     * at the start and clears it after the first successful device wake.
     */
    protected boolean                       mIsLaunchFlag   =true;  // 首次启动标记

    /**
     * Returns true if signalfor cleared mWaitFlag before the limit, false on timeout. Callers
     * already hold mWaitLock; wait releases the monitor fully, so callback threads can enter, set
     * their flag and notify.
     */
    protected boolean waitfor(long millisecond)
    {
        synchronized ( mWaitLock )
        {
            mWaitFlag = true;

            long t1 = System.currentTimeMillis();
            while ( true )
            {
                try {
                    mWaitLock.wait(millisecond);

                    long t2 = System.currentTimeMillis() - t1;
                    // The elapsed-time check runs before the flag check, so a signal that lands at
                    // or after the limit is still reported as a timeout.
                    if ( t2 >= millisecond )
                    {
                        mWaitFlag = false;
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ( !mWaitFlag )
                    return true;
            }
        }
    }

    /**
     * Wakes the one waiting worker; used by the reply callbacks and by release, where it makes a
     * pending waitfor return true so the worker can notice mInterrupted.
     */
    protected void signalfor()
    {
        synchronized ( mWaitLock )
        {
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }

    /**
     * 传输数据构造：随机数据，头部为
     * 0xFF, 0xFF, 0xFF, 0xFF, length2
     */
    protected void buildTransferData(byte[] buffer)
    {
        // A null buffer is left alone; a buffer shorter than 6 bytes gets random bytes but no
        // header.
        if ( null == buffer )
            return;

        SecureRandom r = new SecureRandom();
        r.nextBytes(buffer);

        if ( buffer.length < 6 )
            return;

        buffer[0] = (byte)0xFF;
        buffer[1] = (byte)0xFF;
        buffer[2] = (byte)0xFF;
        buffer[3] = (byte)0xFF;
        // The length field counts the bytes after the 6-byte header, stored high byte first; for
        // 512 bytes it is 506 = 0x01FA, written as 0x01, 0x FA.
        short sLength = (short)(buffer.length - 4 - 2);
        buffer[4] = (byte)((sLength >> 8) & 0xFF);
        buffer[5] = (byte)(sLength & 0xFF);
    }

    /**
     * Called once from the constructor; the lists filled here are the candidate values
     * overallTestTask and tryOpen step through, in this order.
     */
    protected void initTestEnvironment()
    {
        buildTransferData(mTestExchangeData);
        buildTransferData(mTestExchangeDataHalf);
        buildTransferData(mTestExchangeDataQuarter);

        mTestExchangeDataList.clear();
        mTestExchangeDataList.add(mTestExchangeData);
        mTestExchangeDataList.add(mTestExchangeDataHalf);
        mTestExchangeDataList.add(mTestExchangeDataQuarter);

        // Tried in order by tryOpen, which keeps only the first rate that opens the controller.
        mSampleFrequencyList.add(44100);
        mSampleFrequencyList.add(48000);
        mSampleFrequencyList.add(22050);
        mSampleFrequencyList.add(96000);
        mSampleFrequencyList.add(50000);
        mSampleFrequencyList.add(32000);
        mSampleFrequencyList.add(47250);
        mSampleFrequencyList.add(50400);

        // Shifting gives 3675, 1837 and 918 baud.
        mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD);
        mRecvBaudRateList.add(TEST_BAUDRATE_STANDARD >> 1);
        mRecvBaudRateList.add(TEST_BAUDRATE_STANDARD >> 2);

        mVoltageList.add(1000);
        mVoltageList.add(3300);
        mVoltageList.add(250);
        mVoltageList.add(60);
        mVoltageList.add(15);

        mAudioSourceList.add(MediaRecorder.AudioSource.MIC);
        mAudioSourceList.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);

        mSendVolumeList.add(1.0f);
        mSendVolumeList.add(0.2f);

        mCurrentTestProgress = 0;
        // Progress units per parameter combination: 3 buffers × (20 tries + 2) = 66.
        mOneTestProgress = mTestExchangeDataList.size() * (TestParam.TEST_TOTAL_MAX_COUNT + 2);
        // 3 baud rates × 5 voltages × 2 sources × 2 volumes × 66 + 1 = 3961. The extra unit is the
        // open step reported before the first combination's progress is advanced.
        mTotalTestProgress = mRecvBaudRateList.size()
                * mVoltageList.size()
                * mAudioSourceList.size()
                * mSendVolumeList.size()
                * mOneTestProgress
                + 1;
    }

    /**
     * CommAdapter
     */
    @Override
    public synchronized boolean registerAdapterListener(ICommAdapterListener<AudioCommParam> listener)
    {
        // The listener cannot change while a worker runs; the handler reads it under this same
        // monitor.
        if ( mCommAdaptThread != null
            && mCommAdaptThread.isAlive() )
            return false;

        mCommAdapterListener = listener;

        return true;
    }

    @Override
    public synchronized boolean startAdapt()
    {
        // All of these must hold: a listener is set, no worker is alive, and both controller and
        // context exist. Otherwise nothing starts and false is returned.
        if ( mCommAdapterListener == null)
            return false;
        if ( mCommAdaptThread != null
                && mCommAdaptThread.isAlive() )
            return false;

        if ( mController == null
            || mContext == null )
            return false;

        initialize();

        return true;
    }

    @Override
    public synchronized void stopAdapt()
    {
        release();
    }

    /**
     * Clears the interrupt flag, earlier results and progress. It then starts the listen thread
     * before the worker, so mCommAdaptListenHandler exists before the worker posts its first
     * message.
     */
    protected synchronized void initialize()
    {
        mInterrupted = false;
        mTestParamMap.clear();
        mCurrentTestProgress = 0;

        mCommAdaptListenHandlerThread = new HandlerThread("AudioDriver.AudioCommAdapter.CommAdaptListenHandlerThread");
        // 监听线程设置为后台线程，以免阻挡程序的退出
        mCommAdaptListenHandlerThread.setDaemon(true);
        mCommAdaptListenHandlerThread.start();
        // HandlerThread.getLooper blocks until the new thread has created its looper, so the
        // handler is bound to a live looper.
        mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());

        // 执行线程设置为后台线程，以免阻挡程序的退出
        mCommAdaptThread = new CommAdaptThread();
        mCommAdaptThread.setDaemon(true);
        mCommAdaptThread.start();
    }

    /**
     * Runs either from stopAdapt or from the handler's release message at the end of a run.
     */
    protected synchronized void release()
    {
        // The flag is set before waking the worker, so the loops in tryOpen, tryOpenDevice,
        // tryExchangeData and tryExchangeDataTest return their interrupt codes instead of starting
        // another exchange.
        mInterrupted = true;
        signalfor();

        if ( mCommAdaptListenHandlerThread != null )
        {
            // Looper.quit discards any messages still queued, so progress or completion not yet
            // delivered is dropped.
            mCommAdaptListenHandlerThread.getLooper().quit();
            mCommAdaptListenHandlerThread = null;
        }

        if ( mCommAdaptThread != null )
        {
            // A thread cannot join itself, so the join is skipped when release runs on the worker;
            // otherwise it waits at most 20 s for the worker to finish.
            if ( Thread.currentThread().getId() != mCommAdaptThread.getId()
                    && mCommAdaptThread.isAlive() )
            {
                try {
                    mCommAdaptThread.join(20 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mCommAdaptThread = null;
        }

        if ( mTestParamMap != null )
            mTestParamMap.clear();
    }

    /**
     * Returns 0 once the controller opens, -2 if interrupted, or -1 when no sample rate works. The
     * send baud must already be set in commParam.
     */
    protected int tryOpen(AudioCommParam commParam)
    {
        for ( Integer sampleFrequency : mSampleFrequencyList )
        {
            if ( mInterrupted )
                return -2;

            // Integer ratio of sample rate to send baud; with a send baud of 3675, 44100 gives 12
            // and passes, while a ratio below 4 skips that rate.
            int k = sampleFrequency / commParam.XCP_getSendBaud();
            if ( k < 4 )// 采样率至少为发送波特率的4倍
            {
                continue;
            }

            commParam.XCP_setPlaySampleFrequency(sampleFrequency);
            commParam.XCP_setRecordSampleFrequency(sampleFrequency);

            // A clone is posted because the handler reads it later on another thread, while
            // commParam (mCommParam) keeps being changed.
            mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", commParam.clone());
            int rtn = mController.Open(commParam, mContext, this, CCommController.CommProject.PRJ_COMM_F2F);//开启通讯控制器
            if ( rtn == 0 )
            {
                mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", commParam.clone());
                Logger.shareInstance().writeLog(LOG_FILENAME , "try open success." + sampleFrequency);

                // 只保留成功的采样率
                mSampleFrequencyList.clear();
                mSampleFrequencyList.add(sampleFrequency);

                return 0;
            }
        }
        mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", commParam.clone());
        return -1;
    }

    /**
     * Must be called under mWaitLock just before a send, together with waitfor, so that the flags
     * reflect only the reply to that send.
     */
    private void resetTryParam()
    {
        mParamFlag = false;
        mDataFlag = false;
        mLastError = 0;
    }

    /**
     *
     * @param nBaudRate  波特率
     * @param nParamLen  数据长度
     * @return  响应时间
     */
    protected int calcElapseTime(int nBaudRate, int nParamLen)
    {
        // Frame time in ms: (10 + nParamLen) bytes at 11 bits each plus 46 bit times, divided by
        // the baud. For 64 bytes at 3675 baud: 74×11 + 46 = 860 bits, and 860000 / 3675 = 234 ms
        // with integer division.
        int iSoftRspTime = 46;
        int iByteBits = (10+nParamLen) * 11;

        int base = 1000;
        iSoftRspTime += iByteBits;
        return base*iSoftRspTime/nBaudRate;
    }

    /**
     * Example with both bauds at 3675 and 512 bytes: each data frame is 5788000 / 3675 = 1574 ms
     * and each 8-byte answer is 66 ms. Both directions give 3280 ms, plus 3000 ms, for 6280 ms.
     */
    protected int calcExchangeTime(AudioCommParam commParam, int dataLen)
    {
        // 发送与接收双向的数据帧及8字节应答的传输时间，再加上最小等待时间
        int recvBaud = commParam.XCP_getRecvBaud();
        int sendBud = commParam.XCP_getSendBaud();
        int       nTimeOut ;
        nTimeOut = calcElapseTime(sendBud,dataLen)+calcElapseTime(sendBud,8)
                + (calcElapseTime(recvBaud,dataLen)+calcElapseTime(recvBaud,8));
        nTimeOut += WAIT_TIMEOUT_MIN;
        return nTimeOut;
    }

    /**
     * Returns 0 when onParameter answers the SendParameter request, -1 on failure, timeout or an
     * error callback, and -2 if interrupted or no device is detected. The -2 ends the whole
     * search.
     */
    protected int tryOpenDevice(AudioCommParam commParamOnce)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice");

        // The timeout is sized for a 64-byte frame whatever the configured frame length is.
        int nTimeout = calcExchangeTime(commParamOnce, 64);
        if (mIsLaunchFlag)
        {
            nTimeout += WAIT_TIMEOUT_LAUNCH;    // 首次启动多预留等待时间
        }
        Logger.shareInstance().writeLog(LOG_FILENAME , "Calc OpenDevice Wait Timeout = " + nTimeout);
        // The lock is held from the send until waitfor waits. A reply callback arriving in between
        // blocks on mWaitLock until wait releases it, and then finds mWaitFlag set instead of
        // being dropped.
        synchronized ( mWaitLock )
        {
            mCommAdaptListenHandler.SendMessageForInfo("Try open device.", commParamOnce);
            if(mController.isOpened()) {
                if ( mInterrupted )
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice but Interrupted.");
                    return -2;
                }
                resetTryParam();

                Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice SendParameter.");
                int rtn = mController.SendParameter();
                if (rtn != 0)
                {
                    // No device detected is mapped to -2 so the whole search
                    // stops instead of trying more parameters.
                    if (rtn == CCommController.ERROR_CTRL_NODEVICEDETECTED) {
                        Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice SendParameter fail, because of "
                                + "NODEVICEDETECTED.");
                        // 设备没接，不能重新测试
                        return -2;
                    }

                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice SendParameter fail...");

                    return -1;
                }

                Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice wait result.");
                boolean isTimeout = !waitfor(nTimeout);
                if ( isTimeout )
                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice waitfor timeout...");
                Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice wait result = " + mParamFlag);
                // Only mParamFlag decides the result, so a wake from onError or release ends the
                // wait without success.
                if ( mParamFlag )
                {
                    mCommAdaptListenHandler.SendMessageForInfo("Open device success.", commParamOnce.clone());
                    return 0;
                }
                else
                {
                    mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", commParamOnce.clone());
                    return -1;
                }
            }else{
                Logger.shareInstance().writeLog(LOG_FILENAME , "tryOpenDevice is not opened...");
                return -1;
            }
        }
    }

    /**
     * Returns 0 on an onData reply, the code from onError, SendData's own nonzero code, or -3000
     * on interrupt, timeout or a wake with no reply. -7 means the controller is not open. The lock
     * is held across send and wait for the same reason as in tryOpenDevice.
     */
    protected int tryExchangeData(byte[] bufSend, int iTimeOut)
    {
        synchronized ( mWaitLock )
        {
            if (mController.isOpened()) {
            if ( mInterrupted )
                return -3000;

            resetTryParam();

            int rtn = mController.SendData(bufSend);
            if ( rtn != 0 )
                return rtn;

            int timeout = iTimeOut;

            boolean isTimeout = !waitfor(timeout);
            if ( isTimeout )
            {
                Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeData waitfor timeout..." + timeout);
                return -3000;
            }
            if ( mDataFlag == true )
                return 0;
            else if ( mLastError != 0 )
                return mLastError;
            else
                return -3000;

        }else
            return -7;
        }
    }

    /**
     * Repeats one buffer exchange up to TEST_TOTAL_MAX_COUNT times and returns 0 (passed), -1
     * (failed) or -2 (stop the whole search). testParam.mAudioCommParam must already hold the
     * settings under test.
     */
    protected int tryExchangeDataTest(byte[] toSend, TestParam testParam)
    {
        testParam.reset();
        int nTimeout = calcExchangeTime(testParam.mAudioCommParam, toSend.length);
        Logger.shareInstance().writeLog(LOG_FILENAME , "Calc ExchangeData Wait Timeout = " + nTimeout);

        int nTestCount = 0;
        while ( true )
        {
            int ret = tryExchangeData(toSend, nTimeout);
            ++nTestCount;
            // Progress moves one unit per try on top of mCurrentTestProgress, which this method
            // never advances.
            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + nTestCount, mTotalTestProgress);
            if ( mInterrupted )
                return -2;

            // A missing device or lost audio focus stops the whole search, not just this buffer,
            // because later parameters would fail the same way.
            if ( ret == CCommController.ERROR_CTRL_NODEVICEDETECTED
                    || ret == CCommController.ERROR_CTRL_LOSSAUDIOFOCUS )
            {
                // 没有设备等错误，直接退出
                return -2;
            }

            // 动态计算成功率同时提前退出的逻辑
            if ( ret == 0 )
                ++testParam.mTestSuccessCount;
            ++testParam.mTestTotalCount;

            testParam.mTestSuccessRate = (double)testParam.mTestSuccessCount / (double)testParam.mTestTotalCount;
            // The best final rate still possible if every remaining try succeeds. After 10 tries
            // with 7 successes it is (20 − 10 + 7) / 20 = 0.85, below 0.9, so the test stops as
            // failed.
            double tmpSuccessRate = (double)(TestParam.TEST_TOTAL_MAX_COUNT - testParam.mTestTotalCount + testParam.mTestSuccessCount) /
                    (double)TestParam.TEST_TOTAL_MAX_COUNT;
            // The final rate already certain even if every remaining try fails. It reaches 0.9
            // only at 18 successes, so the earliest early pass is on try 18 with no failures.
            double tmpNeedRate = (double)testParam.mTestSuccessCount / (double)TestParam.TEST_TOTAL_MAX_COUNT;

            // If the first three tries all fail, the test stops with -1 and nothing is stored in
            // mTestParamMap.
            if ( testParam.mTestSuccessCount == 0
                    && testParam.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT )//通讯连续失败三次直接有问题了
            {
                Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : test continue failure");
                return -1;
            }

            if ( testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT )//在达到最小测试次数后可提前返回
            {
                if ( tmpNeedRate >= TestParam.TEST_SUCCESS_RATE )
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : test success early and new param = " + testParam.toString());
                    // The map key is the observed rate successCount / totalCount at exit, so a
                    // later entry with the same rate replaces an earlier one.
                    mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
                    return 0;
                }
                else if ( tmpSuccessRate < TestParam.TEST_SUCCESS_RATE )//失败时按成功率保存测试结果，同一成功率保留测试次数更多的
                {
                    // For an early failure, an existing entry at the same rate is replaced only
                    // when this run made more tries.
                    TestParam tmpTestParam = mTestParamMap.get(testParam.mTestSuccessRate);
                    if ( tmpTestParam != null )
                    {
                        if ( tmpTestParam.mTestTotalCount < testParam.mTestTotalCount )
                        {
                            mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
                            Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : fail but higher rate param = " + testParam.toString());
                        }
                    }
                    else
                    {
                        mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
                        Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : fail but first rate param  = " + testParam.toString());
                    }

                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : test fail and new param = " + testParam.toString());
                    return -1;
                }
            }

            // At the full count the result is always stored, and pass or fail uses the observed
            // rate; 18 of 20 gives 0.9 and passes.
            if ( testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MAX_COUNT )//达到最大测试次数后返回结果
            {
                mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
                if ( testParam.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE )
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : test max count for success and new param = " + testParam.toString());
                    return 0;
                }
                else
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataTest : test mac count for failure and new param = " + testParam.toString());
                    return -1;
                }
            }
        }
    }

    /**
     * Tries the buffers from largest to smallest and stops at the first pass or at -2. The last
     * result is returned, so -1 means all three failed. One TestParam is reused;
     * tryExchangeDataTest resets its counters and stores clones.
     */
    protected int tryExchangeDataOverallTest(AudioCommParam commParam)
    {
        TestParam testParam = new TestParam();
        int rtn = 0;

        for ( byte[] toSend : mTestExchangeDataList )
        {
            // The frame length must match the buffer for this try; overallTestTask sets it back to
            // 512 for the next combination.
            commParam.XCP_setFrameLength((short)toSend.length);
            testParam.mAudioCommParam = commParam.clone();

            mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", commParam.clone());

            rtn = tryExchangeDataTest(toSend, testParam);
            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);

            if ( rtn == -2 )
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + testParam.toString(), testParam.mAudioCommParam.clone());
                break;
            }
            else if ( rtn == -1 )
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + testParam.toString(), testParam.mAudioCommParam.clone());
                continue;
            }
            else if ( rtn == 0 )
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + testParam.toString(), testParam.mAudioCommParam.clone());
                break;
            }
            else
            {
                Logger.shareInstance().writeLog(LOG_FILENAME , "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + rtn);
                continue;
            }
        }

        return rtn;
    }

    /**
     * 返回"0"表成功。
     */
    protected int overallTestTask()
    {
        // Tries 2 volumes × 2 sources × 3 baud rates × 5 voltages = 60 combinations, with voltage
        // changing fastest, and returns 0 at the first combination whose exchange test passes. It
        // returns -2 on a stop and -1 when all combinations fail.
        mIsLaunchFlag=true;
        // 总体测试所需，循环测试各项参数，来尝试让测试结果达到预期
        int rtn = -1;

        for (Float aMSendVolumeList : mSendVolumeList) {
            float sendVolume = aMSendVolumeList;
            for (Integer aMAudioSourceList : mAudioSourceList) {
                int audioSource = aMAudioSourceList;

                for (Integer aMRecvBaudRateList : mRecvBaudRateList) {
                    int baudRate = aMRecvBaudRateList;

                    for (Integer aMVoltageList : mVoltageList) {
                        int voltage = aMVoltageList;

                        // All settings live in the shared mCommParam; tryOpen and the tests read
                        // it, so it is filled in completely before each attempt.
                        mCommParam.XCP_setSendVolume(sendVolume);
                        mCommParam.XCP_setAudioSource(audioSource);
                        mCommParam.XCP_setRecvBaud((short) baudRate);
                        mCommParam.XCP_setVoltage((short) voltage);
                        mCommParam.XCP_setFrameLength(TEST_EXCHANGE_SIZE_MAX);

                        rtn = tryOpen(mCommParam);
                        mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 1, mTotalTestProgress);
                        if (rtn == 0) {
                            // 打开成功，则尝试唤醒设备
                            rtn = tryOpenDevice(mCommParam);
                            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 2, mTotalTestProgress);
                            if (rtn == 0) {
                                // Once a device has woken, later wake attempts use the shorter
                                // timeout without the launch margin.
                                mIsLaunchFlag=false;
                                // 外设唤醒完成，进入数据交换测试
                                rtn = tryExchangeDataOverallTest(mCommParam);
                                if (rtn == 0) {
                                    return 0;
                                }
                            }
                        }

                        // Each combination that does not pass moves progress by its full 66-unit
                        // share, however early it stopped.
                        mCurrentTestProgress += mOneTestProgress;
                        mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);

                        // A -2 from any step (interrupt, no device, lost audio focus) ends the
                        // search; a -1 moves on to the next combination.
                        if (-2 == rtn) {
                            // 测试流程中断，直接退出，不再重新测试
                            return rtn;
                        }
                    }
                }
            }
        }

        return rtn;
    }

    /**
     * ICommControllerListener
     */
    @Override
    public void onParameter(byte[] bytes)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onParameter");
        // A reply that arrives while no wait is active is dropped, so late answers to an earlier,
        // timed-out request cannot count.
        synchronized ( mWaitLock )
        {
            if ( mWaitFlag )
            {
                mParamFlag = true;
                signalfor();
                Logger.shareInstance().writeLog(LOG_FILENAME , "onParameter len = " + bytes.length);
            }
        }
    }

    @Override
    public void onData(byte[] bytes)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onData");
        synchronized ( mWaitLock )
        {
            if ( mWaitFlag )
            {
                mDataFlag = true;
                signalfor();
                Logger.shareInstance().writeLog(LOG_FILENAME , "onData len = " + bytes.length);
            }
        }
    }

    /**
     * Like the other callbacks below that only log, this event does not affect the search.
     */
    @Override
    public void onCancel(byte[] bytes)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onCancel");

    }

    @Override
    public void onShutdown(byte[] bytes)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onShutdown");

    }

    @Override
    public void onMessage(byte[] bytes)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onMessage");

    }

    /**
     * Unlike the reply callbacks, this records the code and signals even when no wait is active;
     * resetTryParam clears the code before the next send.
     */
    @Override
    public void onError(int errorCode, String s)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onError");
        synchronized ( mWaitLock )
        {
            mLastError = errorCode;

            signalfor();
            Logger.shareInstance().writeLog(LOG_FILENAME , "onError - code = " + errorCode + " " + s);
        }
    }

    @Override
    public void onDevicePlugged()
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onDevicePlugged");

    }

    @Override
    public void onDeviceUnplugged()
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onDeviceUnplugged");

    }

    @Override
    public void onSend(byte commStatus)
    {
        Logger.shareInstance().writeLog(LOG_FILENAME , "onSend type = " + commStatus);
    }

    protected class CommAdaptThread extends Thread
    {
        public CommAdaptThread() {
            super();
        }

        @Override
        public void run()
        {
            super.run();

            // The whole test run holds mTestTaskLock, so two worker threads would never run
            // overallTestTask at the same time.
            synchronized ( mTestTaskLock )
            {
                // 测试流程
                Date dt1 = new Date();
                int rtn = overallTestTask();
                Date dt2 = new Date();
                long elapseTime = dt2.getTime() - dt1.getTime();

                // Splits the elapsed ms into h:m:s.ms text; 83456 ms gives 0:1:23.456.
                long hour = elapseTime/1000/60/60%60;
                long min = elapseTime/1000/60%60;
                long sec = elapseTime/1000%60;
                long mis = elapseTime%1000;
                StringBuilder str = new StringBuilder();
                str.append("Elapse time : ");
                str.append(hour);
                str.append(":");
                str.append(min);
                str.append(":");
                str.append(sec);
                str.append(".");
                str.append(mis);

                switch ( rtn )
                {
                case -2 :
                {
                    mCommAdaptListenHandler.SendMessageForInfo(str.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForComplete(-2, new AudioCommParam());
                }
                break;
                case -1 :
                {
                    mCommAdaptListenHandler.SendMessageForInfo(str.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(-1, new AudioCommParam());
                }
                break;
                case 0 :
                {
                    // A 0 result always follows a put into the map, so lastKey exists; it is the
                    // highest recorded success rate.
                    TestParam testParam = mTestParamMap.get(mTestParamMap.lastKey());
                    mCommAdaptListenHandler.SendMessageForInfo(str.toString(), testParam.mAudioCommParam);
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(0, testParam.mAudioCommParam);
                }
                break;
                default:
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME , "CommAdaptThread : " +
                            "overallTestTask return unknow code : " + rtn);
                }break;
                }
                // Posted last, so the info and completion messages are handled first in queue
                // order; release then runs on the listen thread.
                mCommAdaptListenHandler.SendMessageForRelease();
            }
        }
    }

    /**
     * Moves results from the worker to the listen thread, so listener calls always happen on that
     * HandlerThread and never on the worker or controller threads.
     */
    protected class CommAdaptListenHandler extends Handler
    {
        public static final int HANDLER_WHAT_PROGRESS   = 0;
        public static final int HANDLER_WHAT_INFO       = 1;
        public static final int HANDLER_WHAT_COMPLETE   = 2;
        public static final int HANDLER_WHAT_RELEASE    = 3;

        public CommAdaptListenHandler(Looper looper )
        {
            super( looper );
        }

        /**
         * arg1 and arg2 carry current and total; handleMessage turns them into a 0..1 ratio.
         */
        public void SendMessageForProgress(int current, int total)
        {
            Message msg = obtainMessage(HANDLER_WHAT_PROGRESS, current, total);
            msg.sendToTarget();
        }

        /**
         * The list order, info then param, is what the HANDLER_WHAT_INFO case reads back by index.
         */
        public void SendMessageForInfo(String info, AudioCommParam param)
        {
            List<Object> objs = new ArrayList<>(2);
            objs.add(info);
            objs.add(param);

            Message msg = obtainMessage(HANDLER_WHAT_INFO, objs);
            msg.sendToTarget();
        }

        public void SendMessageForComplete(int nResultCode, AudioCommParam taskParam)
        {
            Message msg = obtainMessage(HANDLER_WHAT_COMPLETE, nResultCode, 0, taskParam);
            msg.sendToTarget();
        }

        public void SendMessageForRelease()
        {
            obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Uses the adapter's own monitor, the same one as registerAdapterListener, startAdapt
            // and release, so the listener cannot be swapped during delivery.
            synchronized ( AudioCommAdapter.this )
            {
                if ( mCommAdapterListener == null )
                    return;

                switch ( msg.what )
                {
                case HANDLER_WHAT_PROGRESS:
                {
                    double rate = (double)msg.arg1 / (double)msg.arg2;
                    // Ratios above 1 are logged and capped at 1.0 before reaching the listener.
                    if ( rate > 1.0 )
                    {
                        Logger.shareInstance().writeLog(LOG_FILENAME , "CommAdaptListenHandler : " +
                                "HANDLER_WHAT_PROGRESS rate error = " + rate);
                        rate = 1.0;
                    }
                    mCommAdapterListener.onProgress(rate);
                }break;
                case HANDLER_WHAT_INFO:
                {
                    try {
                        List<Object> objs = (List<Object>)msg.obj;
                        if ( objs != null )
                        {
                            String info = (String)objs.get(0);
                            AudioCommParam param = (AudioCommParam) objs.get(1);

                            mCommAdapterListener.onInformation(info, param);
                        }
                    }
                    catch ( Exception ex )
                    {
                        Logger.shareInstance().writeLog(LOG_FILENAME , "CommAdaptListenHandler : " +
                                "HANDLER_WHAT_INFO Exception = " + ex.getMessage());
                    }
                }break;
                case HANDLER_WHAT_COMPLETE:
                {
                    // Exceptions from the listener's callback are caught and logged here, so one
                    // failing callback does not end the listen thread.
                    try {
                        AudioCommParam param = (AudioCommParam)msg.obj;

                        mCommAdapterListener.onComplete(msg.arg1, param);
                    }
                    catch ( Exception ex )
                    {
                        Logger.shareInstance().writeLog(LOG_FILENAME , "CommAdaptListenHandler : " +
                                "HANDLER_WHAT_COMPLETE Exception = " + ex.getMessage());
                    }
                }break;
                case HANDLER_WHAT_RELEASE:
                {
                    // Runs release on this thread; quitting this looper ends the listen thread
                    // after this message, and the worker is joined unless it has already finished.
                    release();
                }break;
                }
            }
        }
    }

    /**
     * Holds the counters and settings for one buffer's exchange test; clones of it are what
     * mTestParamMap keeps.
     */
    protected class TestParam implements Cloneable
    {
        /**
         * Maximum tries, tries needed before an early decision, leading failures that end a test
         * at once, and the pass rate.
         */
        public static final int TEST_TOTAL_MAX_COUNT                       = 20;
        public static final int TEST_TOTAL_MIN_COUNT                       = 10;
        public static final int TEST_FAILURE_CONTINUOUS_COUNT              = 3;
        public static final double TEST_SUCCESS_RATE                       = 0.9f;

        public int     mTestSuccessCount   = 0;
        public int     mTestTotalCount     = 0;
        public double  mTestSuccessRate    = 0.0;
        public AudioCommParam mAudioCommParam    = new AudioCommParam();

        @Override
        public String toString()
        {
            String data = super.toString() + " { ";
            data += "successCount = ";
            data += mTestSuccessCount;
            data += " totalCount = ";
            data += mTestTotalCount;
            data += " successRate = ";
            data += mTestSuccessRate;
            if ( mAudioCommParam != null )
                data += mAudioCommParam.toString();
            data += " } ";

            return data;
        }

        /**
         * Calls clone on mAudioCommParam as well, so a stored entry does not share that reference
         * with the reused working TestParam. It returns null if cloning is refused.
         */
        public TestParam clone()
        {
            try
            {
                TestParam tmp = (TestParam) super.clone();
                if ( mAudioCommParam != null )
                    tmp.mAudioCommParam = mAudioCommParam.clone();
                else
                    tmp.mAudioCommParam = null;
                return tmp;
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                Logger.shareInstance().writeLog(LOG_FILENAME , "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
                return null;
            }
        }

        /**
         * Clears only the counters; mAudioCommParam is kept and set by the caller.
         */
        public void reset()
        {
            mTestSuccessCount   = 0;
            mTestTotalCount     = 0;
            mTestSuccessRate    = 0.0;
        }
    }

    /**
     * The context is required and rejected when null. A null controller is replaced by
     * CCommControllerEx, so mController is never null after construction.
     */
    public AudioCommAdapter(CCommController controller, Context context)
    {
        super();
        mController = controller;
        mContext = context;

        if (context == null)
        {
            throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid" + " ; context = " + context);
        }

        if ( controller == null )// 未指定控制器时使用默认实现
            mController = new CCommControllerEx();

        // Builds the test frames and candidate lists once; starting again later reuses the same
        // frames.
        initTestEnvironment();
    }
}
