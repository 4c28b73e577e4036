/*
 * Adapts a BBPOS SwiperController, an audio-jack magstripe reader, to
 * CommunicationAdapterInterface. open needs setContext first; it creates the controller lazily
 * and, when the controller is idle, asks isSwiperHere, whose answer arrives in onSwiperHere and
 * settles the ConnectionCallback. Swipe start and stop go through a bounded queue guarded by the
 * commandRunning flag: executeNextCommand starts at most one command, and listener events clear
 * the flag and pull the next one. KSN and firmware-version reads skip the queue and run on Runner.
 * Listener events reach callers through the callbacks stored in fields.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class wraps around a {@link SwiperController} and translates adapter commands into BBPOS specific actions
 */
public class BbposCommunicationAdapter implements CommunicationAdapterInterface {
    private static final String logTag = "BbposCommunicationAdapter";
    /**
     * Null until open creates it and again after close deletes it, so the next open builds a fresh
     * controller.
     */
    private SwiperController swiperController;
    /**
     * Set by execute for WaitForMagneticCardSwipe and set to null after a decode result, a decode
     * error, a timeout or a missing controller, so later events are not sent to it.
     */
    private CommandCallback swipeCallback;
    /**
     * Set for RetrieveKSN and set to null after a KSN result, a KSN error, a timeout or an
     * interrupt.
     */
    private CommandCallback readKsnCallback;
    private ConnectionCallback connectionCallback;
    /**
     * The last command passed to execute; onError uses it to decide which callback receives the
     * error, and readFirmwareVersion resets it to null.
     */
    private Command activeCommand;
    /**
     * True from the moment a queued command reaches the swiper until a listener event clears it;
     * getAndSet lets only one caller at a time run the body of executeNextCommand.
     */
    private final AtomicBoolean commandRunning = new AtomicBoolean(false);
    private final ArrayBlockingQueue commandQueue = new ArrayBlockingQueue<Command>(20); // queue up to 20 commands
    /**
     * Set through setContext; while it is null, open fails with OPEN_DEVICE_FAILED.
     */
    private Context context;


    /**
     * configureSwiper is applied whether the controller was newly created or an existing instance
     * was reused.
     */
    private void createSwiperController(Context context) {
        SwiperEventListener swiperEventListener = new SwiperEventListener();
        try {
            swiperController = SwiperController.createInstance(context.getApplicationContext(), swiperEventListener);
        } catch (IllegalStateException e) {
            // swiper was already created.
            swiperController = SwiperController.getInstance();
        }
        configureSwiper();
    }

    /**
     * The field is copied to a local once, so a close that sets it to null cannot cause a null
     * dereference between the check and the call; the result comes back through onGetKsnCompleted,
     * onError, onTimeout or onInterrupted.
     */
    private void requestKsn() {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                SwiperController controller = swiperController;
                if (controller != null) {
                    controller.getSwiperKsn();
                }
            }
        });
    }

    /**
     * When the flag is already set, this call only logs, and the queued command waits until a
     * listener event clears the flag and calls this method again. A successful startSwiper or
     * stopSwiper returns with the flag still set. Every other path clears the flag below and tries
     * the next command.
     */
    private void executeNextCommand() {
        if (!commandRunning.getAndSet(true)) {
            try {
                // poll gives null on an empty queue; the flag is reset so the next enqueue can
                // run.
                Command nextCommand = (Command) commandQueue.poll();
                if (nextCommand == null) {
                    commandRunning.set(false);
                    return;
                }

                LogUtils.write(logTag, "about to execute command: " + nextCommand);

                if (swiperController != null) {
                    SwiperController.SwiperControllerState state = getSwiperState();

                    switch (nextCommand) {
                        case WaitForMagneticCardSwipe:
                            // A swipe request while the swiper is already busy is refused with
                            // CardReaderBusy. The callback is kept and the next queued command is
                            // tried.
                            if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                swiperController.startSwiper();
                                return;
                            } else {
                                LogUtils.write(logTag, "swiper not idle. not starting swiper");
                                if (swipeCallback != null) {
                                    swipeCallback.onError(nextCommand, ErrorCode.CardReaderBusy, "", null);
                                }
                            }
                            break;
                        case StopWaitingForMagneticCardSwipe:
                            // Stop is sent only when the swiper is active; when it is idle there
                            // is nothing to stop, so the code falls through to the next command.
                            if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                swiperController.stopSwiper();
                                return;
                            } else {
                                LogUtils.write(logTag, "swiper idle. not stopping swiper");
                            }
                            break;
                        default:
                            LogUtils.write(logTag, "no action for command. clearing command running flag");
                    }
                } else {
                    // Without a controller, a pending swipe callback receives ReaderNotInitialized
                    // and is dropped.
                    LogUtils.write(logTag, "swiperController is not initialized");
                    if (swipeCallback != null) {
                        swipeCallback.onError(nextCommand, ErrorCode.ReaderNotInitialized, "", null);
                        swipeCallback = null;
                    }
                }
            } catch (IllegalStateException e) {
                LogUtils.write(logTag, "illegal state exception: " + e.toString());
            }
            //unable to start command. reset flag to false to allow future executions to attempt to run
            commandRunning.set(false);
            // This recursion drains the queue until one command starts or the queue is empty.
            if (commandQueue.size() > 0) {
                executeNextCommand();
            }
        } else {
            LogUtils.write(logTag, "unable to execute next command. command already running");
        }
    }

    /**
     * Receives SwiperController events. Most events that end an operation clear commandRunning and
     * call executeNextCommand so that a queued command can start.
     */
    private class SwiperEventListener implements SwiperController.SwiperStateChangedListener {
        @Override
        public void onCardSwipeDetected() {
            LogUtils.write(logTag, "onCardSwipeDetected");
            swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.SwipeDetected, "Swipe detected...");
        }

        @Override
        public void onDecodeCompleted(HashMap decodeData) {
            LogUtils.write(logTag, "onDecodeCompleted");
            LogUtils.write(logTag, decodeData.keySet().toString());
            if (swipeCallback != null) {
                // The decode map is copied, and packedEncryptedTrack is added, packed from
                // formatID, encTrack and partialTrack, with null for any missing key.
                // swipeCallback must be a G4XDeviceManager.BbposCommandCallback, because it is
                // cast to that type for onSuccess.
                HashMap hashMap = new HashMap(decodeData);

                String formatID = decodeData.containsKey("formatID") ? (String) decodeData.get("formatID") : null;
                String encTrack = decodeData.containsKey("encTrack") ? (String) decodeData.get("encTrack") : null;
                String partialTrack = decodeData.containsKey("partialTrack") ? (String) decodeData.get("partialTrack") : null;

                hashMap.put("packedEncryptedTrack", SwiperController.packEncTrackData(formatID, encTrack, partialTrack));

                ((G4XDeviceManager.BbposCommandCallback) swipeCallback).onSuccess(Command.WaitForMagneticCardSwipe, hashMap);
                swipeCallback = null;
            }
            LogUtils.write(logTag, "decode completed. clearing command running flag");
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            // A null or unlisted result keeps G4x_DECODE_UNKNOWN_ERROR. For example,
            // DECODE_CRC_ERROR becomes G4X_DECODE_CRC_ERROR with "CRC error".
            if (swipeCallback != null) {
                String errorString = "Unknown decode error";
                ErrorCode errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                if (decodeResult != null) {
                    switch (decodeResult) {
                        case DECODE_SWIPE_FAIL:
                            errorString = "Swipe fail";
                            errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                            break;
                        case DECODE_TAP_FAIL:
                            errorString = "Tap fail";
                            errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                            break;
                        case DECODE_CRC_ERROR:
                            errorString = "CRC error";
                            errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                            break;
                        case DECODE_COMM_ERROR:
                            errorString = "Communication error";
                            errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                            break;
                        case DECODE_CARD_NOT_SUPPORTED:
                            errorString = "Card not supported";
                            errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                            break;
                    }
                }
                LogUtils.write(logTag, errorString);
                LogUtils.write(logTag, "Swiper state = " + getSwiperState().name());

                swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, errorString, null);
                swipeCallback = null;
            }

            LogUtils.write(logTag, "decode error. clearing command running flag");
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onDevicePlugged() {
            LogUtils.write(logTag, "onDevicePlugged");
            // A presence check is requested only when the swiper is idle, and its answer arrives
            // in onSwiperHere; an IllegalStateException is reported as onOpenError(UNKNOWN).
            try {
                if (getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiperController.isSwiperHere();
                }
            } catch (IllegalStateException e) {
                LogUtils.write(logTag, "Invalid state");
                connectionCallback.onOpenError(DeviceStatus.UNKNOWN);
            }
            LogUtils.write(logTag, "device plugged in. clearing command running flag");
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onDeviceUnplugged() {
            // Close is reported with an empty message, and the queue is emptied so pending
            // commands are not run after a reconnect; no next command is started here.
            LogUtils.write(logTag, "onDeviceUnplugged");
            if (connectionCallback != null) {
                connectionCallback.onClose("");
            } else {
                LogUtils.write(logTag, "Connection callback is null.");
            }
            LogUtils.write(logTag, "device disconnected. clearing command running flag and command queue");
            commandRunning.set(false);
            commandQueue.clear();
        }

        @Override
        public void onError(String errorString) {
            LogUtils.write(logTag, "onError:: $message");
            // The target is chosen by activeCommand. RetrieveKSN with a pending callback gets
            // ERROR_READING_KSN, and WaitForMagneticCardSwipe gets ReaderGeneralError; for any
            // other active command, no callback is notified.
            if (activeCommand == Command.RetrieveKSN && readKsnCallback != null) {
                readKsnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, errorString, null);
                readKsnCallback = null;
            } else if (activeCommand == Command.WaitForMagneticCardSwipe) {
                swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, errorString, null);
            }
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onGetKsnCompleted(String ksnString) {
            LogUtils.write(logTag, "onGetKsnCompleted::" + ksnString);
            if (readKsnCallback != null) {
                // A null or empty KSN is reported as ERROR_READING_KSN; otherwise the string's
                // bytes in the platform default charset are returned. commandRunning is not
                // touched here.
                if (ksnString == null || ksnString.isEmpty()) {
                    readKsnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, null, null);
                } else {
                    readKsnCallback.onSuccess(Command.RetrieveKSN, ksnString.getBytes());
                }
                readKsnCallback = null;
            }
        }

        @Override
        public void onInterrupted() {
            LogUtils.write(logTag, "onInterrupted");
            ErrorCode errorCode = ErrorCode.ReaderInterrupted;
            // A pending KSN request takes priority, so only one of the two callbacks is told about
            // the interrupt.
            if (readKsnCallback != null) {
                readKsnCallback.onError(Command.RetrieveKSN, errorCode, null, null);
                readKsnCallback = null;
            } else if (swipeCallback != null) {
                swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, null, null);
            } else {
                LogUtils.writeInfo(logTag, "onInterrupted::failed to notify handler of error::" + errorCode.toString());
            }

            LogUtils.write(logTag, "interrupted. clearing command running flag");
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onNoDeviceDetected() {
            LogUtils.write(logTag, "onNoDeviceDetected");
        }

        @Override
        public void onSwiperHere(boolean swiperPresent) {
            LogUtils.write(logTag, "onSwiperHere::" + swiperPresent);
            if (connectionCallback == null) {
                LogUtils.write(logTag, "connection callback is null");
                return;
            }
            if (swiperPresent) {
                connectionCallback.onOpenSuccess();
            } else {
                LogUtils.write(logTag, "Swiper is in Invalid state.");
                connectionCallback.onClose(null);
                connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
        }

        @Override
        public void onTimeout() {
            LogUtils.write(logTag, "onTimeout");
            // The KSN callback is checked first and then the swipe callback; unlike the other
            // events that end an operation, this one leaves commandRunning and the queue
            // unchanged.
            if (readKsnCallback != null) {
                readKsnCallback.onError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, null, null);
                readKsnCallback = null;
            } else if (swipeCallback != null) {
                swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, null, null);
                swipeCallback = null;
            }
        }

        @Override
        public void onWaitingForCardSwipe() {
            LogUtils.write(logTag, "onWaitingForCardSwipe");
            // Clearing the flag once the swiper is waiting lets a StopWaitingForMagneticCardSwipe
            // queued behind the swipe run while the swipe is still pending.
            swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");

            LogUtils.write(logTag, "waiting for swipe. clearing command running flag");
            commandRunning.set(false);
            executeNextCommand();
        }

        @Override
        public void onWaitingForDevice() {
            LogUtils.write(logTag, "onWaitingForDevice");
        }
    }

    private void configureSwiper() {
        // Device change detection is what produces the onDevicePlugged and onDeviceUnplugged
        // events; the swipe timeout set here is replaced per swipe by applySwipeTimeout.
        swiperController.setDetectDeviceChange(true);
        swiperController.setFskRequired(false);
        swiperController.setSwipeTimeout(-1);
        swiperController.setChargeUpTime(0.6);
        swiperController.setKsnChargeUpTime(0.6);
    }

    /**
     * Closes communication with the magstripe device.
     *
     * @param deviceId           {@link String} Unique Identifier for the hardware device intended to be closed.
     * @param connectionCallback
     */
    @Override
    public void close(String deviceId, ConnectionCallback connectionCallback) {
        // The flag and queue are cleared first so no queued command restarts. An active swiper is
        // stopped before it is deleted, and the field is set to null so the next open recreates
        // it. The connectionCallback argument is not used.
        commandRunning.set(false);
        commandQueue.clear();
        if (swiperController != null) {
            if (swiperController.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiperController.stopSwiper();
            }
            swiperController.deleteSwiper();
            swiperController = null;
        }
    }

    /**
     * Execute a command on the magstripe device associated with the given deviceId.
     *
     * @param command     - {@link Command} The command to be executed.
     * @param deviceId    - {@link String} The unique identifier for the device on which the command will be executed.
     * @param swipeTimeout - timeout to wait for a card swipe.
     * @param commandCallback
     */
    @Override
    public void execute(Command command, String deviceId, int swipeTimeout, CommandCallback commandCallback) {
        // A null command is ignored. Any other command is recorded as activeCommand even when the
        // switch below has no case for it.
        if (command == null)
            return;

        activeCommand = command;
        switch (command) {
            case ReadVersion:
                readFirmwareVersion(commandCallback);
                break;
            case RetrieveKSN:
                // KSN reads bypass the queue and the commandRunning flag.
                readKsnCallback = commandCallback;
                requestKsn();
                break;
            case WaitForMagneticCardSwipe:
                // The timeout is applied before the command is queued; with no controller it is
                // not stored, and the queued swipe reports ReaderNotInitialized.
                applySwipeTimeout(swipeTimeout);
                swipeCallback = commandCallback;
                enqueueCommand(command);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean cancelExecute() {
        return true;
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.AudioJack;
    }

    /**
     * @return True if the audio reader is present or False otherwise
     */
    @Override
    public boolean isConnected() {
        // Returns false when no controller exists; otherwise the library's device-presence answer
        // is returned.
        if (swiperController == null)
            return false;

        return swiperController.isDevicePresent();
    }

    @Override
    public void cancelOpen() {

    }

    /**
     * The connectionCallback is used by the audio driver during device detect
     */
    @Override
    public void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback) {
        if (context == null) {
            if (connectionCallback != null) {
                connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
            return;
        }

        this.connectionCallback = connectionCallback;

        // An existing controller is reused across opens until close deletes it.
        if (swiperController == null) {
            createSwiperController(context);
        }


        SwiperController.SwiperControllerState swiperState = swiperController.getSwiperControllerState();

        LogUtils.write(logTag, "initReader: Swiper state = " + swiperState);
        // When the swiper is not idle, no presence check is sent, and connectionCallback is
        // answered only by later listener events.
        if (swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
          swiperController.isSwiperHere();
        }

    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void triggerRki(String injectionUrl, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback)
    {

    }

    /**
     * Runs on Runner and always reports success, even without a controller. In that case the
     * firmware part is empty and only the API version follows "API Version: ". activeCommand is
     * reset afterwards.
     */
    private void readFirmwareVersion(final CommandCallback readCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                String firmwareVersion = "";
                try {
                    SwiperController controller = swiperController;
                    if (controller != null) {
                        firmwareVersion = controller.getSwiperFirmwareVersion();
                    }
                } catch (NullPointerException e) {
                    LogUtils.writeError(logTag, e.toString());
                }
                firmwareVersion = "Firmware version : " + firmwareVersion + " API Version: " + SwiperController.getSwiperAPIVersion();

                if (readCallback != null) {
                    readCallback.onSuccess(Command.ReadVersion, firmwareVersion.getBytes());
                }

                activeCommand = null;
            }
        });
    }

    /**
     * A missing controller is reported as STATE_WAITING_FOR_DEVICE, so callers such as
     * onDevicePlugged skip isSwiperHere instead of dereferencing null.
     */
    private SwiperController.SwiperControllerState getSwiperState() {
        if (swiperController == null) {
            return SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
        }
        return swiperController.getSwiperControllerState();
    }

    private void applySwipeTimeout(int swipeTimeout) {
        if (swiperController != null) {
            swiperController.setSwipeTimeout(swipeTimeout);
        }
    }

    /**
     * add throws IllegalStateException once 20 commands are pending; it sits outside
     * executeNextCommand's try block, so the exception reaches the caller of execute.
     */
    private void enqueueCommand(Command command) {
        commandQueue.add(command);
        executeNextCommand();
    }

    @Override
    public void cancelFirmwareUpdate() {

    }

    @Override
    public void updateFirmware(String firmwarePayload, DeviceConnectionInfo deviceConnectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback)
    {

    }

    @Override
    public void startCalibration(CalibrationListener listener) {

    }

    @Override
    public void stopCalibration() {

    }
}
