/*
 * Passes commands, RKI triggers, firmware updates and calibration from the unified API to the
 * reader's communication adapter. Along the way it tracks the device status, a one-use RKI
 * permission and the time of the last successful interaction. open stores the connection info and
 * behavior and connects through the behavior; execute reuses them to reopen an audio jack reader
 * that has sat idle before sending. Command results pass through ForwardingCommandCallback, which
 * restores the caller's Command, stamps the interaction time on success and sets or clears the RKI
 * flag for EnableRkiMode. When the manager is not initialized or is rebooting, execute, triggerRki
 * and updateFirmware report the error through the callback instead of reaching the adapter.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter;

import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class MobyCommunicationManager extends BaseCommunicationManager {

    private static final String LOG_TAG = MobyCommunicationManager.class.getSimpleName();

    /**
     * Set by open and cleared by release; reconnects, triggerRki and updateFirmware all pass this
     * same object to the adapter.
     */
    private DeviceConnectionInfo connectionInfo;
    /**
     * Set by open and used again by execute to reconnect an idle audio jack reader.
     */
    private ConnectionBehavior connectionBehavior;
    /**
     * Starts as OPEN_DEVICE_FAILED, takes the outcome of open, and returns to OPEN_DEVICE_FAILED
     * on a completed close or on release.
     */
    private DeviceStatus deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;

    /**
     * Set only when an EnableRkiMode command succeeds, and cleared when it times out or when
     * triggerRki finishes with success, error or timeout, so each enable allows one RKI trigger.
     */
    private boolean rkiModeEnabled;
    /**
     * System.nanoTime() of the last successful open or forwarded command; -1 until the first one.
     */
    private long lastInteractionNanos = -1;

    public MobyCommunicationManager() {
        LogUtils.write(LOG_TAG, "Moby API version::" + getApiVersion());
    }

    @Override
    public boolean cancelExecute() {
        // Returns false without touching the adapter when not initialized; otherwise returns the
        // adapter's own answer.
        if (isInitialized()) {
            return getCommunicationAdapter().cancelExecute();
        }
        return false;
    }

    @Override
    public void cancelFirmwareUpdate() {
        if (isInitialized()) getCommunicationAdapter().cancelFirmwareUpdate();
    }

    @Override
    public void cancelOpen() {
        if (isInitialized()) getCommunicationAdapter().cancelOpen();
    }

    @Override
    public void close(String reason, final ConnectionCallback callback) {

        // When not initialized the caller's callback is never invoked.
        if (!isInitialized()) {
            LogUtils.write(LOG_TAG, "Already closed");
            return;
        }

        getCommunicationAdapter().close(reason, new ConnectionCallback() {
            @Override
            public void onClose(String reason) {
                LogUtils.write(LOG_TAG, "close()::onClose");
                // Status resets only once the adapter reports the close; its open events are only
                // logged here.
                deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
                if (callback != null) {
                    callback.onClose(reason);
                }
            }

            @Override
            public void onOpenError(DeviceStatus error) {
                LogUtils.write(LOG_TAG, "close()::onOpenError");
            }

            @Override
            public void onOpenSuccess() {
                LogUtils.write(LOG_TAG, "close()::onOpenSuccess");
            }
        });
    }

    @Override
    public void execute(final Command command, final String commandString, final int timeout,
            final CommandCallback callback) {

        // Checks run in this order and only the first failure is reported, so a null commandString
        // on an uninitialized reader yields InvalidParameters. The callback must be non-null.
        if (commandString == null) {
            callback.onError(command, ErrorCode.InvalidParameters, "", null);
            return;
        }

        if (!isInitialized()) {
            callback.onError(command, ErrorCode.ReaderNotInitialized, "", null);
            return;
        }

        // ResetDevice is the one command allowed through while rebooting.
        if (isRebooting() && command != Command.ResetDevice) {
            callback.onError(command, ErrorCode.WaitForReboot, "", null);
            return;
        }

        LogUtils.write(LOG_TAG,
                "Sending command::" + command + "::commandString::" + commandString + "::timeout::" + timeout);

        // An idle audio jack reader is reopened first, and the command is sent only from the
        // open's success callback.
        if (shouldSetupConnection()) {
            LogUtils.write(LOG_TAG, "Reader inactive attempting to open connection");
            connectionBehavior.connect(getCommunicationAdapter(), connectionInfo, new ConnectionCallback() {
                @Override
                public void onClose(String reason) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenClose");
                }

                @Override
                public void onOpenError(DeviceStatus error) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenError");
                    // The command is not sent; the failed open is reported against the caller's
                    // command as CardReaderNotConnected.
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                }

                @Override
                public void onOpenSuccess() {
                    LogUtils.write(LOG_TAG, "execute()::onOpenSuccess");
                    // The command goes out only if an adapter is still present when the open
                    // completes.
                    if (getCommunicationAdapter() != null) {
                        getCommunicationAdapter().execute(command, commandString, timeout,
                                new ForwardingCommandCallback(command, callback));
                    }
                }
            });
        } else {
            // Wrapping restores the caller's Command in every result and keeps the timestamp and
            // RKI flag current.
            getCommunicationAdapter().execute(command, commandString, timeout,
                    new ForwardingCommandCallback(command, callback));
        }
    }

    @Override
    public String getApiVersion() {
        // Reports the library version of CommunicationManagerBase, also logged by the constructor.
        return CommunicationManagerBase.getLibVersion();
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, final ConnectionCallback callback) {

        // When already connected, returns without a callback and keeps the previously stored info
        // and behavior.
        if (isConnected()) return;

        // Stored before the initialization check, so a later execute reconnects with these values.
        this.connectionInfo = connectionInfo;
        this.connectionBehavior = connectionBehavior;

        if (!isInitialized()) {
            LogUtils.write(LOG_TAG, "MobyCommunicationAdapter is null");
            callback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            return;
        }

        // Only a non-null behavior starts a connection; the adapter's open result reaches the
        // caller through the wrapper below.
        if (connectionBehavior != null) {
            connectionBehavior.connect(getCommunicationAdapter(), connectionInfo, new ConnectionCallback() {
                @Override
                public void onClose(String reason) {
                    callback.onClose(reason);
                }

                @Override
                public void onOpenError(DeviceStatus error) {
                    deviceStatus = error;
                    callback.onOpenError(error);
                }

                @Override
                public void onOpenSuccess() {
                    deviceStatus = DeviceStatus.OPEN_DEVICE_SUCCESS;
                    // Stamping here starts the idle window, so an execute within 170 seconds of
                    // opening sends directly.
                    setLastSuccessfulInteractionTimestamp();
                    callback.onOpenSuccess();
                }
            });
        }
    }

    @Override
    public void release() {
        // Clears initialization, connection info and status; the stored behavior, RKI flag and
        // timestamp are left as they are.
        setInitialized(false);
        connectionInfo = null;
        deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
    }

    protected void setLastSuccessfulInteractionTimestamp() {
        this.lastInteractionNanos = System.nanoTime();
    }

    // Audio jack readers go idle after about 170 seconds without a successful interaction
    protected boolean shouldSetupConnection() {
        // Only a MobyCommunicationAdapter on AudioJack is ever reconnected. Example: last success
        // at time T and a command at T plus 171 seconds gives 171000000000 > 170000000000, so it
        // reconnects; at exactly 170 seconds the values are equal and it does not.
        if (!(getCommunicationAdapter() instanceof  MobyCommunicationAdapter)) return false;
        if (getActiveCommunicationType() != CommunicationType.AudioJack) return false;
        long currentTime = System.nanoTime();
        return (currentTime - lastInteractionNanos) > 170000000000L;
    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
        getCommunicationAdapter().startCalibration(calibrationListener);
    }

    @Override
    public void stopCalibration() {
        // Unlike startCalibration, this does nothing when not initialized.
        if (isInitialized()) getCommunicationAdapter().stopCalibration();
    }

    @Override
    public void triggerRki(String keyTrigger, final CommandCallback callback) {

        // Checks initialization, then the RKI flag set by a successful EnableRkiMode, then reboot;
        // the first failure is reported as TriggerRki.
        if (!isInitialized()) {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }

        if (!rkiModeEnabled) {
            callback.onError(Command.TriggerRki, ErrorCode.RkiModeNotEnabled, "", null);
            return;
        }

        if (isRebooting()) {
            callback.onError(Command.TriggerRki, ErrorCode.WaitForReboot, "", null);
            return;
        }

        // Every forwarded result is labelled TriggerRki whatever command the adapter passes. Sent,
        // progress and suspended events are only logged, never forwarded.
        getCommunicationAdapter().triggerRki(keyTrigger, connectionInfo, new CommandCallback() {
            @Override
            public void onCommandSent(Command command, String s) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandSent");
            }

            @Override
            public void onCommandTimeout(Command command, String s) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandTimeout");
                rkiModeEnabled = false;
                callback.onCommandTimeout(Command.TriggerRki, s);
            }

            @Override
            public void onError(Command command, ErrorCode errorCode, String errorDescription, byte[]
                    responseData) {
                LogUtils.write(LOG_TAG, "triggerRki()::onError");
                rkiModeEnabled = false;
                callback.onError(Command.TriggerRki, errorCode, errorDescription, responseData);
            }

            @Override
            public void onProgress(Command command, ProgressMessage progressMessage,
                    String progressMessageText) {
                LogUtils.write(LOG_TAG, "triggerRki()::onProgress");
            }

            @Override
            public void onSuccess(Command command, byte[] responseData) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuccess");
                rkiModeEnabled = false;
                callback.onSuccess(Command.TriggerRki, responseData);
            }

            @Override
            public void onSuspended(Command command) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuspended");
            }
        });
    }

    @Override
    public void updateFirmware(final String imagePath, final Integer attempts,
            final CommandCallback commandCallback, final ConnectionCallback callback){

        // Checks initialization, then reboot. Past them the adapter must be a
        // MobyCommunicationAdapter, since attempts becomes its retry count before the update
        // starts with the stored connectionInfo.
        if (!isInitialized()) {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }

        if (isRebooting()) {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.WaitForReboot, "", null);
            return;
        }

        ((MobyCommunicationAdapter) getCommunicationAdapter()).setRetryCount(attempts);
        getCommunicationAdapter().updateFirmware(imagePath, connectionInfo, commandCallback, callback);
    }

    /**
     * Ignores the Command the adapter passes to each event and reports the one it was built with.
     */
    private class ForwardingCommandCallback implements CommandCallback {

        private Command command;
        private CommandCallback callback;

        public ForwardingCommandCallback(Command command, CommandCallback callback) {
            this.command = command;
            this.callback = callback;
        }

        @Override
        public void onCommandSent(Command command1, String cmdTxt) {
            callback.onCommandSent(command, cmdTxt);
        }

        @Override
        public void onCommandTimeout(Command command1, String cmdTxt) {
            // Only a timeout clears the flag here; an EnableRkiMode error leaves it as it was.
            if (command.equals(Command.EnableRkiMode)) rkiModeEnabled = false;
            callback.onCommandTimeout(command, cmdTxt);
        }

        @Override
        public void onError(Command command1, ErrorCode errorCode, String message, byte[] responseData) {
            callback.onError(command, errorCode, message, responseData);
        }

        @Override
        public void onProgress(Command command1, ProgressMessage progressMessage, String description) {
            callback.onProgress(command, progressMessage, description);
        }

        @Override
        public void onSuccess(Command command1, byte[] responseData) {
            // Each success, whatever the command, restarts the audio jack idle window used by
            // shouldSetupConnection.
            setLastSuccessfulInteractionTimestamp();
            if (command.equals(Command.EnableRkiMode)) rkiModeEnabled = true;
            callback.onSuccess(command, responseData);
        }

        @Override
        public void onSuspended(Command command1) {
            callback.onSuspended(command);
        }
    }
}
