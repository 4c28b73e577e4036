/*
 * Routes every call through one communication manager per reader object, and dereferences
 * communicationManager everywhere without ever assigning it, so it must be set before any method
 * runs. activateDevice must come first, then an initialize overload, which installs the adapter
 * and starts the open. The overloads that take expected DOLs run setExpectedDOLs before the open,
 * and its five lists govern the parsing of every later EMV reply. Every command reply passes
 * through DeviceResponseCommandCallback into parseResponse. Status, response and progress posts
 * all follow one rule: they run inline unless RoamReaderUnifiedAPI asks for the UI thread and the
 * caller is off it.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.alnolix.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.MobyHelper;
import com.valnetia.roamreaderunifiedapi.utils.MobyResponseParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Moby readers. It joins the device manager API to the communication manager: it opens
 * the link through the connection behaviour of the activated device's link type, builds each
 * command with MobyCommandHelper, sends it as a RuaCommand, parses the reply with
 * MobyResponseParser and answers the handler with the parameter map on the main looper.
 */
public abstract class MobyReader implements DeviceManager, ConfigurationManager {

    static final String TAG = "MobyReader";

    /** Bytes of provisioning JSON sent per command after the start command. */
    private static final int PROVISIONING_CHUNK_SIZE = 1024;

    /**
     * Chooses which keypad parser parseResponse uses for a KeyPadControl reply; TDES_BLOCK_PIN
     * until setPinType changes it.
     */
    enum PIN_TYPE {
        MASTER_SESSION_PIN, TDES_BLOCK_PIN
    }

    /**
     * Holds the activated device, the adapter and the link state that every method here reads or
     * changes.
     */
    protected BaseCommunicationManager communicationManager;
    protected Context context;
    /**
     * The wrapped handler from the last initialize; the headset receiver, closeDevice and
     * updateFirmware report disconnects to it. Null when that initialize got no handler, and then
     * those reports are dropped.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /** Milliseconds a command may wait for the reader's reply (a card may have to be presented). */
    protected int mTimeout = 60000;
    /**
     * Set by sendCommand just before a transaction command goes out. DeviceResponseCommandCallback
     * clears it on success, error or timeout. send() never sets it, and onSuspended leaves it as
     * it was.
     */
    protected boolean canCallCancelWait;
    protected DisplayControl mDisplayControl;
    protected KeyPadControl mKeyPadControl;
    protected String mOnGuardEncryptedPan;
    /** Set while the reader works for the SDK itself (configuration check); isReady is then false. */
    boolean busy;
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    /**
     * Reports onDisconnected to the current status handler only for a headset broadcast whose
     * "state" extra is 0. Other states, and a missing extra (read as -1), are ignored. It acts
     * only after registerAudioJackListener has attached it.
     */
    protected BroadcastReceiver mHeadsetPlugStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An unplugged headset means the audio jack reader is gone.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", -1) == 0) {
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
            }
        }
    };

    /**
     * Read only in the KeyPadControl case of parseResponse.
     */
    private PIN_TYPE pinType = PIN_TYPE.TDES_BLOCK_PIN;
    /**
     * Set by the calibrated initialize and passed to every later open, including opens made
     * through the other overloads; null opens without calibration.
     */
    private CalibrationParameters calibrationParameters;
    /** The provisioning JSON given as expected DOLs; its version is checked after connecting. */
    private String configJson;
    /**
     * The five DOL lists hold Parameters in the order the provisioning JSON names them, and
     * MobyResponseParser gets all five for every EMV reply. setExpectedDOLs swaps in new list
     * objects rather than clearing these in place.
     */
    private List<Parameter> amountDOL = new ArrayList<>();
    private List<Parameter> onlineDOL = new ArrayList<>();
    private List<Parameter> responseDOL = new ArrayList<>();
    private List<Parameter> contactlessResponseDOL = new ArrayList<>();
    private List<Parameter> contactlessOnlineDOL = new ArrayList<>();
    /**
     * Manager of the running device search, or null when none runs; cancelSearch stops it and
     * clears it.
     */
    private CommunicationManagerBase searchManager;

    /**
     * Capabilities each model supplies. In this class only the USB and Bluetooth answers are
     * consulted, by the searchDevices overloads.
     */
    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsBluetoothInterface();

    protected abstract boolean supportsUSBInterface();

    protected abstract boolean supportsNFC();

    protected abstract boolean supportsRKI();

    /**
     * Affects only how KeyPadControl replies that arrive later are parsed.
     */
    void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    /**
     * A subclass that implements TransactionManager is returned as itself. Otherwise a method
     * reference to sendCommand serves as the TransactionManager, and a new one is made on each
     * call.
     */
    @Override
    public TransactionManager getTransactionManager() {
        if (this instanceof TransactionManager) {
            return (TransactionManager) this;
        }
        return this::sendCommand;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public void activateDevice(Device device) {
        communicationManager.setActivatedDevice(device);
    }

    /**
     * Gives the communication manager a Moby adapter unless it already has one, and marks it
     * initialized. Opens nothing.
     */
    protected boolean initialize(Context context) {
        // Only the first context is kept, as its application context; later calls do not replace
        // it.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // An existing adapter is kept. release() clears it, so the next initialize after a release
        // installs a fresh one.
        if (communicationManager.getCommunicationAdapter() == null) {
            MobyCommunicationAdapter adapter = new MobyCommunicationAdapter();
            adapter.setContext(this.context);
            communicationManager.setCommunicationAdapter(adapter);
        }
        communicationManager.setInitialized(true);
        return true;
    }

    /**
     * Opens the activated device over its link type. The handler hears onConnected once the link
     * is open (after the configuration check when a provisioning JSON was given), onError when the
     * open fails and onDisconnected when the link closes. False when no device is activated.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        Device device = communicationManager.getActivatedDevice();
        if (device == null) {
            LogUtils.write(TAG, "initialize::no activated device");
            return false;
        }
        initialize(context);
        // A null handler stays null, so every status post for this open is dropped. A handler is
        // wrapped with configJson and whether it is set, so the wrapper learns whether a
        // provisioning JSON was taken.
        final DeviceStatusHandler statusHandler = handler == null ? null
                : new ConfigVersionCheckHandler(this, configJson != null, configJson, handler);
        // Stored before the open starts, so disconnect reports from the headset receiver,
        // closeDevice and updateFirmware reach this same wrapper.
        currentDeviceStatusHandler = statusHandler;
        // The communication manager ignores an open while its link is up, so report it here.
        if (communicationManager.isConnected()) {
            postDeviceStatusOnUiThread(statusHandler, true, null);
            return true;
        }
        ConnectionBehavior behavior;
        // Any link type other than Bluetooth and AudioJack, Usb among them, opens with the USB TLV
        // behaviour.
        switch (device.getConnectionType()) {
            case Bluetooth:
                behavior = new BTConnectionBehavior();
                break;
            case AudioJack:
                behavior = new AJConnectionBehavior();
                break;
            default:
                behavior = new USBTLVConnectionBehavior();
                break;
        }
        // The connection info takes calibrationParameters, which stays null unless the calibrated
        // overload set it earlier.
        communicationManager.open(new DeviceConnectionInfo(device, calibrationParameters), behavior, new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
                postDeviceStatusOnUiThread(statusHandler, true, null);
            }

            @Override
            public void onOpenError(DeviceStatus status) {
                // A failed open reaches onError with the DeviceStatus text. A close reaches
                // onDisconnected, because its message is passed on as null.
                postDeviceStatusOnUiThread(statusHandler, false, status.toString());
            }

            @Override
            public void onClose(String message) {
                postDeviceStatusOnUiThread(statusHandler, false, null);
            }
        });
        // True means only that the open was started; the outcome arrives through the handler.
        return true;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler, CalibrationParameters parameters) {
        // Kept for this open and for every later open made by this object.
        this.calibrationParameters = parameters;
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, boolean paired, DeviceStatusHandler handler) {
        // paired takes no part in the open.
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, boolean paired, int scanDuration, DeviceStatusHandler handler) {
        // paired and scanDuration take no part in the open.
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, Boolean paired, DeviceStatusHandler handler, LedPairingCallback pairingCallback) {
        // The pairing callback hears notSupported before the open starts. A null callback throws a
        // NullPointerException here, and then no open is made.
        pairingCallback.notSupported();
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, Boolean paired, int scanDuration, String expectedDOLs,
            DeviceStatusHandler handler, LedPairingCallback pairingCallback) throws IOException {
        pairingCallback.notSupported();
        return initialize(context, paired, scanDuration, expectedDOLs, handler);
    }

    @Override
    public boolean initialize(Context context, boolean paired, int scanDuration, String expectedDOLs,
            DeviceStatusHandler handler) throws IOException {
        // Runs before the open, so the wrapper built in initialize sees the configJson set here.
        setExpectedDOLs(expectedDOLs);
        // Gets the same JSON; the base class only logs it.
        configureReboots(expectedDOLs);
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, boolean paired, int scanDuration, String expectedDOLs,
            boolean scanContinuously, DeviceStatusHandler handler) throws IOException {
        // scanContinuously takes no part in the open.
        return initialize(context, paired, scanDuration, expectedDOLs, handler);
    }

    /**
     * Takes the provisioning JSON: its processor_profile_config_list[0].dols lists (Amount, Online,
     * Response, ContactlessResponse, ContactlessOnline) give the order of values in DOL-format
     * replies, and its version is checked against the reader's after connecting. Null or
     * unreadable JSON leaves the lists empty and turns the check off.
     */
    protected void setExpectedDOLs(String expectedDOLs) {
        // Everything is reset first, so a null or unreadable JSON also clears the lists and
        // configJson left by an earlier call.
        configJson = null;
        amountDOL = new ArrayList<>();
        onlineDOL = new ArrayList<>();
        responseDOL = new ArrayList<>();
        contactlessResponseDOL = new ArrayList<>();
        contactlessOnlineDOL = new ArrayList<>();
        if (expectedDOLs == null) {
            return;
        }
        try {
            // A missing processor_profile_config_list, an empty list or a missing dols object
            // throws JSONException, which is logged. configJson is set only after all five lists
            // are read, so after such a failure the version check stays off.
            JSONObject dols = new JSONObject(expectedDOLs).getJSONArray("processor_profile_config_list")
                    .getJSONObject(0).getJSONObject("dols");
            amountDOL = dolList(dols, "Amount");
            onlineDOL = dolList(dols, "Online");
            responseDOL = dolList(dols, "Response");
            contactlessResponseDOL = dolList(dols, "ContactlessResponse");
            contactlessOnlineDOL = dolList(dols, "ContactlessOnline");
            configJson = expectedDOLs;
        } catch (JSONException e) {
            LogUtils.write(TAG, e);
        }
    }

    /**
     * A missing key gives an empty list. Names that Parameter.getEnumFromString cannot map (null)
     * are skipped, and the rest keep their order: three names with an unknown second one give a
     * two-entry list.
     */
    private static List<Parameter> dolList(JSONObject dols, String key) throws JSONException {
        List<Parameter> list = new ArrayList<>();
        JSONArray names = dols.optJSONArray(key);
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                Parameter parameter = Parameter.getEnumFromString(names.getString(i));
                if (parameter != null) {
                    list.add(parameter);
                }
            }
        }
        return list;
    }

    /**
     * Hook for subclasses that restart the reader on a schedule; the base keeps no reboot plan.
     */
    protected void configureReboots(String configuration) {
        LogUtils.write(TAG, "configureReboots");
    }

    @Override
    public void stopInitialization() {
        // An open can only be cancelled after initialize; before that the call does nothing.
        if (communicationManager.isInitialized()) {
            communicationManager.cancelOpen();
        }
    }

    @Override
    public boolean isReady() {
        // Ready needs all four conditions: initialized, an adapter installed, an open link, and
        // busy false.
        return communicationManager.isInitialized() && communicationManager.getCommunicationAdapter() != null
                && communicationManager.isConnected() && !busy;
    }

    /**
     * Closes the link and forgets the adapter, so a later initialize starts afresh.
     */
    @Override
    public boolean release() {
        // Any running search is stopped first.
        cancelSearch();
        // The link is closed only after initialize. The release, the adapter reset and the busy
        // reset below run right away in either case, without waiting for the close.
        if (communicationManager.isInitialized()) {
            communicationManager.close("release", null);
        }
        communicationManager.release();
        communicationManager.setCommunicationAdapter(null);
        busy = false;
        return true;
    }

    /**
     * Like release(), with the handler told on the main looper once the link is closed.
     */
    @Override
    public void release(final ReleaseHandler releaseHandler) {
        cancelSearch();
        // With nothing initialized there is no close to wait for, so it releases at once and posts
        // done.
        if (!communicationManager.isInitialized()) {
            release();
            postRunnableOnUiThread(releaseHandler::done);
            return;
        }
        // Here the release and the adapter reset wait for onClose, so the adapter stays installed
        // until the close completes. The two open callbacks do nothing.
        communicationManager.close("release", new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
            }

            @Override
            public void onOpenError(DeviceStatus status) {
            }

            @Override
            public void onClose(String message) {
                communicationManager.release();
                communicationManager.setCommunicationAdapter(null);
                busy = false;
                // done is always posted to the main looper, whatever postResponseOnUIThread says.
                postRunnableOnUiThread(releaseHandler::done);
            }
        });
    }

    @Override
    public void searchDevices(Context context, SearchListener listener) {
        // Defaults to searching Bluetooth too, for 10000 ms.
        searchDevices(context, true, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, SearchListener listener) {
        searchDevices(context, searchBluetooth, 10000L, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, Long timeoutMillis, SearchListener listener) {
        // USB is searched whenever the model supports it; Bluetooth only when asked for and
        // supported.
        List<CommunicationType> types = new ArrayList<>();
        if (supportsUSBInterface()) {
            types.add(CommunicationType.Usb);
        }
        if (searchBluetooth && supportsBluetoothInterface()) {
            types.add(CommunicationType.Bluetooth);
        }
        // stopOnFirst is false, and Short.MIN_VALUE..Short.MAX_VALUE lets every signal strength
        // through.
        searchDevices(context, false, timeoutMillis, Short.MIN_VALUE, Short.MAX_VALUE, types, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopOnFirst, Long timeoutMillis, Short lowRssi, Short highRssi,
            SearchListener listener) {
        // This overload offers no choice of link type: every type the model supports is searched.
        List<CommunicationType> types = new ArrayList<>();
        if (supportsUSBInterface()) {
            types.add(CommunicationType.Usb);
        }
        if (supportsBluetoothInterface()) {
            types.add(CommunicationType.Bluetooth);
        }
        searchDevices(context, stopOnFirst, timeoutMillis, lowRssi, highRssi, types, listener);
    }

    /**
     * Searches the requested link types this model supports (Bluetooth scans for timeoutMillis,
     * with the RSSI range lowRssi..highRssi). Every reader found reaches the listener as a Device of
     * this model, then onDiscoveryComplete; both on the main looper.
     */
    @Override
    public void searchDevices(Context context, final Boolean stopOnFirst, Long timeoutMillis, Short lowRssi,
            Short highRssi, List<CommunicationType> communicationTypes, final SearchListener listener) {
        // A requested type the model does not support is dropped, and any type other than USB and
        // Bluetooth is never searched.
        boolean usb = communicationTypes.contains(CommunicationType.Usb) && supportsUSBInterface();
        boolean bluetooth = communicationTypes.contains(CommunicationType.Bluetooth) && supportsBluetoothInterface();
        // With nothing left to search, the listener still gets onDiscoveryComplete, so it is not
        // left waiting.
        if (!usb && !bluetooth) {
            postRunnableOnUiThread(listener::onDiscoveryComplete);
            return;
        }
        // Both types give BLUETOOTH_USB, USB alone gives USB, and Bluetooth alone gives BLUETOOTH.
        CommunicationManagerBase.SearchMode mode = usb && bluetooth ? CommunicationManagerBase.SearchMode.BLUETOOTH_USB
                : usb ? CommunicationManagerBase.SearchMode.USB : CommunicationManagerBase.SearchMode.BLUETOOTH;
        // The manager is created on the Bluetooth channel in every mode; the mode passed below
        // decides what it searches.
        searchManager = CommunicationManagerBase.createInstance(
                CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context.getApplicationContext());
        int result = searchManager.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
            // Set after the first find when stopOnFirst is true. Later finds and discoverComplete
            // then post nothing, so the listener hears onDiscoveryComplete once.
            private boolean stopped;

            @Override
            public void discoverOneDevice(DeviceInfo info) {
                if (stopped) {
                    return;
                }
                // Each find becomes a Device of this model's getType(), with its link type mapped
                // from the reported channel by MobyHelper.
                final Device device = new Device(getType(), MobyHelper.getCommunicationType(info.getDevChannel()),
                        info.getName(), info.getIdentifier());
                postRunnableOnUiThread(() -> listener.onDeviceDiscovered(device));
                if (stopOnFirst != null && stopOnFirst) {
                    stopped = true;
                    // Stops the scan and drops searchManager before completion is posted.
                    cancelSearch();
                    postRunnableOnUiThread(listener::onDiscoveryComplete);
                }
            }

            @Override
            public void discoverComplete() {
                if (!stopped) {
                    postRunnableOnUiThread(listener::onDiscoveryComplete);
                }
            }
        }, mode, context.getApplicationContext(), timeoutMillis, lowRssi, highRssi);
        // A non-zero start result is logged and answered with onDiscoveryComplete, so the caller
        // is not left waiting.
        if (result != 0) {
            LogUtils.write(TAG, "searchDevices::result::" + result);
            postRunnableOnUiThread(listener::onDiscoveryComplete);
        }
    }

    @Override
    public void cancelSearch() {
        // Does nothing when no search runs.
        if (searchManager != null) {
            searchManager.stopSearchDevices();
            searchManager = null;
        }
    }

    /**
     * Sends the EMV transaction command named by parameters' Parameter.Command, with the other
     * entries as its TLV data.
     */
    public void sendCommand(Map<Parameter, Object> parameters, DeviceResponseHandler handler) {
        // A value that is not a Command throws ClassCastException from this cast. A missing one
        // gets an InvalidParameters error with no Command entry.
        Command command = (Command) parameters.get(Parameter.Command);
        if (command == null) {
            notifyHandlerOfError(null, ErrorCode.InvalidParameters, handler);
            return;
        }
        String commandString;
        switch (command) {
            case EMVStartTransaction:
            case EMVTransactionData:
            case EMVCompleteTransaction:
                // Start, data and complete share one builder, which also takes the model type.
                commandString = MobyCommandHelper.getTransactionCommand(getType(), parameters);
                break;
            case EMVFinalApplicationSelection:
                // instanceof also rejects a null or missing ApplicationIdentifier.
                if (!(parameters.get(Parameter.ApplicationIdentifier) instanceof String)) {
                    notifyHandlerOfError(command, ErrorCode.InvalidParameters, handler);
                    return;
                }
                commandString = MobyCommandHelper.getFinalAppSelectionCommand(parameters);
                break;
            case EMVTransactionStop:
                commandString = MobyCommandHelper.getTransactionStopCommand(parameters);
                break;
            case EMVResumeTransaction:
                // Resume takes nothing from parameters.
                commandString = MobyCommandHelper.getResumeTransactionCommand();
                break;
            default:
                // Any other command, such as ReadVersion, is refused here; the dedicated methods
                // send those.
                notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
                return;
        }
        // Set just before sending, so it is already true by the time any reply callback runs.
        canCallCancelWait = true;
        new RuaCommand(command, commandString, mTimeout).execute(communicationManager, new DeviceResponseCommandCallback(handler));
    }

    @Override
    public void readVersion(DeviceResponseHandler handler) {
        // Each one-shot command goes out through send, and its reply is decoded by the matching
        // case of parseResponse.
        send(Command.ReadVersion, MobyCommandHelper.getReadVersionCommand(), handler);
    }

    @Override
    public void getFirmwareVersion(FirmwareComponentType componentType, DeviceResponseHandler handler) {
        send(Command.GetFirmwareVersion, MobyCommandHelper.getGetFirmwareVersionCommand(componentType), handler);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        send(Command.ReadCapabilities, MobyCommandHelper.getReadCapabilitiesCommand(), handler);
    }

    @Override
    public void generateBeep(DeviceResponseHandler handler) {
        // GenerateBeep has no case in parseResponse, so a non-empty reply arrives as hex under
        // RawResponse.
        send(Command.GenerateBeep, MobyCommandHelper.getGenerateBeepCommand(), handler);
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler) {
        send(Command.GetBatteryLevelWithChargingStatus, MobyCommandHelper.getBatteryLevelWithChargingStatusCommand(), handler);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        // Also has no parseResponse case, so a non-empty reply arrives as RawResponse.
        send(Command.EnableFirmwareUpdateMode, MobyCommandHelper.getEnableFirmwareUpdateCommand(), handler);
    }

    /**
     * Downloads the firmware file; progress arrives as UpdatingFirmware with "done/total", then
     * the reply. The reader restarts afterwards, so the status handler then hears onDisconnected.
     */
    @Override
    public void updateFirmware(String firmwarePath, int attempts, DeviceResponseHandler handler) {
        // Progress and the final reply take the same path as other command replies. The
        // ConnectionCallback only turns the close into onDisconnected for the current status
        // handler.
        communicationManager.updateFirmware(firmwarePath, attempts, new DeviceResponseCommandCallback(handler), new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
            }

            @Override
            public void onOpenError(DeviceStatus status) {
            }

            @Override
            public void onClose(String message) {
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
            }
        });
    }

    @Override
    public void selectE2EKey(int obfuscationLevel, DeviceResponseHandler handler) {
        send(Command.SelectE2EKey, MobyCommandHelper.getSelectE2ECommand(obfuscationLevel), handler);
    }

    /**
     * Loads a provisioning JSON: the start command announces its length, then the UTF-8 text
     * follows in chunks of PROVISIONING_CHUNK_SIZE bytes, each acknowledged by the reader. The
     * handler gets the reply to the last chunk, or the first error.
     */
    @Override
    public void performJsonProvisioningString(String json, final DeviceResponseHandler handler) {
        // Null or empty JSON is refused before anything is sent. Because of this, the start reply
        // always leads to at least one chunk.
        if (json == null || json.isEmpty()) {
            notifyHandlerOfError(Command.PerformJsonProvisioning, ErrorCode.InvalidParameters, handler);
            return;
        }
        // The announced length counts UTF-8 bytes, not characters, so a character that takes
        // several bytes adds more than one.
        final byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        final DeviceResponseCommandCallback finalCallback = new DeviceResponseCommandCallback(handler);
        // The reply to the start command reaches a ChunkCallback at offset 0, which sends the
        // first chunk.
        communicationManager.execute(Command.PerformJsonProvisioning,
                MobyCommandHelper.getStartJsonProvisioningCommand(payload.length), mTimeout,
                new ChunkCallback(payload, 0, finalCallback));
    }

    /** Sends the next provisioning chunk when the previous command succeeded. */
    private final class ChunkCallback implements CommandCallback {
        private final byte[] payload;
        /**
         * Where the next chunk starts. Each success makes a new callback with the offset advanced,
         * so only one chunk is in flight at a time.
         */
        private final int offset;
        private final DeviceResponseCommandCallback finalCallback;

        ChunkCallback(byte[] payload, int offset, DeviceResponseCommandCallback finalCallback) {
            this.payload = payload;
            this.offset = offset;
            this.finalCallback = finalCallback;
        }

        @Override
        public void onSuccess(Command command, byte[] responseData) {
            // Once offset reaches the end, the reply to the last chunk goes to the handler.
            // Example: 2500 bytes go out as 1024, 1024 and 452; the reply to the third comes with
            // offset 2500 and ends the chain.
            if (offset >= payload.length) {
                finalCallback.onSuccess(command, responseData);
                return;
            }
            int length = Math.min(PROVISIONING_CHUNK_SIZE, payload.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(payload, offset, chunk, 0, length);
            // Each chunk goes as hex text under the same command, with the full mTimeout.
            communicationManager.execute(command, ByteUtils.byteArray2HexString(chunk), mTimeout,
                    new ChunkCallback(payload, offset + length, finalCallback));
        }

        @Override
        public void onCommandSent(Command command, String commandText) {
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            // A timeout, error or suspension at any step ends the chain and goes straight to the
            // handler, and no more chunks are sent.
            finalCallback.onCommandTimeout(command, message);
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] responseData) {
            finalCallback.onError(command, errorCode, message, responseData);
        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String message) {
            finalCallback.onProgress(command, progressMessage, message);
        }

        @Override
        public void onSuspended(Command command) {
            finalCallback.onSuspended(command);
        }
    }

    @Override
    public void getAlreadyPairedDevices(Context context, String nameFilter, DeviceResponseHandler handler) {
        // Features this family lacks answer NOT_SUPPORTED_BY_READER through the handler instead of
        // throwing.
        notifyHandlerOfError(Command.alreadyPairedDevices, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler handler) {
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    @Override
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Set<LanguageCode> languages,
            Boolean showPaymentType, Byte applicationServerTypeId, Byte preferredInterface, DeviceResponseHandler handler) {
        // Only the extended form with a language set is sent to the reader; the shorter overload
        // below is refused.
        send(Command.ConfigureUserInterfaceOptions, MobyCommandHelper.getExtendedSetUserInterfaceOptionsCommand(
                promptTimeout, languageCode, languages, showPaymentType, applicationServerTypeId, preferredInterface), handler);
    }

    @Override
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Byte applicationTypeId,
            Byte interfaceId, DeviceResponseHandler handler) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        notifyHandlerOfError(Command.SetApplicationSelectionFlag, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    @Override
    public void requestPairing(final AudioJackPairingListener listener) {
        // Audio jack pairing is not offered: the listener hears onPairFailed on the main looper.
        postRunnableOnUiThread(listener::onPairFailed);
    }

    @Override
    public void requestPairing(final AudioJackPairingListenerWithDevice listener) {
        postRunnableOnUiThread(listener::onPairFailed);
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        LogUtils.write(TAG, "confirmPairing::no pairing in progress");
    }

    /**
     * The shared path for single commands. Unlike sendCommand, it leaves canCallCancelWait
     * untouched.
     */
    private void send(Command command, String commandString, DeviceResponseHandler handler) {
        new RuaCommand(command, commandString, mTimeout).execute(communicationManager, new DeviceResponseCommandCallback(handler));
    }

    protected CommunicationType getActivatedDeviceCommunicationType() {
        // Reads the device chosen by activateDevice, whether or not a link is open.
        Device device = communicationManager.getActivatedDevice();
        return device == null ? CommunicationType.UNKNOWN : device.getConnectionType();
    }

    protected CommunicationType getActiveCommunicationType() {
        // Asks the communication manager only while an adapter is installed, so after release()
        // the answer is UNKNOWN.
        if (communicationManager.getCommunicationAdapter() == null) {
            return CommunicationType.UNKNOWN;
        }
        return communicationManager.getActiveCommunicationType();
    }

    protected void closeDevice(String reason) {
        // The current status handler hears onDisconnected once the close completes.
        communicationManager.close(reason, new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
            }

            @Override
            public void onOpenError(DeviceStatus status) {
            }

            @Override
            public void onClose(String message) {
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
            }
        });
    }

    protected void raiseVolume() {
        // context is set by initialize, so this needs an earlier initialize. Flags 0 change the
        // volume without showing any volume UI.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtils.write(TAG, "receiver was not registered");
        }
    }

    protected boolean isHeadsetPluggedIn() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    protected boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void postRunnableOnUiThread(Runnable runnable) {
        // A new Handler on each call. Runnables run on the main looper in the order they were
        // posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * connected gives onConnected; otherwise onDisconnected without a message, onError with one.
     */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean connected, final String message) {
        if (handler == null) {
            return;
        }
        Runnable runnable = () -> {
            if (connected) {
                handler.onConnected();
            } else if (message == null) {
                handler.onDisconnected();
            } else {
                handler.onError(message);
            }
        };
        // Runs inline when UI posting is off or the caller is already on the main thread, so the
        // handler may run on the caller's thread.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    protected void postResponseOnUiThread(final DeviceResponseHandler handler, final Map<Parameter, Object> response) {
        if (handler == null) {
            return;
        }
        // Same rule as for status: posted only when UI posting is on and the caller is off the
        // main thread.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(() -> handler.onResponse(response));
        } else {
            handler.onResponse(response);
        }
    }

    private void postProgressOnUiThread(final DeviceResponseHandler handler, final ProgressMessage message, final String text) {
        if (handler == null) {
            return;
        }
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(() -> handler.onProgress(message, text));
        } else {
            handler.onProgress(message, text);
        }
    }

    protected void notifyHandlerOfError(Command command, ErrorCode errorCode, DeviceResponseHandler handler) {
        // Builds Command only when one is given, then ResponseCode Error and the ErrorCode; no
        // ErrorDetails are added.
        Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
        if (command != null) {
            response.put(Parameter.Command, command);
        }
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, errorCode);
        postResponseOnUiThread(handler, response);
    }

    /** The parameters of a successful reply to command. */
    private Map<Parameter, Object> parseResponse(Command command, byte[] data) {
        Map<Parameter, Object> map = new EnumMap<>(Parameter.class);
        // A null reply gives an empty map, which onSuccess fills with Command and Success.
        if (data == null) {
            return map;
        }
        switch (command) {
            case EMVStartTransaction:
            case EMVFinalApplicationSelection:
            case EMVTransactionData:
            case EMVResumeTransaction:
            case EMVCompleteTransaction:
                // All five DOL lists go to the parser, so EMV replies are read in the order set by
                // the last setExpectedDOLs; with empty lists the parser gets no expected order.
                map.putAll(MobyResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL,
                        contactlessResponseDOL, contactlessOnlineDOL, data));
                break;
            case ReadVersion:
                map.putAll(MobyResponseParser.parseReaderVersion(data, getType()));
                break;
            case GetFirmwareVersion:
                map.putAll(MobyResponseParser.parseFirmwareVersion(data));
                break;
            case ReadCapabilities:
                map.putAll(MobyResponseParser.parseReaderCapabilities(getType(), data));
                break;
            case GetBatteryLevelWithChargingStatus:
                // Byte 0 is the charge in percent, byte 1 is 01 while charging.
                if (data.length >= 2) {
                    // & 0xFF reads the byte unsigned, so FF gives 255, not -1.
                    map.put(Parameter.BatteryLevel, data[0] & 0xFF);
                    map.put(Parameter.IsDeviceCharging, data[1] == 1);
                } else {
                    map.put(Parameter.ResponseCode, ResponseCode.Error);
                    map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
                }
                break;
            case CaptureKeyPress:
                map.putAll(MobyResponseParser.parseKeyPressedCaptured(data));
                break;
            case CollectKeyedCardData:
            case CollectKeyedCardDataOnGuard:
                map.putAll(MobyResponseParser.parseKeyedCardDataReturned(data));
                break;
            case KeyPadControl:
                // Keypad replies are parsed from hex text, by the parser that pinType selects.
                String hex = ByteUtils.byteArray2HexString(data);
                map.putAll(pinType == PIN_TYPE.MASTER_SESSION_PIN
                        ? MobyResponseParser.parseMasterSessionPINKeypadControlResponse(hex)
                        : MobyResponseParser.parseTDESBlockPINKeypadControlResponse(hex));
                break;
            default:
                // Other commands keep the raw reply as hex; an empty reply adds nothing.
                if (data.length > 0) {
                    map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
                }
                break;
        }
        return map;
    }

    /**
     * Turns the events of one command into response maps for the handler, always with
     * Parameter.Command and Parameter.ResponseCode, on the main looper.
     */
    class DeviceResponseCommandCallback implements CommandCallback {
        /**
         * May be null; every post for it is then dropped.
         */
        private final DeviceResponseHandler handler;

        DeviceResponseCommandCallback(DeviceResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onCommandSent(Command command, String commandText) {
            LogUtils.write(TAG, "onCommandSent::" + command);
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            // A timeout becomes an ordinary error with TimeoutExpired and the timeout message.
            canCallCancelWait = false;
            onError(command, ErrorCode.TimeoutExpired, message, null);
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] responseData) {
            canCallCancelWait = false;
            Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, command);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, errorCode);
            // ErrorDetails appears only for a non-empty message, and responseData is never put in
            // the map.
            if (message != null && !message.isEmpty()) {
                response.put(Parameter.ErrorDetails, message);
            }
            postResponseOnUiThread(handler, response);
        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String message) {
            postProgressOnUiThread(handler, progressMessage, message);
        }

        @Override
        public void onSuccess(Command command, byte[] responseData) {
            canCallCancelWait = false;
            Map<Parameter, Object> response;
            // A parser RuntimeException is logged and turned into an InvalidCommandResponse error
            // instead of escaping into the communication layer.
            try {
                response = parseResponse(command, responseData);
            } catch (RuntimeException e) {
                LogUtils.write(TAG, e);
                response = new EnumMap<>(Parameter.class);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
            // Command overwrites any the parser set. ResponseCode is added only when absent, so an
            // Error the parser set stands.
            response.put(Parameter.Command, command);
            if (!response.containsKey(Parameter.ResponseCode)) {
                response.put(Parameter.ResponseCode, ResponseCode.Success);
            }
            postResponseOnUiThread(handler, response);
        }

        @Override
        public void onSuspended(Command command) {
            Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, command);
            // Reports Suspended with no parsed data.
            response.put(Parameter.ResponseCode, ResponseCode.Suspended);
            postResponseOnUiThread(handler, response);
        }
    }

    /** Display control of a reader without a display: every call answers NOT_SUPPORTED_BY_READER. */
    protected DisplayControl getNotSupportedDisplayControl() {
        return new DisplayControl() {
            @Override
            public void changeBackgroundColor(int red, int green, int blue, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.ChangeBackgroundColor, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void changeBackgroundImage(String pngImageNameWithExtension, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.ChangeBackgroundImage, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void clearDisplay(DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.ClearDisplay, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void enableBackLight(boolean enable, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.EnableBacklight, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void returnToHomeScreen(DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.ReturnToHomeScreen, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void setBacklightControl(Boolean turnOn, Byte backLightLevel, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.SetBacklightControl, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void showMenuOptions(String promptText, List<String> menuOptions, DisplayTextCharset charset,
                    DeviceResponseHandler handler) {
                // Menu selection reports CustomMenuSelection as its command.
                notifyHandlerOfError(Command.CustomMenuSelection, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void writeText(Integer screenRow, Integer screenColumn, DisplayTextCharset charset, String text,
                    DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.DisplayText, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void writeTextUsingCodeTable(Integer screenRow, Integer screenColumn, DisplayTextCharset charset,
                    String text, DeviceResponseHandler handler) {
                // Both text methods report DisplayText as their command.
                notifyHandlerOfError(Command.DisplayText, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }
        };
    }

    /** Keypad control of a reader without a keypad: every call answers NOT_SUPPORTED_BY_READER. */
    protected KeyPadControl getNotSupportedKeyPadControl() {
        return new KeyPadControl() {
            @Override
            public void captureKeyPress(Integer keyPressTimeout, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CaptureKeyPress, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectKeyedCardData(DeviceResponseHandler handler) {
                // Both overloads of each keyed collection report the same command.
                notifyHandlerOfError(Command.CollectKeyedCardData, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectKeyedCardDataOnGuard(DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CollectKeyedCardDataOnGuard, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CollectKeyedCardData, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectKeyedCardDataOnGuard(KeyedData keyedData, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CollectKeyedCardDataOnGuard, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectTipAmount(DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CollectTipAmount, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void collectZipCode(DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.CollectZipCode, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormatCode,
                    String provideNKIT, String maxNumberofPINDigits, Boolean piSAuthenticationRequired, Integer pinTimeout,
                    DeviceResponseHandler handler) {
                // Every PIN prompt variant reports KeyPadControl as its command.
                notifyHandlerOfError(Command.KeyPadControl, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
                    String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits,
                    Boolean piSAuthenticationRequired, Integer pinTimeout, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.KeyPadControl, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
                    String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits,
                    Boolean piSAuthenticationRequired, Integer pinTimeout, PinByPassOption pinByPass,
                    DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.KeyPadControl, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }

            @Override
            public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinTimeOutMin,
                    String pinTimeOutSec, String maxNumberofPINDigits, Boolean piSAuthenticationRequired,
                    Integer pinTimeout, PinByPassOption pinByPass, DeviceResponseHandler handler) {
                notifyHandlerOfError(Command.KeyPadControl, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
            }
        };
    }
}
