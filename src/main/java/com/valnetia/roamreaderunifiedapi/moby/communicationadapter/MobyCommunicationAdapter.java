/*
 * Connects the app's reader interface to a card-reader communication library. It opens and closes
 * a reader over audio jack, Bluetooth, USB TLV or USB HID, sends hex-string commands and turns
 * byte replies into CommandCallback events. It also calibrates the audio jack and runs firmware
 * updates with retries. The single shared state is communicationManager: open() sets it, execute,
 * cancel, update and close paths read it, and close() clears it. A firmware update over USB TLV
 * first reopens the reader as USB HID, and each USB retry cycles HID to TLV to re-enable update
 * mode, then back to HID to download.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter;

import android.content.Context;

import com.alnolix.download.download;
import com.alnolix.emv.comm.api.AudioJackManager;
import com.alnolix.emv.comm.api.BluetoothManager;
import com.alnolix.emv.comm.api.CalibrateParamCallback;
import com.alnolix.emv.comm.api.CommParameter;
import com.alnolix.emv.comm.api.CommunicationCallBack;
import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.alnolix.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.alnolix.emv.comm.api.DownloadCallback;
import com.alnolix.util.LoggerInterface;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.MobyHelper;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

import static com.alnolix.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
import static com.alnolix.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
import static com.valnetia.roamreaderunifiedapi.constants.CalibrationResult.Failed;
import static com.valnetia.roamreaderunifiedapi.constants.CalibrationResult.Interrupted;
import static com.valnetia.roamreaderunifiedapi.constants.CalibrationResult.Succeeded;
import static com.valnetia.roamreaderunifiedapi.constants.Command.EchoCommand;
import static com.valnetia.roamreaderunifiedapi.constants.Command.InternalUseOnly_CancelLedSequence;
import static com.valnetia.roamreaderunifiedapi.constants.Command.InternalUseOnly_ConfirmLedSequence;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.AUDIO_STREAM_INTERRUPTED;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DEVICE_NOT_DETECTED;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
import static com.valnetia.roamreaderunifiedapi.constants.ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED;

public class MobyCommunicationAdapter implements CommunicationAdapterInterface {
    /**
     * Log tag for the adapter and for the command and connection callbacks; the two retry
     * callbacks log under their own class names.
     */
    private static final String TAG = "MobyCommunicationAdapter";

    /**
     * Passed to every getInstance call and to USB log capture, so setContext must run before open
     * or calibration.
     */
    private Context context;
    /**
     * Drives downloads only when the channel is USB_HID, and receives firmware-update cancels for
     * USB_HID or when there is no manager.
     */
    private download firmwareDownloader = new download();
    /**
     * Null until open() runs and again after close(); getCurrentChannel and every command, cancel
     * and update method depend on it.
     */
    private CommunicationManagerBase communicationManager;
    /**
     * Static, so one value is shared by all adapter instances. It is written only for an Error
     * response that is not one of the three codes treated as success, including TimeoutExpired.
     */
    public static ErrorCode lastErrorCode;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Becomes maxRetries of a download callback when updateFirmware starts. The int default of 0
     * means no retries, because the callback's counter starts at 0 and 0 != 0 is false.
     */
    private int retryCount;
    /**
     * A new value only affects updates started after this call, since each update copies the
     * number into its callback.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void startCalibration(final CalibrationListener listener) {
        // Always reaches the audio jack instance, whatever channel is currently open; progress and
        // the final result arrive through CalibrationCallbackAdapter.
        this.communicationManager.getInstance(AUDIOJACK, context).calibrateCommParameter("", new CalibrationCallbackAdapter(listener));
    }

    @Override
    public void stopCalibration() {
        // Stops calibration on the same audio jack instance that startCalibration used.
        this.communicationManager.getInstance(AUDIOJACK, context).stopCalibrate();
    }

    @Override
    public void open(final DeviceConnectionInfo connectionInfo, final ConnectionCallback connectionCallback) {
        // The whole open runs inside Runner, so communicationManager is replaced when the runnable
        // runs, not when open() returns.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {

                // Maps the app's channel value to the library's DeviceCommunicationChannel; that
                // channel then chooses which manager getInstance returns.
                DeviceCommunicationChannel communicationChannel = MobyHelper.getDeviceCommunicationChannel(connectionInfo.getCommunicationChannel());
                communicationManager = new BluetoothManager(context).getInstance(communicationChannel, context);
                Device device = connectionInfo.getDevice();
                CalibrationParameters calibrationParameters = connectionInfo.getCalibrationParameters();
                int deviceStatus;
                // With no Device in the connection info, a null name is passed to openDevice.
                String deviceName = (device != null) ? device.getIdentifier() : null;

                // The opening timeout applies only to Bluetooth, where the returned manager is
                // cast to BluetoothManager.
                if (communicationChannel == BLUETOOTH) {
                    ((BluetoothManager) communicationManager).setOpeningBreakTimeout(connectionInfo.getBluetoothConnectionTimeout());
                }

                // Stored calibration parameters, when present, go to the overload that takes them;
                // both calls open in duplex mode and route later connection events to
                // ConnectionEventCallback.
                if (calibrationParameters == null) {
                    deviceStatus = communicationManager.openDevice(deviceName, new ConnectionEventCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                } else {
                    deviceStatus = communicationManager.openDevice(deviceName, calibrationParameters.getParams(), new ConnectionEventCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                }
                // openDevice returns an int status, which is turned into a DeviceStatus so it can
                // be logged and switched on.
                DeviceStatus readerState = DeviceStatus.getReaderState(deviceStatus);

                LogUtils.write(TAG, "openDevice::deviceStatus::" + readerState.toString());
                switch (readerState) {
                    case OPEN_DEVICE_SUCCESS:
                        // USB device log capture starts only outside production mode, sending the
                        // library's d, e and i messages to LogUtils write, writeError and
                        // writeInfo.
                        if (!LogUtils.isProductionMode()) {
                            CommunicationManagerBase.startUSBDeviceLogCapture(context, new LoggerInterface() {
                                @Override
                                public void d(String tag, String msg) {
                                    LogUtils.write(tag, msg);
                                }

                                @Override
                                public void e(String tag, String msg) {
                                    LogUtils.writeError(tag, msg);
                                }

                                @Override
                                public void i(String tag, String msg) {
                                    LogUtils.writeInfo(tag, msg);
                                }
                            });
                        }

                        // The caller's callback may be null, so both outcomes are guarded.
                        if (connectionCallback != null) {
                            connectionCallback.onOpenSuccess();
                        }
                        break;
                    // Every state other than OPEN_DEVICE_SUCCESS is passed to onOpenError
                    // unchanged.
                    default:
                        if (connectionCallback != null) {
                            connectionCallback.onOpenError(readerState);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void execute(final Command cmd, final String data, final int timeout, final CommandCallback commandCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The connection is checked when the runnable runs rather than when execute is
                // called. commandCallback must be non-null, since it is called here without a
                // guard.
                if (communicationManager == null || !communicationManager.isConnected()) {
                    commandCallback.onError(cmd, ErrorCode.CardReaderNotConnected, "", null);
                    return;
                }
                // Spaces are stripped before hex parsing, so "02 00 01" becomes "020001" and then
                // a three-byte list. data must be non-null.
                List<Byte> sendBuff = ByteUtils.hexString2ByteArrayList(data.replaceAll(" ", ""));
                // A null or empty parse result stops the command with InvalidParameters before
                // anything is sent.
                if (sendBuff == null || sendBuff.size() <= 0) {
                    commandCallback.onError(cmd, ErrorCode.InvalidParameters, "", null);
                    return;
                }

                LogUtils.write(TAG, "Sent command");
                int result;
                // The reply, progress, send confirmation, error and timeout for this command are
                // delivered to a CommandEventCallback bound to cmd and its original data.
                result = communicationManager.exchangeData(sendBuff, timeout, new CommandEventCallback(cmd, data, commandCallback));

                // Only 0 sends nothing here. -2 reports CardReaderNotConnected, and every other
                // nonzero result gets DeviceBusy progress followed by CardReaderBusy; for example
                // -3 gives onProgress(DeviceBusy) and then onError(CardReaderBusy).
                if (result == -4 || result == -3) {
                    commandCallback.onProgress(cmd, ProgressMessage.DeviceBusy, null);
                    commandCallback.onError(cmd, ErrorCode.CardReaderBusy, "", null);
                } else if (result == -2) {
                    commandCallback.onError(cmd, ErrorCode.CardReaderNotConnected, "", null);
                } else if (result == -1) {
                    commandCallback.onProgress(cmd, ProgressMessage.DeviceBusy, null);
                    commandCallback.onError(cmd, ErrorCode.CardReaderBusy, "", null);
                } else if (result != 0) {
                    commandCallback.onProgress(cmd, ProgressMessage.DeviceBusy, null);
                    commandCallback.onError(cmd, ErrorCode.CardReaderBusy, "", null);
                }
            }
        });
    }

    @Override
    public void triggerRki(final String rkiString, final DeviceConnectionInfo connectionInfo, final CommandCallback callback) {
        // Runs on the caller's thread. With no manager it reports ReaderNotInitialized at once and
        // opens nothing.
        if (communicationManager != null) {
            LogUtils.write(TAG, "Triggering RKI via " + getActiveCommunicationType());

            // Over USB_TLV the connection is closed and reopened as USB_HID before the result is
            // reported, so the reader is left on HID afterwards.
            if (getCurrentChannel() == DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                LogUtils.write(TAG, "Opening USB_HID connection");
                USBHIDConnectionBehavior usbhidConnectionBehavior = new USBHIDConnectionBehavior();
                usbhidConnectionBehavior.connect(this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Starting RKI");
                        // The channel is read again after the reopen, so it reflects the new HID
                        // connection.
                        reportNotSupported(rkiString, getCurrentChannel(), connectionInfo, callback);
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "triggerRki()::onOpenError");
                        // A failed HID reopen is reported as CardReaderNotConnected rather than as
                        // not supported.
                        callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String errorMessage) {
                        // Closing during this flow is only logged; the RKI callback gets no event
                        // for it.
                        LogUtils.write(TAG, "triggerRki()::onClose");
                    }
                });
            } else {
                reportNotSupported(rkiString, getCurrentChannel(), connectionInfo, callback);
            }
        } else {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    @Override
    public void updateFirmware(final String firmwarePath, final DeviceConnectionInfo connectionInfo, final CommandCallback commandCallback, final ConnectionCallback connectionCallback) {
        // With no manager it reports ReaderNotInitialized. Otherwise it picks one of three
        // download paths by the current channel.
        if (communicationManager != null) {
            LogUtils.write(TAG, "Updating firmware via " + getActiveCommunicationType());
            // USB_TLV is closed and reopened as USB_HID, and the download starts only after the
            // HID open succeeds.
            if (getCurrentChannel() == DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                LogUtils.write(TAG, "Opening USB_HID connection");
                USBHIDConnectionBehavior usbhidConnectionBehavior = new USBHIDConnectionBehavior();
                usbhidConnectionBehavior.connect(this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
                        // The USB retry callback needs connectionInfo so it can reopen TLV and HID
                        // connections between attempts.
                        runDownload(getCurrentChannel(), firmwarePath, new UsbRetryDownloadCallback(firmwarePath, connectionInfo,  retryCount, commandCallback, connectionCallback));
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "updateFirmware()::onOpenError");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String errorMessage) {
                        LogUtils.write(TAG, "updateFirmware()::onClose");
                    }
                });
            } else if (getCurrentChannel() == DeviceCommunicationChannel.USB_HID) {
                // An existing HID connection downloads straight away with the USB retry callback.
                runDownload(getCurrentChannel(), firmwarePath, new UsbRetryDownloadCallback(firmwarePath, connectionInfo, retryCount, commandCallback, connectionCallback));
            } else {
                // Audio jack and Bluetooth download through the manager itself; their retries only
                // re-send the enable command and do not switch connections.
                runDownload(getCurrentChannel(), firmwarePath, new RetryDownloadCallback(firmwarePath, retryCount, commandCallback, connectionCallback));
            }
        } else {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    /**
     * The channel is captured as a parameter, so the download path is chosen by the channel seen
     * when the update started, not when the runnable runs.
     */
    private void runDownload(final DeviceCommunicationChannel channel, final String path, final BaseDownloadCallback callback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (channel == DeviceCommunicationChannel.USB_HID) {
                    // The HID path hands the manager to firmwareDownloader, along with a true
                    // flag, instead of calling the manager's own downLoad.
                    firmwareDownloader.downLoad(communicationManager, path, callback, true);
                } else {
                    communicationManager.downLoad(path, callback);
                }
            }
        });
    }

    /**
     * Of its parameters, only commandCallback is used: it receives TriggerRki with
     * NOT_SUPPORTED_BY_READER.
     */
    private void reportNotSupported(String rkiString, DeviceCommunicationChannel activeCommunicationChannel, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback) {
        commandCallback.onError(Command.TriggerRki, ErrorCode.NOT_SUPPORTED_BY_READER, null, null);
    }

    @Override
    public void cancelOpen() {
        // Breaks an open in progress; with no manager there is nothing to interrupt and nothing is
        // reported.
        if (communicationManager != null) {
            communicationManager.breakOpenProcess();
        }
    }

    @Override
    public boolean cancelExecute() {
        // true only means a cancel was sent to an existing manager. CommandEventCallback drops the
        // CANCEL_EXCHANGE_SUCCESS error this can produce, so the command callback hears nothing.
        if (communicationManager != null) {
            communicationManager.cancelExchange();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        // The cancel goes to whichever path runDownload used. Every channel other than USB_HID is
        // routed to the manager here, and USB_HID, including when there is no manager, goes to
        // firmwareDownloader.
        if (communicationManager != null && getCurrentChannel() != DeviceCommunicationChannel.USB_HID) {
            // The manager cancels downloads that it started through its own downLoad.
            communicationManager.cancelDownload();
        } else {
            firmwareDownloader.cancelDownload();
        }
    }

    @Override
    public void close(final String errorMessage, final ConnectionCallback callback) {
        // Runs through Runner, so onClose is called from the runnable, after the device is closed.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (communicationManager != null) {
                    // The device is closed before the field is cleared. For a non-audio channel
                    // the field is nulled at once, so the later check sees AUDIOJACK from
                    // getCurrentChannel's fallback but finds a null manager and skips the audio
                    // release.
                    communicationManager.closeDevice();
                    // For the audio jack the manager is kept past this point so the next block can
                    // still cast it and release its audio resource.
                    if (getCurrentChannel() != AUDIOJACK) {
                        communicationManager = null;
                    }
                }

                // Only the audio jack channel holds its own resource
                if (getCurrentChannel() == AUDIOJACK) {
                    if(communicationManager != null){
                        // A failure while releasing the audio resource is logged and does not stop
                        // the field from being cleared or onClose from being called.
                        try {
                            ((AudioJackManager) communicationManager).closeAudioResource();
                        }catch (Exception e){
                            LogUtils.write(TAG , e);
                        }
                        communicationManager = null;
                    }
                }
                // The callback is optional, and errorMessage is passed as given, for example the
                // library message when ConnectionEventCallback triggers the close.
                if (callback != null) {
                    callback.onClose(errorMessage);
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // A manager that exists but reports itself disconnected counts as not connected.
        return communicationManager != null && communicationManager.isConnected();
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // Returns UNKNOWN unless a manager exists and reports itself connected; otherwise the
        // manager's channel is mapped back to the app's CommunicationType.
        if (communicationManager != null && communicationManager.isConnected()) {
            return MobyHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
        } else {
            return CommunicationType.UNKNOWN;
        }
    }

    /**
     * Without a manager this returns AUDIOJACK, which close() and cancelFirmwareUpdate rely on
     * when the field is null.
     */
    private DeviceCommunicationChannel getCurrentChannel() {
        if (communicationManager != null) {
            return communicationManager.getDeviceCommunicationChannel();
        } else {
            return AUDIOJACK;
        }
    }

    /**
     * Bridges the library's calibration callbacks to the app's CalibrationListener, which must be
     * non-null.
     */
    private class CalibrationCallbackAdapter implements CalibrateParamCallback {
        private final CalibrationListener listener;

        CalibrationCallbackAdapter(CalibrationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgress(double v) {
            listener.onProgress(v);
        }

        /**
         * 0 gives Succeeded and -2 gives Interrupted; -1 and any other code, for example 5, give
         * Failed.
         */
        private CalibrationResult toCalibrationResult(int result) {
            switch (result) {
                case 0:
                    return Succeeded;
                case -1:
                    return Failed;
                case -2:
                    return Interrupted;
                default:
                    return Failed;        }
        }

        @Override
        public void onComplete(int resultCode, CommParameter commParameter) {
            CalibrationResult result = toCalibrationResult(resultCode);
            // The returned parameters are wrapped whatever the result is, so a failed or
            // interrupted calibration still delivers a CalibrationParameters object.
            CalibrationParameters params = new CalibrationParameters(commParameter);
            listener.onComplete(result, params);
        }

        @Override
        public void onInformation(String s) {
            listener.onInformation(s);
        }
    }
    /**
     * Bound to one command; it turns the library's byte-level events into CommandCallback calls
     * for that command.
     */
    private class CommandEventCallback implements CommunicationCallBack {
        private final Command command;
        /**
         * The original hex string from execute, spaces included, returned to the caller in
         * onCommandSent.
         */
        private final String data;
        private final CommandCallback commandCallback;

        public CommandEventCallback(Command command, String data, CommandCallback commandCallback) {
            this.command = command;
            this.data = data;
            this.commandCallback = commandCallback;
        }

        @Override
        public void onProgress(byte[] msgBytes) {
            // The raw hex of the progress bytes goes to the caller along with its mapped
            // ProgressMessage.
            final String msg = ByteUtils.byteArray2HexString(msgBytes);
            ProgressMessage progressMessage = MobyHelper.getProgressMessage(msg);
            LogUtils.write(TAG, "MobyCommandCallback::onProgress::" + msg + "::" + progressMessage);
            commandCallback.onProgress(command, progressMessage, msg);
        }

        @Override
        public void onReceive(byte[] msgBytes) {
            LogUtils.write(TAG, "MobyCommandCallback::onReceive::command::" + command + "::data::" + ByteUtils.byteArray2HexString(msgBytes));
            // The four LED sequence commands skip response parsing and return the raw reply bytes
            // as success.
            if (command == Command.InternalUseOnly_StartLedSequence || command == Command.InternalUseOnly_RestartLedSequence || command == InternalUseOnly_CancelLedSequence || command == InternalUseOnly_ConfirmLedSequence) {
                commandCallback.onSuccess(command, msgBytes);
                return;
            }
            try {
                // Any exception in this block is reported as InvalidCommandResponse with the
                // message "received empty response". That includes a parse failure and an
                // exception thrown from a callback below.
                MobyResponse response = new MobyResponse(msgBytes);
                ErrorCode errorCode = response.getErrorCode();
                ResponseCode code = response.responseCode();
                if (command == EchoCommand) {
                    // An echo succeeds only when the response data equals this exact string. Any
                    // other data is an error carrying the response's own error code, whatever the
                    // response code is.
                    if ("FFFFFFFF000901020304050607".equals(response.getData())) {
                        commandCallback.onSuccess(command, response.getDataBytes());
                    } else {
                        commandCallback.onError(command, response.getErrorCode(), "Error Message: " + response.getResponseCode(), response.getDataBytes());
                    }
                    return;
                }

                // Success and Suspended map directly. Error is refined by its error code, and any
                // other response code leads to no callback.
                switch (code) {
                    case Success:
                    commandCallback.onSuccess(command, response.getDataBytes());
                        break;
                    case Suspended:
                    commandCallback.onSuspended(command);
                        break;
                    case Error:
                        // These three error codes are delivered as success with the response data
                        // and do not update lastErrorCode.
                        if (errorCode == ErrorCode.CardNotYetValid || errorCode == ErrorCode.RSAKeyNotFound || errorCode == ErrorCode.CardExpired) {
                            commandCallback.onSuccess(command, response.getDataBytes());
                        } else {
                            lastErrorCode = errorCode;
                            // TimeoutExpired is reported through onCommandTimeout instead of
                            // onError, but is still stored in lastErrorCode first.
                            if (errorCode == ErrorCode.TimeoutExpired) {
                                commandCallback.onCommandTimeout(command, "Error Message: " + response.getResponseCode());
                            } else {
                                commandCallback.onError(command, response.getErrorCode(), "Error Message: " + response.getResponseCode(), response.getDataBytes());
                            }
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                LogUtils.write(TAG, e);
                commandCallback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "MobyCommandCallback::onSendOK");
            commandCallback.onCommandSent(command, data);
        }

        /**
         * Transport-level errors for this command arrive here, separate from Error responses
         * parsed in onReceive.
         */
        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "MobyCommandCallback::onError::msgInt::" + msgInt + "::msg::" + msg);

            ErrorCode errorCode = ErrorCode.getEnum(msgInt);

            // Swallowed so that a cancel from cancelExecute does not reach the caller as an error.
            if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
                return;
            }

            // Channel-loss codes collapse into CardReaderNotConnected. The download exchange-state
            // code counts only with the exact message "usb device unpluged"; with any other
            // message it passes through unchanged.
            if (BLUETOOTH_CHANNEL_DISCONNECTED == errorCode || AUDIO_STREAM_INTERRUPTED == errorCode ||
                    MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode || AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode ||
                    DEVICE_NOT_DETECTED == errorCode || (DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode && msg.equals("usb device unpluged"))) {
                errorCode = ErrorCode.CardReaderNotConnected;
            }
            commandCallback.onError(command, errorCode, msg, null);
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "MobyCommandCallback::onTimeout");
            // A library timeout reaches the caller with this fixed message and no response data.
            commandCallback.onCommandTimeout(command, "Timeout exceeded");

        }
    }

    /**
     * Gets the library's connection-level events. Everything is only logged except onError, which
     * can close the adapter.
     */
    private class ConnectionEventCallback implements CommunicationCallBack {

        /**
         * May be null, since open() accepts a null callback; close() checks for that before
         * calling onClose.
         */
        private ConnectionCallback connectionCallback;

        public ConnectionEventCallback(ConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onProgress(byte[] msgBytes) {
            final String msg = ByteUtils.byteArray2HexString(msgBytes);
            LogUtils.write(TAG, "MobyConnectionCallback::onProgress::" + msg);
        }

        @Override
        public void onReceive(byte[] msg) {
            try {
                // Unsolicited replies are parsed just for logging, and a parse failure is logged
                // too.
                MobyResponse response = new MobyResponse(msg);
                ResponseCode code = response.responseCode();
                if (code == ResponseCode.Success) {
                    LogUtils.write(TAG, "mobyReaderConnectionHandler::onReceive::" + response.getData());
                } else {
                    LogUtils.write(TAG, "mobyReaderConnectionHandler::onReceive::" + response.getResponseCode());
                }
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "MobyConnectionCallback::onSendOK::");
        }

        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "MobyConnectionCallback::onError::" + ErrorCode.getEnum(msgInt) + "::message::" + msg);

            // Bluetooth errors other than code 20 keep the connection open
            if (msgInt == 20 || getCurrentChannel() != DeviceCommunicationChannel.BLUETOOTH) {
                // close() closes the device, clears the manager and passes msg to the caller's
                // onClose. For example, on USB any error code closes, while on Bluetooth only code
                // 20 does.
                close(msg, connectionCallback);
            }
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "MobyConnectionCallback::onTimeout::");
        }
    }

    /**
     * Shared download reporting for both retry callbacks. Both callbacks must be non-null, since
     * they are called without guards; commandCallback is package-private so subclasses can report
     * progress and errors.
     */
    private abstract class BaseDownloadCallback implements DownloadCallback {
        CommandCallback commandCallback;
        private ConnectionCallback connectionCallback;
        public BaseDownloadCallback(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            this.commandCallback = commandCallback;
            this.connectionCallback = connectionCallback;
        }
        @Override
        public void onDownloadComplete() {
            LogUtils.writeInfo(TAG, "MobyDownloadCallback::onDownloadComplete");
            // Success is reported before onClose(null), so the caller learns the update finished
            // before it hears the connection is closed.
            commandCallback.onSuccess(Command.UpdateFirmware, null);
            connectionCallback.onClose(null);
        }

        @Override
        public void onDownloadProgress(int totalLength, int currentLength) {
            LogUtils.write(TAG, "MobyDownloadCallback::onDownloadProgress::" + totalLength + "/" + currentLength);
            // The detail text puts the total first, so 2048 total with 512 sent reads "2048/512".
            commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, totalLength + "/" + currentLength);
        }

        @Override
        public void onDownloadError(int downloadErrorCode) {
            LogUtils.writeError(TAG, "MobyDownloadCallback::onDownloadError::" + downloadErrorCode);
            ErrorCode error;
            // Maps the library's download codes -1 to -15 to ErrorCode values; any other code
            // becomes DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (downloadErrorCode) {
                case -1:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    error = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    error = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    error = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    error = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    error = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    error = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    error = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    error = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // Only the Bluetooth-disconnect code also closes the caller's connection, and
                    // it does so before the error is reported.
                    connectionCallback.onClose(null);
                    break;
                case -12:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    error = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                default:
                    error = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            }
            commandCallback.onError(Command.UpdateFirmware, error, null, null);
        }}

    /**
     * Retries non-USB downloads by re-sending the enable-update command and starting the download
     * again through the manager.
     */
    private class RetryDownloadCallback extends BaseDownloadCallback {
        private final String firmwarePath;
        /**
         * Log tag for retry messages, taken from this class's simple name.
         */
        private final String tag = RetryDownloadCallback.class.getSimpleName();
        /**
         * Attempts used so far for this update; it starts at 0 and is never reset, because retries
         * reuse this same instance.
         */
        private int retryCount = 0;
        private int maxRetries;

        /**
         * Gives the anonymous command callback below access to the enclosing adapter's manager
         * field.
         */
        final MobyCommunicationAdapter getOuterAdapter() {
            return MobyCommunicationAdapter.this;
        }

        public RetryDownloadCallback(String firmwarePath, Integer retryCount, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);
            this.firmwarePath = firmwarePath;
            this.maxRetries = retryCount;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int downloadErrorCode) {
            LogUtils.write(tag, "onDownloadError::" + downloadErrorCode);
            // Retries until the counter equals maxRetries, and never for -14. With maxRetries 2,
            // the first two errors trigger attempts 1/2 and 2/2, and a third error, or -14 at any
            // point, goes to the base mapping.
            if (retryCount != maxRetries && downloadErrorCode != -14) {
                retryCount++;
                // Each retry is announced as progress, for example "Failed, retry attempt: 1 / 2",
                // not as an error.
                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, String.format("Failed, retry attempt: %s / %s", retryCount, maxRetries));
                LogUtils.write(tag, String.format("retry firmware update : %s / %s", retryCount, maxRetries));

                // With the manager gone there is nothing to retry on, so the error is reported at
                // once; the counter has already been incremented.
                if (communicationManager == null) {
                    super.onDownloadError(downloadErrorCode);
                    return;
                }

                // Goes through execute, so it gets the same connection check and result-code
                // handling as any command, with a timeout of 10000.
                execute(Command.EnableFirmwareUpdateMode, MobyCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                    @Override
                    public void onProgress(Command command, ProgressMessage progressMessage, String s) {
                        // Progress and timeouts are relabelled as UpdateFirmware, while errors and
                        // suspends keep the EnableFirmwareUpdateMode command.
                        commandCallback.onProgress(Command.UpdateFirmware, progressMessage, s);
                    }

                    @Override
                    public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] data) {
                        commandCallback.onError(command, errorCode, errorMessage, data);
                    }

                    @Override
                    public void onCommandTimeout(Command command, String s) {
                        commandCallback.onCommandTimeout(Command.UpdateFirmware, s);
                    }

                    @Override
                    public void onCommandSent(Command command, String s) {
                    }

                    @Override
                    public void onSuccess(Command command, byte[] data) {
                        // Called directly instead of through runDownload, passing this same
                        // callback so the retry counter carries over to the next failure.
                        getOuterAdapter().communicationManager.downLoad(firmwarePath, RetryDownloadCallback.this);
                    }

                    @Override
                    public void onSuspended(Command command) {
                        commandCallback.onSuspended(command);
                    }
                });

            } else {
                super.onDownloadError(downloadErrorCode);
            }
        }

        @Override
        public void onDownloadProgress(int totalLength, int currentLength) {
            super.onDownloadProgress(totalLength, currentLength);
        }
    }

    /**
     * Retries USB downloads. Each attempt closes HID, reopens TLV to send the enable-update
     * command, then reopens HID and downloads through firmwareDownloader.
     */
    private class UsbRetryDownloadCallback extends BaseDownloadCallback {
        private final String firmwarePath;
        /**
         * Needed to reopen the reader as TLV and as HID during each retry.
         */
        private final DeviceConnectionInfo connectionInfo;
        private final String tag = UsbRetryDownloadCallback.class.getSimpleName();
        /**
         * Attempts used so far; it is never reset, because the retried download reuses this
         * instance.
         */
        private int retryCount = 0;
        private int maxRetries;

        final MobyCommunicationAdapter getOuterAdapter() {
            return MobyCommunicationAdapter.this;
        }

        public UsbRetryDownloadCallback(String firmwarePath, DeviceConnectionInfo connectionInfo, Integer retryCount, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);
            this.firmwarePath = firmwarePath;
            this.connectionInfo = connectionInfo;
            this.maxRetries = retryCount;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int downloadErrorCode) {
            LogUtils.write(tag, "onDownloadError::" + downloadErrorCode);
            // Same limits as the non-USB retry: stop when the counter reaches maxRetries, and
            // never retry on -14.
            if (retryCount != maxRetries && downloadErrorCode != -14) {
                retryCount++;
                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, String.format("Failed, retry attempt: %s / %s", retryCount, maxRetries));
                LogUtils.write(tag, String.format("retry firmware update : %s / %s", retryCount, maxRetries));

                if (communicationManager == null) {
                    super.onDownloadError(downloadErrorCode);
                    return;
                }

                LogUtils.write(tag, "Closing USB_HID connection");
                // The HID connection is closed first, and the enable command is sent only after
                // the TLV open succeeds.
                communicationManager.closeDevice();
                LogUtils.write(tag, "Opening USB_TLV connection");

                USBTLVConnectionBehavior usbtlvConnectionBehavior = new USBTLVConnectionBehavior();

                usbtlvConnectionBehavior.connect(getOuterAdapter(), connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        // Sent over the freshly opened TLV connection with a timeout of 10000; its
                        // progress and timeouts are relabelled as UpdateFirmware.
                        execute(Command.EnableFirmwareUpdateMode, MobyCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                            @Override
                            public void onProgress(Command command, ProgressMessage progressMessage, String s) {
                                commandCallback.onProgress(Command.UpdateFirmware, progressMessage, s);
                            }

                            @Override
                            public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] data) {
                                commandCallback.onError(command, errorCode, errorMessage, data);
                            }

                            @Override
                            public void onCommandTimeout(Command command, String s) {
                                commandCallback.onCommandTimeout(Command.UpdateFirmware, s);
                            }

                            @Override
                            public void onCommandSent(Command command, String s) {
                            }

                            @Override
                            public void onSuccess(Command command, byte[] data) {
                                LogUtils.write(tag, "Closing USB_TLV connection");
                                // After update mode is enabled, TLV is closed and HID reopened,
                                // because the retried download runs over HID.
                                communicationManager.closeDevice();
                                LogUtils.write(tag, "Opening USB_HID connection");

                                USBHIDConnectionBehavior usbhidConnectionBehavior = new USBHIDConnectionBehavior();

                                usbhidConnectionBehavior.connect(getOuterAdapter(), connectionInfo, new ConnectionCallback() {
                                    @Override
                                    public void onOpenSuccess() {
                                        // The download restarts through firmwareDownloader with
                                        // the true flag and this same callback, as runDownload
                                        // does for USB_HID.
                                        getOuterAdapter().firmwareDownloader.downLoad(communicationManager, firmwarePath, UsbRetryDownloadCallback.this, true);
                                    }

                                    @Override
                                    public void onOpenError(DeviceStatus deviceStatus) {
                                        LogUtils.write(tag, "onOpenError, reopen USB_HID connection");
                                        // A failed HID reopen ends the update with
                                        // CardReaderNotConnected, and no further retry is
                                        // attempted.
                                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                                    }

                                    @Override
                                    public void onClose(String errorMessage) {
                                        LogUtils.write(tag, "onClose, reopen USB_HID connection");

                                    }
                                });
                            }

                            @Override
                            public void onSuspended(Command command) {
                                commandCallback.onSuspended(command);
                            }
                        });
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(tag, "onOpenError, reopen USB_TLV connection");
                        // A failed TLV reopen during a retry also ends the update with
                        // CardReaderNotConnected.
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String errorMessage) {
                        LogUtils.write(tag, "onClose, reopen USB_TLV connection");

                    }
                });


            } else {
                // Once retries are exhausted or the code is -14, the reader is put back on TLV,
                // unless there is no manager, in which case only the error is reported.
                if (communicationManager == null) {
                    super.onDownloadError(downloadErrorCode);
                    return;
                }
                communicationManager.closeDevice();

                USBTLVConnectionBehavior usbtlvConnectionBehavior = new USBTLVConnectionBehavior();
                // After the TLV reopen a success is only logged, while a failure adds a second
                // error, CardReaderNotConnected, on top of the download error.
                usbtlvConnectionBehavior.connect(getOuterAdapter(), connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(tag, "onOpenSuccess reopen USB_TLV connection");;
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(tag, "onOpenError, reopen USB_TLV connection");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String errorMessage) {
                        LogUtils.write(tag, "onClose, reopen USB_TLV connection");;

                    }
                });

                // The download error is reported right after the TLV connect call, not after its
                // outcome, and it uses the base code mapping.
                super.onDownloadError(downloadErrorCode);
            }
        }

        @Override
        public void onDownloadProgress(int totalLength, int currentLength) {
            super.onDownloadProgress(totalLength, currentLength);
        }
    }
}
