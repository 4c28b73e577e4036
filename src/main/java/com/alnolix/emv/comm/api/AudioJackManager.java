/*
 * Manages a device plugged into the wired headset jack. It opens a session through a controller,
 * runs data exchanges and cancels, and passes controller events on to the caller's callback.
 * Controller callbacks lock mWaitLock and drive a CommunicationState machine. Blocking open and
 * close wait on the same lock until a handshake or shutdown acknowledgement calls signalfor. A
 * single Timer enforces exchange and cancel deadlines. Every user callback is posted to a
 * dedicated HandlerThread through CallBackHandler, so it runs outside the lock. Calibration is
 * handed to an AudioCommAdapter, whose events are forwarded to a CalibrateParamCallback.
 */
package com.alnolix.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolix.audiodriver.comm.adapter.AudioCommAdapter;
import com.alnolix.audiodriver.comm.adapter.CommAdapter;
import com.alnolix.audiodriver.comm.control.CCommController;
import com.alnolix.audiodriver.comm.control.CCommControllerEx;
import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.util.ICommDebug;
import com.alnolix.util.Logger;
import com.alnolix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioJackManager extends CommunicationManagerBase implements CCommController.ICommControllerListener,
        CommAdapter.ICommAdapterListener<AudioCommParam> {

    public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL = -1;
    public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL = -2;
    public static final int ERROR_AUDIOJACK_SUCCESS = 0;
    public static final int ERROR_AUDIOJACK_SHAKE_FAIL = -3;
    public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL = 3;
    public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH = 4;
    public static final int ERROR_AUDIOJACK_TIMEOUT = 5;
    public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR = 6;
    public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR = 7;
    public static final int ERROR_AUDIOJACK_UNKNOW_ERROR = 8;
    public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR = 9;
    public static final int ERROR_AUDIOJACK_READ_DATA_ERROR = 10;

    public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR = 11;
    public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS = 12;
    public static final int ERROR_AUDIOJACK_CANCEL_FAIL = 13;
    public static final int ERROR_AUDIOJACK_NODEVICEDETECT = 14;
    public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS = 15;

    /**
     * These reuse -1, -2 and -3 from the group above. exchangeData and cancelExchange return them
     * directly instead of posting them to a callback.
     */
    public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE = -1;
    public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED = -1;
    public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN = -2;
    public static final int ERROR_AUDIOJACK_BE_CANCELING = -3;

    /**
     * Returned directly when the headset jack reports nothing plugged in. Code 14 is different: it
     * arrives through onError when the controller itself reports a missing device.
     */
    public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED = -4;

    public static final String STR_CANCEL_SUCCESS = "Cancel exchange success.";
    public static final String STR_CANCEL_FAILURE = "Cancel exchange failure.";

    /**
     * Maximum time closeResource waits for the callback thread to finish after quitting it.
     */
    private static final int SLEEP_TIME_JOIN_THREADEXIT = 10000; //ms

    /**
     * Default time openDevice waits for the handshake reply, and the time closeDevice waits for
     * the shutdown acknowledgement.
     */
    private static final int WAIT_TIMEOUT = 12000; //ms
    /**
     * In master-slave mode, a cancel with no onCancel reply within this delay is reported as
     * failed with code 13.
     */
    private static final long CANCEL_TIMEOUT = 8000; //ms

    // for debug log
    private static final String LOG_FILENAME = "I-AudioJackManger.txt";

    //Version
    private static final String libVersion = "2.2.28.0229";

    protected Context mContext = null;
    protected CCommController mCommController = null;

    /**
     * openDevice and exchangeData replace this. Each posted message captures the callback current
     * at post time.
     */
    private CommunicationCallBack mCallBack = null;

    /**
     * True only while a thread is blocked in waitfor. onParameter and onShutdown act only while it
     * is set, so an acknowledgement arriving after a timeout is ignored.
     */
    private boolean mWaitFlag = false;
    /**
     * Single monitor guarding the state, both buffers, the timer and the open flag. It is also the
     * wait/notify object for waitfor and signalfor.
     */
    private Object mWaitLock = new Object();

    /**
     * Set only by onParameter during the handshake. Cleared by launchDevice, closeResource, and a
     * no-device error in onError. Most controller callbacks do nothing while it is false.
     */
    private boolean mOpenFlag = false;

    /**
     * At most one pending deadline. A fresh Timer is created per launch because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer mExchangeTimer = null;

    protected AudioCommAdapter mAudioCommAdapter = null;

    private CalibrateParamCallback mCalibrateCallback = null;

    /**
     * Progress messages and received data that arrive while still in STATE_SENDING are held here
     * until the 'D' confirmation. The caller then sees onSendOK before any progress or receive.
     * mDataList holds at most one entry because onData clears it before adding.
     */
    private List<byte[]> mMessageList = new ArrayList<byte[]>();
    private List<byte[]> mDataList = new ArrayList<byte[]>();

    /**
     * Duplex mode relaxes most state checks. Callbacks are accepted in any state except closing or
     * closed, and a new exchange can start while another is in progress.
     */
    private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;

    private CommunicationState mCommState = CommunicationState.STATE_CLOSED;

    /**
     * Both are created in openDevice after the controller opens, and torn down in closeResource.
     */
    private CallBackHandler mCallBackHandler = null;

    private HandlerThread mCallBackThread = null;

    @Override
    public void setCallBack(CommunicationCallBack cb) {
        mCallBack = cb;
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return mCallBack;
    }

    private static AudioJackManager mManagerInstance = null;

    /**
     * Returns the existing instance whatever context is passed. Returns null only when no instance
     * exists and c is null.
     */
    public static synchronized AudioJackManager getInstance(Context c) {

        if (mManagerInstance != null) {
            return mManagerInstance;
        }

        if (c == null) {
            return null;
        }

        mManagerInstance = new AudioJackManager(c);

        return mManagerInstance;
    }

    /**
     * Never creates an instance. Returns null until the Context overload has run once.
     */
    public static AudioJackManager getInstance() {
        synchronized (AudioJackManager.class) {
            if (mManagerInstance == null) {
                return null;
            } else {
                return mManagerInstance;
            }
        }
    }

    /**
     * The constructor is public, so instances can also be created apart from the singleton. It
     * registers itself with the adapter so calibration events reach onProgress, onInformation and
     * onComplete.
     */
    public AudioJackManager(Context c) {
        super(DeviceCommunicationChannel.AUDIOJACK, c);

        mContext = c;
        mCommController = new CCommControllerEx();
        mAudioCommAdapter = new AudioCommAdapter((CCommControllerEx) mCommController, mContext);
        mAudioCommAdapter.registerAdapterListener(this);
    }

    /**
     * Delegate
     **/


    @Override
    public void onSend(byte btCode) {
        // Only send code 'D' is handled, and only in STATE_SENDING or in an open duplex session.
        // The state moves to STATE_RECVING and onSendOK is posted. Buffered messages are then
        // posted in arrival order. If a response was already buffered, the timer is cancelled, the
        // state returns to idle and only the last data is delivered. Example: two onMessage calls
        // and one onData during sending give sendOK, progress, progress, receive. With a null
        // mCallBack the buffers are kept until the next exchangeData clears them.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            switch (btCode) {
                case 'D':
                    if (CommunicationState.STATE_SENDING == mCommState
                            || (CommunicationMode.MODE_DUPLEX == mCommMode
                            && CommunicationState.STATE_CLOSING != mCommState
                            && CommunicationState.STATE_CLOSED != mCommState)) {
                        mCommState = CommunicationState.STATE_RECVING;
                        if (mCallBack != null) {
                            Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");

                            if (mCallBackHandler != null) {
                                mCallBackHandler.PostMessageForSendOK(mCallBack);
                            }

                            int size = mMessageList.size();
                            if (size > 0) {
                                Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onProgress = " + mMessageList.size());
                                if (mCallBackHandler != null) {
                                    for (int i = 0; i < mMessageList.size(); i++) {
                                        mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mCallBack);
                                    }
                                }
                                mMessageList.clear();
                            }

                            if (mDataList.size() > 0) {
                                cancelExchangeTimer();
                                mCommState = CommunicationState.STATE_IDLE;

                                Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onReceive = " + mDataList.size());
                                if (mCallBackHandler != null) {
                                    mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size() - 1), mCallBack);
                                }
                                mDataList.clear();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onParameter(byte[] parameter) {
        // Handshake reply. It counts only while launchDevice is blocked in waitfor with the state
        // at STATE_OPENING. It sets mOpenFlag and wakes launchDevice, which then moves the state
        // to idle.
        synchronized (mWaitLock) {
            if (!mWaitFlag || CommunicationState.STATE_OPENING != mCommState) {
                return;
            }

            cancelExchangeTimer();
            mOpenFlag = true;
            Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");
            signalfor();
        }
    }


    @Override
    public void onData(byte[] receivedData) {
        // Delivering data ends the exchange: the deadline is cancelled and the state returns to
        // idle. In duplex mode STATE_SENDING already satisfies the first condition, so the
        // buffering branch is reached only in master-slave mode.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            if (CommunicationState.STATE_RECVING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + receivedData.length);
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForReceive(receivedData, mCallBack);
                    }
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                mDataList.clear();
                mDataList.add(receivedData);
                Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv data,then add to dataList");
            }
        }
    }

    @Override
    public void onCancel(byte[] cancelledData) {
        // Cancel confirmation. It is reported through onError with code 12 and the success text.
        // Cancelling the timer here stops the cancel-failure task from firing later.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            if (CommunicationState.STATE_CANCELING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_SUCCESS, STR_CANCEL_SUCCESS, mCallBack);
                    }
                }
            }
        }
    }

    @Override
    public void onShutdown(byte[] cancelledData) {
        // Shutdown acknowledgement. It counts only while closeDevice is waiting in STATE_CLOSING.
        // It marks the session closed and wakes that wait.
        synchronized (mWaitLock) {
            if (!mWaitFlag || CommunicationState.STATE_CLOSING != mCommState) {
                return;
            }

            cancelExchangeTimer();
            mCommState = CommunicationState.STATE_CLOSED;
            Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");
            signalfor();
        }
    }

    @Override
    public void onMessage(byte[] message) {
        // Same gating as onData, but a progress message neither ends the exchange nor touches the
        // deadline. During master-slave sending it is buffered for onSend to replay.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            if (CommunicationState.STATE_RECVING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {
                if (mCallBack != null) {
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForProgress(message, mCallBack);
                    }
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                mMessageList.add(message);
                Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv message,then add to messageList = " + mMessageList.size());
            }
        }
    }

    @Override
    public void onError(int audioErrorCode, String errMessage) {
        synchronized (mWaitLock) {
            // map the controller error codes to this manager's error codes
            int newError = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
            // Maps controller codes to this class's codes. Example: -2 becomes 5 (timeout). -3 and
            // -1 keep the default 9. -11 is dropped without waking any waiter. Any unlisted code
            // becomes 8.
            switch (audioErrorCode) {
                case -11:
                    // this error is filtered
                    return;
                case -10:
                    newError = ERROR_AUDIOJACK_NODEVICEDETECT;
                    break;
                case -9:
                    newError = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
                    break;
                case -6:
                    newError = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                    break;
                case -5:
                    newError = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                    break;
                case -4:
                    newError = ERROR_AUDIOJACK_READ_DATA_ERROR;
                    break;
                case -3:
                case -1:
                    break;
                case -2:
                    newError = ERROR_AUDIOJACK_TIMEOUT;
                    break;
                default:
                    newError = ERROR_AUDIOJACK_UNKNOW_ERROR;
                    break;
            }

            // Before the handshake succeeds, errors are never posted, but they still wake a
            // blocked launchDevice. That makes it fail right away with ERROR_AUDIOJACK_SHAKE_FAIL
            // instead of waiting out the timeout.
            if (!mOpenFlag) {
                signalfor();
                return;
            }

            // Clearing the open flag makes later exchangeData and cancelExchange calls return
            // ERROR_AUDIOJACK_DEVICE_NOT_OPEN until the device is reopened.
            if (ERROR_AUDIOJACK_NODEVICEDETECT == newError) {
                mOpenFlag = false;
            }

            // The error is posted only while an exchange is active, a master-slave cancel is
            // pending, or a duplex session is open. A master-slave error while idle or closing is
            // not posted.
            if (CommunicationState.STATE_RECVING == mCommState
                    || CommunicationState.STATE_SENDING == mCommState
                    || (CommunicationState.STATE_CANCELING == mCommState && CommunicationMode.MODE_MASTERSLAVE == mCommMode)
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onError : onError [" + newError + "] " + errMessage);
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForError(newError, errMessage, mCallBack);
                    }
                }
            }

            // Also wakes a closeDevice waiting for shutdown. An error during closing is never
            // posted, so it only unblocks the close.
            signalfor();
        }
    }

    /**
     * thread control
     **/
    protected boolean waitfor(long mSecond) {
        // Returns true when signalfor cleared the flag and false once the elapsed time reaches
        // mSecond. The loop re-waits after spurious wakeups and interrupts. Callers already hold
        // mWaitLock, and wait releases it so controller callbacks can run. The public callers
        // still hold this, so callbacks must not lock this. launchDevice decides its outcome from
        // mOpenFlag rather than from this return value.
        synchronized (mWaitLock) {
            mWaitFlag = true;
            long start = System.currentTimeMillis();
            do {
                try {
                    mWaitLock.wait(mSecond);
                    long end = System.currentTimeMillis();
                    if ((end - start) >= mSecond) {
                        mWaitFlag = false;
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (mWaitFlag);
            return true;
        }
    }

    /**
     * notify wakes one thread. The synchronized open and close paths allow only one waiter at a
     * time. Calling this with no waiter just clears the flag.
     */
    protected void signalfor() {
        synchronized (mWaitLock) {
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }

    protected void launchExchangeTimer(TimerTask task, long delay) {
        synchronized (mWaitLock) {
            // A null task or a non-positive delay arms nothing. For example, exchangeData with
            // time 0 runs with no timeout at all.
            if (task == null || delay <= 0) {
                return;
            }
            if (mExchangeTimer != null) {
                mExchangeTimer.cancel();
            }
            // The timer thread is a daemon, so a pending deadline does not keep the process alive.
            mExchangeTimer = new Timer("AudioDriver.AudioJackManager.Exchange.Timer", true);
            mExchangeTimer.schedule(task, delay);
        }
    }

    /**
     * Every path that ends an exchange calls this, so a stale timeout or cancel-failure task
     * cannot fire after the real result.
     */
    protected void cancelExchangeTimer() {
        synchronized (mWaitLock) {
            if (mExchangeTimer != null) {
                mExchangeTimer.cancel();
                mExchangeTimer = null;
            }
        }
    }

    /**
     * protected function for external override
     **/
    protected int openAJDevice(AudioCommParam param, Context c, CCommController.ICommControllerListener listener) {
        // Subclasses can override this to change how the controller is opened.
        return mCommController.Open(param, c, listener, CCommController.CommProject.PRJ_COMM_F2F);
    }

    @Override
    public synchronized int openDevice(String i_oDevice, CommParameter i_oParameter, CommunicationCallBack i_oCallBack, CommunicationMode communicationMode) {
        return openDevice(i_oDevice, i_oParameter, i_oCallBack, communicationMode, WAIT_TIMEOUT);
    }

    public synchronized int openDevice(String i_oDevice, CommParameter i_oParameter, CommunicationCallBack i_oCallBack, CommunicationMode communicationMode, long aWaitTimeout) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : enter...");
        // Tears down any previous session, including its callback thread, so reopening starts from
        // STATE_CLOSED.
        closeResource();
        Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : closeResource ok...");
        if (!isWiredHeadsetOn()) {
            return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
        }
        int nError = ERROR_AUDIOJACK_SUCCESS;
        AudioCommParam param = null;

        if (i_oParameter != null) {
            param = i_oParameter.getAudioCommParam();
        }

        // Up to three attempts. Only audio init failures retry, each after releasing resources: -6
        // maps to -1 and -5 maps to -2. Any other nonzero result returns
        // ERROR_AUDIOJACK_DEVICE_NOT_OPEN at once. Example: -6 three times returns
        // ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL.
        int nTry = 0;
        while (nTry < 3) {
            if ((nError = openAJDevice(param, mContext, this)) == ERROR_AUDIOJACK_SUCCESS) {
                break;
            } else if (nError == -6) {
                closeResource();
                nError = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
            } else if (nError == -5) {
                closeResource();
                nError = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
            } else {
                closeResource();
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }
            nTry++;
        }
        if (nError != ERROR_AUDIOJACK_SUCCESS) {
            return nError;
        }

        Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : open Controller ok...");
        // The callback thread and handler must exist before the handshake, so events during or
        // right after it can be posted.
        synchronized (mWaitLock) {
            mCallBack = i_oCallBack;
            mCommMode = communicationMode;
            cancelExchangeTimer();
            mCallBackThread = new HandlerThread("AudioDriver.AudioJackManager.CallBackThread");
            mCallBackThread.start();
            mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());

            Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : ready launchDevice...");
            nError = launchDevice(aWaitTimeout);
        }

        return nError;
    }

    private int launchDevice(long aWaitTimeout) {
        // Performs the handshake: send parameters, enter STATE_OPENING, and block until
        // onParameter or an error wakes the wait. Any failure releases all resources and returns
        // ERROR_AUDIOJACK_SHAKE_FAIL.
        synchronized (mWaitLock) {
            Logger.shareInstance().writeLog(LOG_FILENAME, "launchDevice : start...");
            mOpenFlag = false;
            int nRtn = mCommController.SendParameter();
            if (nRtn != ERROR_AUDIOJACK_SUCCESS) {
                closeResource();
                return ERROR_AUDIOJACK_SHAKE_FAIL;
            }

            // mWaitLock is held from here until waitfor starts waiting. A reply that arrives early
            // blocks on the lock instead of being discarded.
            mCommState = CommunicationState.STATE_OPENING;

            if (!waitfor(aWaitTimeout)) {
                Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice waitfor timeout...");
            }
            Logger.shareInstance().writeLog(LOG_FILENAME, "launchDevice : end...");

            if (mOpenFlag) {
                mCommState = CommunicationState.STATE_IDLE;
                return ERROR_AUDIOJACK_SUCCESS;
            } else {
                closeResource();
                return ERROR_AUDIOJACK_SHAKE_FAIL;
            }
        }
    }

    @Override
    public synchronized int exchangeData(List<Byte> i_oDataToSend, long time, CommunicationCallBack i_oCallBack) {
        // Returns immediately. Results arrive later through the callback as onSendOK, progress,
        // then receive, error or timeout. Master-slave mode accepts a new exchange only from idle;
        // duplex mode accepts one at any time.
        synchronized (mWaitLock) {
            if (!mCommController.isOpened() || !mOpenFlag) {
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            if (!isWiredHeadsetOn()) {
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
            }

            if (CommunicationState.STATE_IDLE == mCommState || CommunicationMode.MODE_DUPLEX == mCommMode) {
                mCallBack = i_oCallBack;

                cancelExchangeTimer();

                // Clears leftovers from an earlier exchange, so onSend cannot replay them for this
                // one.
                mDataList.clear();
                mMessageList.clear();

                int nRtn = mCommController.SendData(StringUtil.ByteList2byteArray(i_oDataToSend));
                if (nRtn == ERROR_AUDIOJACK_SUCCESS) {
                    mCommState = CommunicationState.STATE_SENDING;

                    // The deadline applies only in master-slave mode. In duplex mode the task does
                    // nothing, so a duplex exchange never times out here. On expiry it flushes the
                    // controller's pending output, returns to idle and posts onTimeout.
                    launchExchangeTimer(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (mWaitLock) {
                                if ((CommunicationState.STATE_RECVING == mCommState || CommunicationState.STATE_SENDING == mCommState) && CommunicationMode.MODE_MASTERSLAVE == mCommMode) {
                                    mCommController.flushSending();
                                    mCommState = CommunicationState.STATE_IDLE;
                                    if (mCallBack != null && mCallBackHandler != null) {
                                        mCallBackHandler.PostMessageForTimeout(mCallBack);
                                    }
                                }
                            }
                        }
                    }, time);
                    return ERROR_AUDIOJACK_SUCCESS;
                } else {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
                    return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                }
            } else {
                // Master-slave exchange still in progress: ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE.
                return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
            }
        }
    }

    @Override
    public synchronized int cancelExchange() {
        // Returns -2 when not open, -4 when no headset, and -3 when a master-slave cancel is
        // already pending. In master-slave mode a cancel is sent even from idle. The replacement
        // timer reports code 13 if onCancel does not arrive within CANCEL_TIMEOUT; in duplex mode
        // that task does nothing.
        synchronized (this.mWaitLock) {
            if (!this.mCommController.isOpened() || !this.mOpenFlag) {
                return -2;
            } else if (!isWiredHeadsetOn()) {
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
            } else if (CommunicationMode.MODE_DUPLEX == this.mCommMode || CommunicationState.STATE_CANCELING != this.mCommState) {
                cancelExchangeTimer();
                if (this.mCommController.SendCancel() == 0) {
                    this.mCommState = CommunicationState.STATE_CANCELING;
                    launchExchangeTimer(new TimerTask() {
                        public void run() {
                            synchronized (AudioJackManager.this.mWaitLock) {
                                if (CommunicationMode.MODE_DUPLEX != AudioJackManager.this.mCommMode && CommunicationState.STATE_CANCELING == AudioJackManager.this.mCommState) {
                                    AudioJackManager.this.mCommController.flushSending();
                                    AudioJackManager.this.mCommState = CommunicationState.STATE_IDLE;
                                    if (AudioJackManager.this.mCallBack != null && AudioJackManager.this.mCallBackHandler != null) {
                                        AudioJackManager.this.mCallBackHandler.PostMessageForError(13, "Cancel exchange failure.", AudioJackManager.this.mCallBack);
                                    }
                                }

                            }
                        }
                    }, CANCEL_TIMEOUT);
                    return 0;
                } else {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
                    return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                }
            } else {
                return -3;
            }
        }
    }

    @Override
    public synchronized void closeDevice() {
        // A graceful shutdown is attempted only when open and still plugged in, and it waits up to
        // WAIT_TIMEOUT for onShutdown. closeResource runs in every case, including timeout or
        // unplug.
        synchronized (mWaitLock) {
            if (mCommController.isOpened() && mOpenFlag) {
                cancelExchangeTimer();

                if (isWiredHeadsetOn()) {
                    mCommState = CommunicationState.STATE_CLOSING;

                    if (mCommController.SendShutDown() == ERROR_AUDIOJACK_SUCCESS) {
                        if (!waitfor(WAIT_TIMEOUT)) {
                            Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
                        }
                    }
                }
            }

            closeResource();
        }
    }

    @Override
    public synchronized void closeResource() {
        // The controller is closed first, so no new controller events should arrive while the
        // state is reset below.
        mCommController.Close();

        cancelExchangeTimer();

        synchronized (mWaitLock) {
            mOpenFlag = false;
            mCommState = CommunicationState.STATE_CLOSED;

            if (mCallBackThread != null) {
                // HandlerThread.quit drops messages still queued, so undelivered callbacks are
                // lost. Joining is skipped on the callback thread itself, since a thread cannot
                // wait for its own exit.
                mCallBackThread.quit();
                if (mCallBackThread.getId() != Thread.currentThread().getId()) {
                    try {
                        mCallBackThread.join(SLEEP_TIME_JOIN_THREADEXIT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mCallBackThread = null;
                mCallBackHandler = null;
            }
        }
    }

    public synchronized void closeAudioResource() {
        closeResource();
    }

    /**
     * public function
     **/
    @Override
    public synchronized int openDevice(String i_oDevice, CommunicationCallBack i_oCallBack, CommunicationMode communicationMode) {
        // Opens with no audio parameters, so the controller receives a null AudioCommParam.
        return openDevice(i_oDevice, null, i_oCallBack, communicationMode);
    }

    @Override
    public synchronized int exchangeData(List<Byte> i_oDataToSend, long protocolTimeOut) {
        // Reuses the callback from the last open or exchange.
        return exchangeData(i_oDataToSend, protocolTimeOut, mCallBack);
    }

    public synchronized ICommDebug getDebugCtrl() {

        return Logger.shareInstance();
    }

    @Override
    public synchronized boolean calibrateCommParameter(String mode, CalibrateParamCallback callback) {
        // A callback is required. The adapter's progress, information and result reach it through
        // the adapter listener methods at the end of the class. Returns whatever startAdapt
        // reports.
        if (callback == null) {
            return false;
        }
        mCalibrateCallback = callback;

        boolean nRet = mAudioCommAdapter.startAdapt();

        return nRet;
    }

    @Override
    public synchronized void stopCalibrate() {
        mAudioCommAdapter.stopAdapt();
    }

    @Override
    public synchronized int openDevice(String i_oDevice) {
        // Ends in master-slave mode with a null callback. Queued events are then dropped by
        // CallBackHandler.
        return openDevice(i_oDevice, (CommParameter) null);
    }


    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String i_oDevice, String pin, CommunicationCallBack i_oCallBack) {
        return 0;
    }

    @Override
    public synchronized int openDevice(String i_oDevice, CommParameter i_oParameter) {
        // With a null callback, every posted event is ignored in handleMessage.
        return openDevice(i_oDevice, i_oParameter, null, CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public synchronized int openDevice(String i_oDevice, CommunicationCallBack i_oCallBack) {
        // Same as above but in duplex mode.
        return openDevice(i_oDevice, null, i_oCallBack, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized boolean isConnected() {
        // Requires the controller to be open, the handshake to have completed, and the headset
        // jack to report a device.
        synchronized (mWaitLock) {
            if (!mCommController.isOpened() || !mOpenFlag) {
                return false;
            }

            return isWiredHeadsetOn();
        }
    }

    protected boolean isWiredHeadsetOn() {
        // Queries the platform AudioManager. Returns false when no context is set.
        if (mContext != null) {
            AudioManager oAudioMgr = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            return oAudioMgr.isWiredHeadsetOn();
        }
        return false;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String i_oDevice, String pin, CommunicationCallBack i_oCallBack, CommunicationMode mode) {
        return 0;
    }

    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void breakOpenProcess() {

    }

    @Override
    public void downLoad(String fileFullPath, DownloadCallback cb) {

    }

    @Override
    public void newDownload(String strModelName, DownloadCallback cb) {

    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public int getCommunicationMode() {
        // Returns 1 for duplex and 0 for master-slave.
        if (mCommMode == CommunicationMode.MODE_DUPLEX) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    public static String getLibVersion() {
        return libVersion;
    }

    /**
     * adapter callback
     **/
    @Override
    public void onProgress(double progress) {
        // The adapter callbacks lock this, the same monitor as the public methods. They wait while
        // an open or close is in progress.
        synchronized (this) {
            if (mCalibrateCallback != null) {
                mCalibrateCallback.onProgress(progress);
            }

        }
    }

    @Override
    public void onInformation(String tag, AudioCommParam audioparam) {
        synchronized (this) {
            if (mCalibrateCallback != null) {
                mCalibrateCallback.onInformation(tag);
            }
        }
    }

    @Override
    public void onComplete(int result, AudioCommParam audioparam) {
        synchronized (this) {
            if (mCalibrateCallback != null) {
                // Wraps the tuned audio parameters as an audio-jack CommParameter, which can be
                // passed back to openDevice.
                CommParameter commParamt = new CommParameter(audioparam, CommParameter.CommParamType.TYPE_AUDIOJACK);
                mCalibrateCallback.onComplete(result, commParamt);
            }

        }
    }

    /**
     * Normal path: CLOSED, OPENING, IDLE, SENDING, RECVING, back to IDLE. CANCELING and CLOSING
     * are transient states that end in IDLE or CLOSED.
     */
    private enum CommunicationState {
        STATE_CLOSED,
        STATE_OPENING,
        STATE_IDLE,
        STATE_SENDING,
        STATE_RECVING,
        STATE_CANCELING,
        STATE_CLOSING
    }

    /**
     * Runs on the callback thread's looper, so user callbacks never run under mWaitLock. Each
     * message carries the callback captured when it was posted, so replacing mCallBack later does
     * not redirect events already queued.
     */
    protected class CallBackHandler extends Handler {
        public static final int CALLBACK_ON_SENDOK = 1;
        public static final int CALLBACK_ON_PROGRESS = 2;
        public static final int CALLBACK_ON_RECEIVE = 3;
        public static final int CALLBACK_ON_TIMEOUT = 4;
        public static final int CALLBACK_ON_ERROR = 5;

        /**
         * Message payload. Each post fills only the fields its callback type uses, and the rest
         * keep their defaults.
         */
        public class CallBackParams {
            public byte[] data;
            public int code;
            public String details;
            public CommunicationCallBack cb;

            public CallBackParams(CommunicationCallBack cb) {
                this.data = null;
                this.code = 0;
                this.details = null;
                this.cb = cb;
            }

        }


        public void PostMessageForSendOK(CommunicationCallBack callback) {
            this.obtainMessage(CALLBACK_ON_SENDOK, new CallBackParams(callback)).sendToTarget();
        }

        public void PostMessageForProgress(byte[] data, CommunicationCallBack callback) {
            CallBackParams params = new CallBackParams(callback);
            params.data = data;
            this.obtainMessage(CALLBACK_ON_PROGRESS, params).sendToTarget();
        }

        public void PostMessageForReceive(byte[] data, CommunicationCallBack callback) {
            CallBackParams params = new CallBackParams(callback);
            params.data = data;
            this.obtainMessage(CALLBACK_ON_RECEIVE, params).sendToTarget();
        }

        public void PostMessageForTimeout(CommunicationCallBack callback) {
            this.obtainMessage(CALLBACK_ON_TIMEOUT, new CallBackParams(callback)).sendToTarget();
        }

        public void PostMessageForError(int code, String details, CommunicationCallBack callback) {
            CallBackParams params = new CallBackParams(callback);
            params.code = code;
            params.details = details;
            this.obtainMessage(CALLBACK_ON_ERROR, params).sendToTarget();
        }

        public CallBackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with no payload or no callback are ignored, as are unknown message codes.
            CallBackParams params = (CallBackParams) msg.obj;
            if (params == null) {
                return;
            }

            if (params.cb == null) {
                return;
            }

            switch (msg.what) {
                case CALLBACK_ON_PROGRESS:
                    params.cb.onProgress(params.data);
                    break;

                case CALLBACK_ON_RECEIVE:
                    params.cb.onReceive(params.data);
                    break;

                case CALLBACK_ON_SENDOK:
                    params.cb.onSendOK();
                    break;

                case CALLBACK_ON_TIMEOUT:
                    params.cb.onTimeout();
                    break;

                case CALLBACK_ON_ERROR:
                    params.cb.onError(params.code, params.details);
                    break;
            }
        }
    }
}
