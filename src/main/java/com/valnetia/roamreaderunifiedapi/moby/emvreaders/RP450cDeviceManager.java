/*
 * Pairs an RP450c card reader over Bluetooth by using the audio jack as a side channel, and
 * declares which interfaces the reader supports. requestPairing stores one listener and starts a
 * background PairTask. The task reads the reader's Bluetooth address and name over audio, then
 * connects with BluetoothManager. When a passkey arrives, it sends the reader's reply to the app
 * and waits for confirmPairing. The task then reports success or failure on the main thread. The
 * fields passkeyConfirmCondition, passkeysMatch and notifyPairFailedCondition are shared between
 * the pairing thread and the caller's thread and hand control between them.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.emv.comm.api.AudioJackManager;
import com.alnolix.emv.comm.api.BluetoothManager;
import com.alnolix.emv.comm.api.CommunicationCallBack;
import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reader-specific device manager: NFC, USB, Bluetooth and audio jack are all reported as
 * supported, display and keypad are not, and remote key injection depends on the active link.
 */
public final class RP450cDeviceManager extends BaseDeviceManager {

    private static final String LOG_TAG = RP450cDeviceManager.class.getSimpleName();
    // listener used to notify pairing is completed
    private Object pairingListener;
    // condition object used when we need to wait for the main
    // app to call confirmPairing API with passkeyMatch
    private ConditionVariable passkeyConfirmCondition;
    /**
     * Created at the start of each pairing run; pairFromAudio opens it when it finishes, so
     * doInBackground can stop waiting before its 30 second limit.
     */
    private ConditionVariable notifyPairFailedCondition;
    /**
     * Written by confirmPairing on the caller's thread and read by pairFromAudio after its wait on
     * passkeyConfirmCondition; reset to false after every attempt.
     */
    private boolean passkeysMatch;

    /**
     * Static reference that release sets to null.
     */
    private static DeviceManager instance;

    /**
     * Defaults to a MobyCommunicationManager when no communication interface is given.
     */
    public RP450cDeviceManager() {
        this(new MobyCommunicationManager());
    }

    /**
     * C'tor.
     *
     * @param communicationManager the communication interface to the reader.
     */
    public RP450cDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    protected boolean supportsNFC() { return true; }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() { return true; }

    /**
     * Requests pairing procedure be executed. It is mandatory that caller implements pairing listener to receive pairing
     * result (fail or success). When pairing is in progress, caller will receive a confirmation request asking to confirm passkey.
     * Method does nothing if pairing is already in progress.
     *
     * @param listener the pairing listener used for all pairing related callbacks
     * @see com.valnetia.roamreaderunifiedapi.DeviceManager#confirmPairing(Boolean)
     */
    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        // A second request is ignored while a listener is held; the listener is cleared only after
        // a success or failure callback, which allows the next request.
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        // Same guard as the other overload; this listener type also receives a Device built from
        // the reader's Bluetooth name and address.
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    /**
     * Sets the match status after the caller consumed the callback request for passkey confirmation.
     *
     * @param isMatching When a value of TRUE is passed, pairing procedure _must_succeed, otherwise it _must_fail.
     */
    @Override
    public void confirmPairing(Boolean isMatching) {
        // The condition exists only while a pairing run is active. Opening it releases
        // pairFromAudio, which is blocked for up to 30 seconds waiting for this answer.
        if(passkeyConfirmCondition != null) {
            this.passkeysMatch = isMatching;
            passkeyConfirmCondition.open();
        }
        else {
            // With no pairing run waiting, the answer is dropped and the match flag is forced to
            // false.
            passkeysMatch = false;
        }
    }

    /**
     * @return the not-supported display control. This device has no support for display control.
     */
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }


    /**
     * @return the not-supported key pad control. This device has no support for key pad control.
     */
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsRKI() {
        // Remote key injection is offered on USB or Bluetooth links but not when the active link
        // is the audio jack.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    /**
     * Released resources by this device manager.
     */
    @Override
    public boolean release() {
        // release the reference to the instance hold locally.
        instance = null;

        // The static instance is cleared before the base class frees the rest.
        return super.release();
    }

    /**
     * @param audioChannel audio channel on which the pairing is cancelled, may be null.
     */
    private void notifyPairFailed(AudioChannel audioChannel) {
        // Clears the passkey condition first, so a late confirmPairing call only resets the match
        // flag and cannot release a finished run.
        LogUtils.write(LOG_TAG, "notifyPairFailed");
        // just to make sure we release any resources related to previous to pair failed notification and subsequent retires.
        this.passkeyConfirmCondition = null;

        // A null channel means no audio link was opened, as in startPairing when there is no
        // context, so only the listener is told.
        if (audioChannel != null) {
            byte[] cancelPairBuffer = {0x23,0x33,0x00};

            // Any exchange still in progress is cancelled before the cancel-pair command is sent.
            // Return codes here are only logged; the failure is reported whatever they are.
            int ret = audioChannel.cancelExchange();
            LogUtils.write(LOG_TAG, "notifyPairFailed::cancelExchange, ret: " + ret);
            ret = audioChannel.exchangeData(cancelPairBuffer,5 * 1000);
            LogUtils.write(LOG_TAG, "notifyPairFailed::exchangeData, ret: " + ret);
            audioChannel.closeAudio();
            LogUtils.write(LOG_TAG, "notifyPairFailed::close ");
        }

        // Listener callbacks run on the main looper after 100 ms, so apps get them on the UI
        // thread and never on the pairing thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The subtype with a device is checked first, because it may also be an instance
                // of the plain listener type, which would otherwise catch it.
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(LOG_TAG, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    // release the listener reference right after it is used. We no longer need it.
                    pairingListener = null;
                }
                else if (pairingListener instanceof AudioJackPairingListener) {
                    LogUtils.write(LOG_TAG, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    // release the listener reference right after it is used. We no longer need it.
                    pairingListener = null;
                }
                else {
                    LogUtils.write(LOG_TAG, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100);
    }

    /**
     * @param receivedFromDevice string containing the data received from the device
     * @param passkey            passkey received
     */
    private void notifyPairConfirmation(final String receivedFromDevice, final String passkey, final String btName, final String btAddress) {
        // Only informs the app; the pairing thread then blocks until confirmPairing opens
        // passkeyConfirmCondition or 30 seconds pass. The listener is kept, because a success or
        // failure callback still follows.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.write(LOG_TAG, "notifyPairConfirmation");
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairConfirmation(receivedFromDevice, passkey, createDevice(btName, btAddress));
                }
                else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(receivedFromDevice, passkey);
                }
            }
        }, 100);
    }

    /**
     * The device is always reported as a Bluetooth RP450c, because pairing produces a Bluetooth
     * link even though it is set up over audio.
     */
    private Device createDevice(String btName, String btAddress) {
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, btName, btAddress);
    }

    private void notifyPairSuccess(final String btName, final String btAddress) {
        LogUtils.write(LOG_TAG, "notifyPairSuccess");
        // Sets pairingListener to null after the callback, so a new requestPairing is accepted
        // again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairSucceeded(createDevice(btName, btAddress));
                }
                else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }
                // release the listener reference right after it is used. We no longer need it.
                pairingListener = null;
            }
        }, 100);
    }

    /**
     * 开始匹配配对
     */
    private void startPairing() {
        // The audio and Bluetooth managers are both built from context, so without it pairing
        // fails at once.
        if (context != null) {
            // Created before the task starts, so confirmPairing and pairFromAudio always see a
            // live condition during the run.
            passkeyConfirmCondition = new ConditionVariable();
            PairTask pairTask = new PairTask();
            pairTask.startPairTask();
        } else {
            LogUtils.write(LOG_TAG, "notifyPairFailed::request pairing failed");
            // No audio channel exists yet, so nothing is sent to the reader.
            notifyPairFailed(null);
        }
    }

    /**
     * 连接的设备
     */
    private class PairTask extends AsyncTask<Void, Integer, Void> implements BluetoothManager.PasskeyCallBack {
        // audio 设备通信状态
        AudioChannel audioChannel = new AudioChannel();
        // bluetooth设备通信
        private CommunicationManagerBase bluetoothManager = null;
        /**
         * Set by setupBluetoothConnection, doInBackground or pairFromAudio, and read once in
         * doInBackground to choose between the success path and the failure path.
         */
        private boolean paired;
        /**
         * Stays 0 unless onPasskey stores a value; setupBluetoothConnection reads 0 as meaning the
         * devices were already paired.
         */
        private int passkey = 0;
        /**
         * Name and address are filled by turnOnConnectedDeviceBluetooth. The address is the target
         * of the Bluetooth connect, and both values are passed to the listener callbacks.
         */
        private String deviceName, deviceAddress, receivedData = "", passkeyText = "";

        /**
         * Asks the reader over audio for its Bluetooth identity. The reply is a length byte, the
         * MAC bytes, a length byte, then the name bytes. For example, the reply [3,a,b,c,2,x,y]
         * gives macLen 3 and passes 3+2<=7. The MAC is taken from bytes 1..3 and the name length
         * from byte 4. The name check 2+1>7-3-1 is false, so the name is read from bytes 5..6.
         */
        private boolean turnOnConnectedDeviceBluetooth() {
            boolean turnOnResult = false;

            // Uses its own local channel, separate from the task's audioChannel field, and closes
            // it on every return after a successful open.
            AudioChannel audioChannel = new AudioChannel();
            int ret = audioChannel.openAudioChannel();
            // Any nonzero open result ends the attempt, so doInBackground skips Bluetooth and goes
            // to the failure path.
            if (ret != 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret=" + ret);
                return turnOnResult;
            }
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio open successful!");
            // Stale bytes are cleared so the length read after the exchange counts only this
            // reply.
            audioChannel.clearReceiveBuffer();
            byte[] cmdHex = {0x23, 0x31};
            ret = audioChannel.exchangeData(cmdHex, 10000);
            if (ret != 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret=" + ret);
                audioChannel.closeAudio();
                return turnOnResult;
            }
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
            // An exchange can succeed with no bytes received; that case is treated as failure,
            // because the identity cannot be parsed from it.
            int length = audioChannel.getReceivedDataLength();
            if (length == 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--no data receive");
                audioChannel.closeAudio();
                return turnOnResult;
            }
            byte[] rcvData = audioChannel.readReceivedData(length);
            LogUtils.write(LOG_TAG, "rcvData=" + ByteUtils.byteArray2HexString(rcvData) + " = " + ByteUtils.byteArray2ASCIIString(rcvData));
            // The length is masked to 0..255 so a high byte is not read as negative.
            int macLen = rcvData[0] & 0xFF;
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            // Checks that the MAC bytes and the name-length byte at macLen+1 fit in the reply.
            if (macLen + 2 > rcvData.length) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");
                audioChannel.closeAudio();
                return turnOnResult;
            }
            // btName is sized later, after the MAC length has been validated.
            byte[] btMac = new byte[macLen], btName = null;
            int index = 1;
            for (int i = 0; i < btMac.length; i++) {
                btMac[i] = rcvData[index++];
            }
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            // The name-length byte sits right after the MAC bytes, at index macLen+1.
            btName = new byte[rcvData[macLen + 1] & 0xFF];
            // The name bytes must fit in what is left after the MAC length byte, the MAC bytes and
            // the name length byte.
            if (btName.length + 1 > rcvData.length - macLen - 1) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                audioChannel.closeAudio();
                return turnOnResult;
            }
            // Skips the MAC length byte, the MAC bytes and the name length byte to reach the first
            // name byte.
            index = rcvData[0] + 2;
            for (int i = 0; i < btName.length; i++) {
                btName[i] = rcvData[index++];
            }
            // Bytes are decoded with the platform default charset, so the address is the text form
            // the reader sent.
            deviceAddress = new String(btMac, 0, btMac.length);
            deviceName = new String(btName, 0, btName.length);
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON ok");
            LogUtils.write(LOG_TAG, "btNameStr=" + deviceName + ",btMacStr=" + deviceAddress);
            audioChannel.closeAudio();
            turnOnResult = true;
            return turnOnResult;
        }

        /**
         * Errors are swallowed, so a missing or off adapter does not stop pairing.
         */
        private void cancelBluetoothDiscovery() {
            try {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.cancelDiscovery();
            } catch (Exception ex) {
            }
        }


        private void startBluetoothDiscovery() {
            try {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.startDiscovery();
            } catch (Exception ex) {
            }
        }


        /**
         * Returns 0 if the connect succeeded and a passkey was reported, 1 if it succeeded with
         * passkey still 0 (already paired), and 2 if openDevice failed. The passkey callback is
         * registered only around openDevice and removed after.
         */
        private int setupBluetoothConnection() {
            int result = -1;

            LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);
            // Registered before openDevice, so a passkey request raised while connecting reaches
            // onPasskey on this task.
            BluetoothManager.setPasskeyCallback(this);

            bluetoothManager = new BluetoothManager(context);
            long begin = System.currentTimeMillis();
            // Connects to the address read over audio. If onPasskey fires, the passkey and
            // confirmation steps run inside this call.
            int ret = bluetoothManager.openDevice(deviceAddress);//CONNECT DEVICE
            if (0 == ret) {
                LogUtils.write(LOG_TAG, "openTime=" + (System.currentTimeMillis() - begin));
                // With no passkey there was no confirmation step, so the link counts as paired
                // right away.
                if (passkey == 0) {
                    result = 1;
                    paired = true;
                } else
                    result = 0;
            } else
                result = 2;

            LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            // Unregistered on every path, so a later Bluetooth connection does not call back into
            // a finished task.
            BluetoothManager.setPasskeyCallback(null);

            return result;
        }


        /**
         * Returns 0 when resources were closed and 1 when no manager was ever created.
         */
        private int closeBluetooth() {
            if (bluetoothManager != null) {
                bluetoothManager.closeResource();
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Runs on the shared thread pool, not the serial default executor, so the long blocking
         * waits do not hold up other AsyncTasks.
         */
        protected void startPairTask() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.write(LOG_TAG, "PairTask.doInBackground entered");
            // Created per run. pairFromAudio opens it when done, and doInBackground waits on it on
            // the failure path.
            notifyPairFailedCondition = new ConditionVariable();

            // If the reader's identity cannot be read, Bluetooth is skipped and paired stays
            // false, so the run fails.
            boolean isBluetoothOn = turnOnConnectedDeviceBluetooth();
            LogUtils.write(LOG_TAG, "isBluetoothOn::"+isBluetoothOn);
            if (isBluetoothOn) {
                // Discovery is started before connecting and cancelled after, whatever the connect
                // result.
                startBluetoothDiscovery();
                int connectResult = setupBluetoothConnection();
                LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::"+connectResult);
                // A result of 0 sets paired to true here, whatever pairFromAudio decided.
                if (0 == connectResult) {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Pairing Success");
                    paired = true;
                } else if (1 == connectResult) {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Already Paired");
                    paired = true;
                } else {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    paired = false;
                }
                // Closes resources on every connect outcome before the result is reported.
                cancelBluetoothDiscovery();
                closeBluetooth();
                if (bluetoothManager != null) {
                    bluetoothManager.closeDevice();
                }
            }
            // On success the task's own audio channel is closed before the listener is told.
            if (paired) {
                audioChannel.closeAudio();
                RP450cDeviceManager.this.notifyPairSuccess(deviceName, deviceAddress);
            } else {
                LogUtils.write(LOG_TAG,
                        "PairTask.doInBackground block on notifyPairFailedCondition");
                // Waits up to 30 seconds for pairFromAudio to finish, so the cancel command is not
                // sent while a passkey exchange is still in progress.
                RP450cDeviceManager.this.notifyPairFailedCondition.block(30000);

                // Passes the task's audio channel, so the reader gets the cancel command before
                // onPairFailed is posted.
                RP450cDeviceManager.this.notifyPairFailed(audioChannel);

                // When the headset is out but the manager still reports ready, closing the device
                // makes sure disconnect is signalled.
                if (!isHeadsetPluggedIn() && isReady()) {
                    LogUtils.write(LOG_TAG, "Call to startCloseDeviceTask to make ensure that" +
                            "onDisconnected is invoked when headset is not plugged in");
                    closeDevice(null);
                }
            }

            // Cleared at the end, so a late pairFromAudio from this run finds null and opens
            // nothing.
            RP450cDeviceManager.this.notifyPairFailedCondition = null;


            LogUtils.write(LOG_TAG, "PairTask.doInBackground exited");
            return null;

        }

        @Override
        public void onPasskey(int passkeyRandomPin) {
            // Stored before the sleep; setupBluetoothConnection reads a nonzero value as proof
            // that a passkey confirmation took place.
            passkey = passkeyRandomPin;
            LogUtils.write(LOG_TAG, "onPassKey:: " + passkeyRandomPin + ", now sleep for 3000ms");
            try {
                // The 3 second pause happens on the thread running the Bluetooth passkey callback,
                // before the audio exchange starts.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // call audio to get pair confirmation
            pairFromAudio(audioChannel);

        }

        /**
         * Gets the reader's pairing reply over audio and shows it to the app with the passkey. It
         * waits for confirmPairing, then sends the reader a command that depends on the match. It
         * always resets the shared flags and wakes doInBackground when it ends, on every failure
         * path too.
         */
        private void pairFromAudio(AudioChannel audioChannel) {
            LogUtils.write(LOG_TAG, "pairFromAudio::started");

            // called when we receive callback with passkey
            // we start listening to audio channel as soon as we get the pin
            int ret = -999;
            // -999 stands for no channel, so a null channel takes the same failure branch as a
            // failed open.
            if (audioChannel != null)
                ret = audioChannel.openAudioChannel();
            if (ret != 0) {
                LogUtils.write(LOG_TAG, "pairFromAudio::cannot open audio channel, ret: " + ret);
            } else {
                LogUtils.write(LOG_TAG, "pairFromAudio::audio open successful!");

                // Cleared before the command, so the received length counts only the reader's
                // reply.
                audioChannel.clearReceiveBuffer();

                byte[] tx = { 0x23, 0x32 };
                ret = audioChannel.exchangeData(tx, 10 * 1000);
                if (ret != 0) {
                    LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData failed, ret:" + ret);
                } else {
                    LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData successful!");
                    int length = audioChannel.getReceivedDataLength();
                    if (length == 0) {
                        LogUtils.write(LOG_TAG, "pairFromAudio::no data received");
                    } else {
                        byte[] rcvData = audioChannel.readReceivedData(length);
                        LogUtils.write(LOG_TAG, "pairFromAudio::rcvData: " + ByteUtils.byteArray2HexString(rcvData) + " = "
                                + ByteUtils.byteArray2ASCIIString(rcvData));
                        receivedData = new String(rcvData, 0, rcvData.length);
                        // The passkey is zero-padded to the length of the reader's reply so the
                        // two can be compared. For example, a 6-character reply and passkey 1234
                        // give "001234".
                        passkeyText = String.format("%0" + receivedData.length() + "d", passkey);
                        // Posted to the main thread; the app is expected to answer through
                        // confirmPairing.
                        notifyPairConfirmation(receivedData, passkeyText, deviceName, deviceAddress);
                        // A timeout forces a mismatch. If the condition was already nulled by a
                        // failure notification, the code falls through and uses the current
                        // passkeysMatch.
                        if (passkeyConfirmCondition != null
                                && !passkeyConfirmCondition.block(30000)) {
                            passkeysMatch = false;
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        } else if (passkeysMatch) {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys match");
                        } else {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys DON'T match");
                        }
                        // Closed so a condition that was already opened does not let a later wait
                        // through at once.
                        if (passkeyConfirmCondition != null)
                            passkeyConfirmCondition.close();

                        // Cleared so the next length check counts only the reply to the match
                        // command.
                        audioChannel.clearReceiveBuffer();
                        // Only a confirmed match sends the accept command; a mismatch sends
                        // nothing and leaves paired unchanged.
                        if (passkeysMatch) {
                            tx = new byte[]{0x23, 0x33, 0x01};
                            ret = audioChannel.exchangeData(tx, 5 * 1000);
                            if (ret != 0) {
                                LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData failed, ret: " + ret);
                                LogUtils.write(LOG_TAG, "pairFromAudio::cannot exchange data over audio channel");
                            } else {
                                LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData successful!");
                                length = audioChannel.getReceivedDataLength();
                                // Here an empty reply to the accept command still counts as
                                // success, unlike the earlier steps.
                                if (length == 0) {
                                    LogUtils.write(LOG_TAG, "pairFromAudio::no data receive::pairingSuccessful");
                                    paired = true;

                                } else {
                                    rcvData = audioChannel.readReceivedData(length);
                                    LogUtils.write(LOG_TAG, "pairFromAudio::rcvData=" + ByteUtils.byteArray2HexString(rcvData)
                                            + " = " + ByteUtils.byteArray2ASCIIString(rcvData));
                                    LogUtils.write(LOG_TAG, "pairFromAudio::audio help bt pair finish");
                                    if (passkeysMatch) {
                                        LogUtils.write(LOG_TAG, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        paired = true;
                                    }
                                }
                            }
                        } else {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }
            // Resets the shared state so confirmPairing calls after this point are ignored and the
            // next run starts clean.
            passkeyConfirmCondition = null;
            passkeysMatch = false;
            LogUtils.write(LOG_TAG, "pairFromAudio:: call notifyPairFailedCondition.open()");
            // Wakes doInBackground if it is waiting on the failure path. The field is null once a
            // run has ended.
            if (notifyPairFailedCondition != null) {
                notifyPairFailedCondition.open();
            }
            LogUtils.write(LOG_TAG, "pairFromAudio:: ended");

        }

    }

    /**
     * 音频通信
     */
    private class AudioChannel {
        /**
         * Built with the outer context; every operation on this channel goes through it.
         */
        private AudioJackManager audioJackManager = null;
        /**
         * Opened by the receive, timeout and error callbacks and closed after each exchange, so
         * one exchange at a time waits on it.
         */
        private ConditionVariable receiveCondition = null;
        /**
         * 0 means no error; the timeout callback sets 2 and the error callback sets 1.
         * exchangeData returns this in place of its own result.
         */
        private int lastStatus = 0;
        private Lock bufferLock = null;
        /**
         * Raw list of Byte filled by onReceive on the callback thread and drained by the pairing
         * thread; every access goes through bufferLock.
         */
        private final List receiveBuffer = new ArrayList();

        public AudioChannel() {
            audioJackManager = new AudioJackManager(context);
            receiveCondition = new ConditionVariable();
            lastStatus = 0;
            bufferLock = new ReentrantLock();
            receiveBuffer.clear();
        }

        /**
         * Returns the manager's result, or -1 if no callback came within timeoutMs, or the status
         * set by a timeout or error callback. The first onReceive chunk ends the wait, so the
         * reply length is read right after the first chunk.
         */
        public int exchangeData(byte[] tx, int timeoutMs) {


            // Boxed into a List<Byte>, the form that AudioJackManager.exchangeData accepts.
            List<Byte> txList = new ArrayList<>();
            lastStatus = 0;
            for (byte aTx : tx) {
                txList.add((Byte) aTx);
            }

            int r = audioJackManager.exchangeData(txList, (long) timeoutMs,
                    callback);

            // Waits up to the same timeout given to the manager. A false return means no callback
            // opened the condition in time.
            if (!receiveCondition.block(timeoutMs)) // timeout
            {
                r = -1;
            }

            // Re-arms the condition so the next exchange waits for its own callback.
            receiveCondition.close();

            // A callback error or timeout takes priority over both the manager's return code and
            // the -1 for a local timeout.
            if (lastStatus != 0) {
                r = lastStatus;
            }

            return r;
        }

        /**
         * Shared by openDevice and exchangeData. Every branch except onSendOK and onProgress opens
         * receiveCondition, so no exchange waits past a terminal event.
         */
        final CommunicationCallBack callback = new CommunicationCallBack() {
            public void onSendOK() {
                LogUtils.write("audioCommunicationCallback", "onSendOK");
            }

            public void onTimeout() {
                LogUtils.write("audioCommunicationCallback", "onTimeout");
                lastStatus = 2;
                receiveCondition.open();
            }

            public void onError(int arg0, String arg1) {
                LogUtils.write("audioCommunicationCallback", "onError--code=" + arg0 + ", description:" + arg1);
                ErrorCode errorCode = ErrorCode.getEnum(arg0);
                // These errors mean audio was lost or taken. The device is closed with the error
                // text only if the active link is not Bluetooth, so a Bluetooth session continues.
                if (ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode ||
                        ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode ||
                        ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode ||
                        ErrorCode.DEVICE_NOT_DETECTED == errorCode) {
                    // Checked against the active link so a failure in audio-side pairing does not
                    // close a reader connected over Bluetooth.
                    if (getActiveCommunicationType() != CommunicationType.Bluetooth) {
                        closeDevice(arg1);
                    }
                }

                // Any error, closing or not, makes the current exchange return 1.
                lastStatus = 1;
                receiveCondition.open();
            }

            public void onReceive(byte[] data) {
                LogUtils.write("audioCommunicationCallback", "audioUtil::onReceive--rcv data len=" + data.length);
                LogUtils.write("audioCommunicationCallback", "audioUtil::onReceive--rcv data="
                        + ByteUtils.byteArray2HexString(data));
                // The lock is held only while the bytes are appended, so readers never see a
                // half-copied chunk.
                bufferLock.lock();

                for (byte aData : data) {
                    receiveBuffer.add((Byte) aData);
                }
                bufferLock.unlock();

                // Signalled after the bytes are in the buffer, so the woken exchange can read them
                // at once.
                receiveCondition.open();
            }

            public void onProgress(byte[] data) {
                LogUtils.write("audioCommunicationCallback", "onProgress--data len=" + data.length);
                LogUtils.write("audioCommunicationCallback", "onProgress--data="
                        + ByteUtils.byteArray2HexString(data));
            }
        };

        /**
         * Used before each command so leftover bytes are not counted with the next reply.
         */
        public void clearReceiveBuffer() {
            bufferLock.lock();
            receiveBuffer.clear();
            bufferLock.unlock();
        }


        /**
         * Close audio communication resources
         */
        public void closeAudio() {
            if (audioJackManager != null) {
                audioJackManager.closeResource();
                LogUtils.write(LOG_TAG, "AudioJackManagerUtil::audio close successful!");
            }
        }

        /**
         * Returns -999 without a manager and 0 if already connected. Otherwise it returns
         * openDevice's result. It always resets lastStatus and clears the buffer first.
         */
        public int openAudioChannel() {

            if (audioJackManager == null) {
                return -999;
            }

            lastStatus = 0;

            // empty the reception buffer
            bufferLock.lock();
            receiveBuffer.clear();
            bufferLock.unlock();

            // A channel that is already connected is reused without reopening, so only the buffer
            // and status are reset.
            if (audioJackManager.isConnected()) {
                return 0;
            } else {
                int ret = audioJackManager.openDevice("", callback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (ret == 0) {
                    LogUtils.write(LOG_TAG, "AudioJackManagerUtil::audio open successful!");
                } else {
                    LogUtils.write(LOG_TAG, "AudioJackManagerUtil::audio open failed,ret=" + ret);
                }
                return ret;
            }
        }

        /**
         * Reads the size under the lock, because onReceive can add bytes at the same time.
         */
        public int getReceivedDataLength() {
            bufferLock.lock();
            int size = receiveBuffer.size();
            bufferLock.unlock();
            return size;
        }

        /**
         * Passes straight through to the manager; notifyPairFailed only logs the result.
         */
        public int cancelExchange() {
            return audioJackManager.cancelExchange();
        }


        /**
         * Removes and returns up to maxLength bytes from the front. For example, with 5 buffered
         * and maxLength 3 it returns 3 and leaves 2. With 2 buffered and maxLength 5 it returns
         * both and empties the buffer.
         */
        public byte[] readReceivedData( int maxLength)
        {
            bufferLock.lock();
            int size = receiveBuffer.size();

            byte[] data;

            // If more is asked for than is buffered, everything buffered is returned, so the array
            // can be shorter than maxLength or empty.
            if ( maxLength > size)
            {
                data = new byte[ receiveBuffer.size()];

                for( int i=0; i < receiveBuffer.size(); i++)
                {
                    data[i] = (Byte)receiveBuffer.get(i);
                }

                receiveBuffer.clear();
            }
            else
            {
                // Removing index 0 each time keeps the bytes in arrival order, and the rest stay
                // buffered for the next read.
                data = new byte[ maxLength];

                for( int i=0; i < maxLength; i++)
                {
                    data[i] = (Byte)receiveBuffer.remove(0);
                }
            }


            bufferLock.unlock();

            return data;
        }
    }
}
