/*
 * Detects a card reader on the audio jack by trying each preferred device type in turn until one
 * connects. A headset-plug broadcast starts the loop: each candidate manager is initialized with a
 * shared status listener. A candidate's error advances the index and releases that manager, and
 * the release callback then starts the next candidate. A MobyReader must also report a matching
 * hardware type before the caller hears onConnected. After a confirmed connection drops, the type
 * that worked moves to the front of the list so it is tried first next time.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implementation that can support {@link DeviceType}'s that use the audio jack
 * as their communication interface.
 * <br />
 * This class should be used as a convenience for detecting a device connected to the audio jack.
 */
public class AJAutoDetectDeviceManager extends AutoDetectDeviceManager {

    private static final String TAG = AJAutoDetectDeviceManager.class.getSimpleName();

    private Context appContext;
    private boolean audioJackRegistered;
    private boolean connected;
    private int preferredTypeIndex;
    private CalibrationParameters calibrationParameters;

    /**
     * Audio-jack types this manager can drive; isCommunicationTypeSupportedByPreferredDevices
     * checks the preferred list against it.
     */
    private final List supportedTypes = Arrays.asList(DeviceType.G4x, DeviceType.RP450c, DeviceType.RP750x, DeviceType.RP350x);

    /**
     * A single listener instance is shared by every candidate manager, so its callbacks always act
     * on whichever manager is current.
     */
    private final DeviceStatusListener statusListener = new DeviceStatusListener();
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();

    public AJAutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        super(preferredDeviceTypes);
    }

    @Override
    public void getAlreadyPairedDevices(Context context, String name, DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.alreadyPairedDevices, responseHandler);
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
        // On a repeat initialize, the receiver registered last time is unregistered first, so the
        // same receiver is not registered twice.
        if (appContext != null && audioJackRegistered) {
            unregisterAudioJackListener(appContext, headsetPlugReceiver);
        }
        // The application context is kept because later candidate managers are initialized with it
        // long after this call returns.
        appContext = context.getApplicationContext();
        registerAudioJackListener(appContext, headsetPlugReceiver);
        audioJackRegistered = true;
        return super.initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, Boolean verboseLog, DeviceStatusHandler statusHandler, LedPairingCallback pairingCallback) {
        // LED pairing does not apply to audio-jack readers, so the callback is told so before
        // normal initialization goes ahead.
        pairingCallback.notSupported();
        return initialize(context, verboseLog, statusHandler);
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParameters) {
        // Stored before delegating so that every candidate manager, including the first, is
        // initialized with these calibration values.
        this.calibrationParameters = calibrationParameters;
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean verboseLog, DeviceStatusHandler statusHandler) {
        // The verbose flag is ignored here; the same holds for the index, name filter and
        // keepalive arguments of the overloads below.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean verboseLog, int listViewIndex, DeviceStatusHandler statusHandler) {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean verboseLog, int listViewIndex, String nameFilter, DeviceStatusHandler statusHandler) throws IOException {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean verboseLog, int preferredIndex, String nameFilter, boolean keepalive, DeviceStatusHandler statusHandler) throws IOException {
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, Boolean verboseLog, int listViewIndex, String nameFilter, DeviceStatusHandler statusHandler, LedPairingCallback pairingCallback) throws IOException {
        pairingCallback.notSupported();
        return initialize(context, statusHandler);
    }

    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices(){
        // Returns false at the first preferred type that is not an audio-jack type; an empty
        // preferred list returns true.
        for(DeviceType deviceType : preferredDeviceTypes){
            if(!supportedTypes.contains(deviceType)){
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean release() {
        // Cleared so a later initialize without calibration does not reuse these values.
        calibrationParameters = null;
        unregisterAudioJackListener(appContext, headsetPlugReceiver);
        return super.release();
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        calibrationParameters = null;
        unregisterAudioJackListener(appContext, headsetPlugReceiver);
        super.release(releaseHandler);
    }

    /**
     * Releases the current manager asynchronously; the next type is started only once the release
     * is done. The caller must advance preferredTypeIndex first. When no manager is current,
     * nothing is released or started.
     */
    private void releaseCurrentDeviceManager() {
        if (currentDeviceManager != null) {
            currentDeviceManager.release(new ReleaseHandler() {
                @Override
                public void done() {
                    currentDeviceManager = null;
                    connected = false;
                    initializeCurrentDeviceManager();
                }

            });
        }
    }

    private final class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The broadcast's state extra is 0 for unplugged and 1 for plugged; a missing
                // extra reads as -1 and, like any other value, is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        LogUtils.write(TAG, "Headset is unplugged");
                        // Released synchronously and cleared so that no candidate keeps talking to
                        // a jack that is now empty.
                        if (currentDeviceManager != null) {
                            currentDeviceManager.release();
                            currentDeviceManager = null;
                        }
                        postOnDetectionStopped();
                        break;
                    case 1:
                        LogUtils.write(TAG, "Headset is plugged");
                        postOnDetectionStarted();
                        // Starts again from the top when the last pass went past the end of the
                        // list. For example, with three types that all failed, the index is 3 and
                        // is reset to 0.
                        if(preferredTypeIndex >= preferredDeviceTypes.size()){
                            preferredTypeIndex = 0;
                        }
                        initializeCurrentDeviceManager();
                        break;
                }
            }
        }
    }

    private void initializeCurrentDeviceManager() {
        // Tries the type at preferredTypeIndex; once the index passes the end of the list,
        // detection is reported as stopped.
        if (preferredTypeIndex < preferredDeviceTypes.size()) {
            LogUtils.writeInfo(TAG, "initialize(" + preferredTypeIndex + ")");
            currentDeviceManager = new RoamReaderUnifiedAPI().getDeviceManager(preferredDeviceTypes.get(preferredTypeIndex));
            if (currentDeviceManager != null) {
                LogUtils.writeInfo(TAG, "DM.init: " + currentDeviceManager.getType().getDisplayName());
                if (calibrationParameters != null) {
                    // The calibrated overload is used only when the caller supplied calibration
                    // parameters.
                    currentDeviceManager.initialize(appContext, statusListener, calibrationParameters);
                } else {
                    currentDeviceManager.initialize(appContext, statusListener);
                }
            }
        } else {
            LogUtils.writeInfo(TAG, "End of the preferred device types list, stop detection");
            postOnDetectionStopped();
        }
    }

    private final class DeviceStatusListener implements DeviceStatusHandler {

        @Override
        public void onConnected() {
            LogUtils.writeInfo(TAG, "onConnected() " + getCurrentDeviceName());
            // A MobyReader counts as connected only after its version read confirms the hardware
            // type; other readers are accepted as soon as they report a connection.
            if (currentDeviceManager instanceof MobyReader) {
                currentDeviceManager.getConfigurationManager().readVersion(new VersionResponseHandler());
            } else {
                handleReallyConnected();
            }
        }

        @Override
        public void onDisconnected() {
            LogUtils.writeInfo(TAG, "onDisconnected() " + getCurrentDeviceName());
            // Acts only after a confirmed connection, so disconnects from candidates that failed
            // are not passed on to the caller.
            if (connected) {
                connected = false;
                if (statusHandler != null) {
                    statusHandler.onDisconnected();
                }
                // Moves the type that worked to the front. For example, [G4x, RP450c, RP750x] at
                // index 1 becomes [RP450c, G4x, RP750x] with index 0. The preferred list must
                // therefore support add and remove.
                preferredDeviceTypes.add(0, preferredDeviceTypes.remove(preferredTypeIndex));
                preferredTypeIndex = 0;
            }
        }

        private void handleReallyConnected() {
            LogUtils.write(TAG, "onReallyConnected() " + getCurrentDeviceName());
            if (currentDeviceManager != null) {
                // Sets connected so that a later onDisconnected is reported to the caller.
                connected = true;
                if (statusHandler != null) {
                    // Detection is marked finished before the caller's onConnected runs.
                    isDetectionInProgress = false;
                    statusHandler.onConnected();
                }
            }
        }

        private String getCurrentDeviceName(){
            return currentDeviceManager == null ? "null" : currentDeviceManager.getType().getDisplayName();
        }

        @Override
        public void onError(String errorMessage) {
            LogUtils.write(TAG, "onError() " + getCurrentDeviceName());
            // Moves to the next type, and the release callback in releaseCurrentDeviceManager then
            // initializes it.
            preferredTypeIndex++;
            releaseCurrentDeviceManager();
        }

        private final class VersionResponseHandler implements DeviceResponseHandler {

            @Override
            public void onResponse(Map response) {
                // An Error response is treated as a failure, so the loop advances to the next
                // preferred type.
                if (ResponseCode.Error != response.get(Parameter.ResponseCode)) {
                    // The response map's values are untyped, so the version info is cast to
                    // ReaderVersionInfo.
                    ReaderVersionInfo info = (ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo);
                    if (info == null) {
                        // A success response without version info cannot confirm the hardware, so
                        // it counts as a failed candidate.
                        DeviceStatusListener.this.onError("ReadVersionInfo tag not in response");
                    } else if (currentDeviceManager.getType().matchesHardwareType(info.getHardwareType())) {
                        // The reader's reported hardware type matches the type being tried, so the
                        // connection is confirmed.
                        handleReallyConnected();
                    } else if (statusHandler != null){
                        // A reader of another model answered, so this type is dropped and the loop
                        // moves on.
                        DeviceStatusListener.this.onError("Hardware Type Mismatch");
                    }
                } else {
                    DeviceStatusListener.this.onError("Read version failed");
                }
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String additionalMessage) {
            }

        }
    }

}
