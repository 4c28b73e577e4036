/*
 * Implements DeviceManager by handing calls to the manager of a detected model, kept in
 * currentDeviceManager. initialize stores the application context and status handler and prepares
 * the communication manager. Subclasses run detection: they call postOnDetectionStarted, then
 * either updateDeviceManager with the found device and type, or postOnDetectionStopped. Before a
 * model is set, commands answer an error map, the getters other than getTransactionManager return
 * null, search completes with nothing found, and pairing fails. All callbacks go through
 * postOnUiThread, and release drops the model manager again.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A device manager that finds out which model is attached and then hands every call to that
 * model's manager (currentDeviceManager). Until a model is known, calls that need one answer
 * NOT_SUPPORTED_BY_READER.
 */
public abstract class AutoDetectDeviceManager implements DeviceManager {
    private static final String TAG = "AutoDetectDeviceManager";

    /** A copy, so subclasses may reorder it. */
    protected final List<DeviceType> preferredDeviceTypes;
    /**
     * Set by subclasses and may be null. When present, updateDeviceManager hands it to the
     * detected model's manager. The release methods release it directly only when no model manager
     * exists.
     */
    protected BaseCommunicationManager communicationManager;
    /**
     * Null before detection succeeds and after release. Each delegating method checks it for null
     * before using it.
     */
    protected DeviceManager currentDeviceManager;
    /**
     * Set by initialize. postOnDetectionStopped reports to it, and nothing is posted while it is
     * null.
     */
    protected DeviceStatusHandler statusHandler;
    /**
     * Set by postOnDetectionStarted and cleared by postOnDetectionStopped and by both release
     * methods. It is not read in this class.
     */
    protected boolean isDetectionInProgress;
    /**
     * The application context rather than the caller's, so holding it does not keep an activity
     * alive.
     */
    private Context context;

    /**
     * ArrayList's copy constructor throws NullPointerException when the list is null.
     */
    protected AutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        this.preferredDeviceTypes = new ArrayList<>(preferredDeviceTypes);
    }

    /**
     * initialize returns whatever this gives, after its own setup has run. A false result
     * therefore still leaves the handler stored and the communication manager marked initialized.
     */
    public abstract boolean isCommunicationTypeSupportedByPreferredDevices();

    @Override
    public DeviceType getType() {
        return currentDeviceManager == null ? DeviceType.UNKNOWN : currentDeviceManager.getType();
    }

    /**
     * Keeps the handler and gives the communication manager (if any) a Moby adapter so a link can
     * be opened to ask the reader its type. False when none of the preferred models can be
     * detected this way.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        // A null context throws here, before any field changes.
        this.context = context.getApplicationContext();
        this.statusHandler = handler;
        if (communicationManager != null) {
            // An adapter that is already set is kept. Only a missing one is replaced by a new
            // adapter that holds the application context.
            if (communicationManager.getCommunicationAdapter() == null) {
                MobyCommunicationAdapter adapter = new MobyCommunicationAdapter();
                adapter.setContext(this.context);
                communicationManager.setCommunicationAdapter(adapter);
            }
            // Marked initialized whether the adapter is new or existing.
            communicationManager.setInitialized(true);
        }
        return isCommunicationTypeSupportedByPreferredDevices();
    }

    /**
     * Makes the manager of the detected model current, over this manager's communication manager
     * so an open link stays usable, with the device activated.
     */
    protected void updateDeviceManager(Device device, DeviceType deviceType) {
        // Both paths return null for a type with no case in createDeviceManager, such as UNKNOWN.
        // currentDeviceManager then stays null, so calls keep answering NOT_SUPPORTED_BY_READER.
        currentDeviceManager = communicationManager != null
                ? RoamReaderUnifiedAPI.createDeviceManager(deviceType, communicationManager)
                : new RoamReaderUnifiedAPI().getDeviceManager(deviceType);
        // The device is passed through unchecked. A model manager whose getConfigurationManager
        // returned null would throw here.
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().activateDevice(device);
        }
    }

    protected void postOnDetectionStarted() {
        LogUtils.write(TAG, "detection started");
        // Only sets the flag; the status handler hears nothing when detection starts.
        isDetectionInProgress = true;
    }

    /** Detection ended without a reader: the handler hears onDisconnected. */
    protected void postOnDetectionStopped() {
        LogUtils.write(TAG, "detection stopped");
        isDetectionInProgress = false;
        // If initialize never ran, statusHandler is null and nothing is reported.
        postDeviceStatusOnUiThread(statusHandler, false, null);
    }

    /** connected gives onConnected; otherwise onDisconnected without a message, onError with one. */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean connected, final String message) {
        if (handler == null) {
            return;
        }
        // The branch is chosen when the runnable runs. connected true gives onConnected even when
        // a message is given; false with "timeout" gives onError("timeout").
        postOnUiThread(() -> {
            if (connected) {
                handler.onConnected();
            } else if (message == null) {
                handler.onDisconnected();
            } else {
                handler.onError(message);
            }
        });
    }

    /**
     * Answers a command that has no model manager to run it. The handler receives a three-entry
     * map naming that command.
     */
    protected void sendCommandNotSupportedError(Command command, final DeviceResponseHandler handler) {
        if (handler == null) {
            return;
        }
        // The map is filled completely before it is posted, and the runnable only reads it.
        final Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        postOnUiThread(() -> handler.onResponse(response));
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Unlike unregisterAudioJackListener, this does not accept a null context.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        // A null context returns quietly, so this can be called before any context was known.
        if (context == null) {
            return;
        }
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // The exception is caught and logged, so a second call only writes a log line.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtils.write(TAG, "receiver was not registered");
        }
    }

    private void postOnUiThread(Runnable runnable) {
        // Posts only when responses go to the UI thread and the caller is on another thread;
        // Looper.myLooper() is null on a thread without a looper, which also posts. On the main
        // thread the runnable runs synchronously, before the calling method returns.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && Looper.myLooper() != Looper.getMainLooper()) {
            // Each call makes a new Handler, but all of them feed the same main queue. Posts from
            // one thread therefore run in the order they were made.
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean release() {
        // The communication manager is released here only when there is no model manager;
        // otherwise releasing it is left to the model manager's release. The method returns true
        // whatever the inner release returned.
        isDetectionInProgress = false;
        if (currentDeviceManager != null) {
            currentDeviceManager.release();
            currentDeviceManager = null;
        } else if (communicationManager != null) {
            communicationManager.release();
        }
        return true;
    }

    @Override
    public void release(final ReleaseHandler releaseHandler) {
        isDetectionInProgress = false;
        if (currentDeviceManager != null) {
            // currentDeviceManager stays set until the inner release calls back. Calls made in the
            // meantime still reach the model that is being released.
            currentDeviceManager.release(() -> {
                currentDeviceManager = null;
                releaseHandler.done();
            });
        } else {
            if (communicationManager != null) {
                communicationManager.release();
            }
            // releaseHandler::done throws NullPointerException at once when releaseHandler is
            // null.
            postOnUiThread(releaseHandler::done);
        }
    }

    @Override
    public TransactionManager getTransactionManager() {
        // Before detection, a lambda answers every request with the not-supported error for the
        // request's own Command. A missing Command puts null in the response, a non-Command value
        // throws ClassCastException, and null parameters throw NullPointerException.
        return currentDeviceManager == null
                ? (parameters, handler) -> sendCommandNotSupportedError((Command) parameters.get(Parameter.Command), handler)
                : currentDeviceManager.getTransactionManager();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // Like the display and keypad getters, this returns null until a model is known.
        // getTransactionManager instead always answers.
        return currentDeviceManager == null ? null : currentDeviceManager.getConfigurationManager();
    }

    @Override
    public DisplayControl getDisplayControl() {
        return currentDeviceManager == null ? null : currentDeviceManager.getDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return currentDeviceManager == null ? null : currentDeviceManager.getKeypadControl();
    }

    @Override
    public void stopInitialization() {
        // Before a model is known this does nothing, and it never clears isDetectionInProgress.
        if (currentDeviceManager != null) {
            currentDeviceManager.stopInitialization();
        }
    }

    @Override
    public boolean isReady() {
        // False until a model manager exists and that manager reports ready itself.
        return currentDeviceManager != null && currentDeviceManager.isReady();
    }

    @Override
    public void searchDevices(Context context, SearchListener listener) {
        // No search runs: the listener is told discovery is complete with no device reported. Each
        // overload below ignores its extra arguments and ends here.
        postOnUiThread(listener::onDiscoveryComplete);
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, SearchListener listener) {
        searchDevices(context, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, Long timeoutMillis, SearchListener listener) {
        searchDevices(context, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopOnFirst, Long timeoutMillis, Short lowRssi, Short highRssi,
            SearchListener listener) {
        searchDevices(context, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopOnFirst, Long timeoutMillis, Short lowRssi, Short highRssi,
            List<CommunicationType> communicationTypes, SearchListener listener) {
        searchDevices(context, listener);
    }

    @Override
    public void cancelSearch() {
    }

    /**
     * Every command method from here follows this shape: forward to the model manager, or answer
     * NOT_SUPPORTED_BY_READER with the matching Command. Both setUserInterfaceOptions overloads
     * report ConfigureUserInterfaceOptions, and getDeviceCapabilities reports ReadCapabilities.
     */
    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, handler);
        } else {
            currentDeviceManager.enableFirmwareUpdateMode(handler);
        }
    }

    @Override
    public void updateFirmware(String firmwarePath, int attempts, DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.UpdateFirmware, handler);
        } else {
            currentDeviceManager.updateFirmware(firmwarePath, attempts, handler);
        }
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.GetBatteryLevelWithChargingStatus, handler);
        } else {
            currentDeviceManager.getBatteryLevelWithChargingStatus(handler);
        }
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.ChangeSystemLanguage, handler);
        } else {
            currentDeviceManager.changeSystemLanguage(languageCode, handler);
        }
    }

    @Override
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Set<LanguageCode> languages,
            Boolean showPaymentType, Byte applicationServerTypeId, Byte preferredInterface, DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, handler);
        } else {
            currentDeviceManager.setUserInterfaceOptions(promptTimeout, languageCode, languages, showPaymentType,
                    applicationServerTypeId, preferredInterface, handler);
        }
    }

    @Override
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Byte applicationTypeId,
            Byte interfaceId, DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, handler);
        } else {
            currentDeviceManager.setUserInterfaceOptions(promptTimeout, languageCode, applicationTypeId, interfaceId, handler);
        }
    }

    @Override
    public void generateBeep(DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.GenerateBeep, handler);
        } else {
            currentDeviceManager.generateBeep(handler);
        }
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.ReadCapabilities, handler);
        } else {
            currentDeviceManager.getDeviceCapabilities(handler);
        }
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        if (currentDeviceManager == null) {
            sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, handler);
        } else {
            currentDeviceManager.setApplicationSelectionFlag(option, handler);
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        // Pairing is never attempted: the listener hears onPairFailed even after a model is
        // detected, because neither overload forwards to currentDeviceManager.
        postOnUiThread(listener::onPairFailed);
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        postOnUiThread(listener::onPairFailed);
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        // Before a model is known, the answer is dropped without any failure being reported.
        if (currentDeviceManager != null) {
            currentDeviceManager.confirmPairing(isMatching);
        }
    }
}
