/*
 * Declares the operations a reader model offers: its type and sub-controllers, several initialize
 * forms, readiness, release, search, pairing and device commands. Commands reply asynchronously
 * through DeviceResponseHandler. AutoDetectDeviceManager implements this by forwarding to a
 * per-model manager, and RoamReaderUnifiedAPI creates those managers.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * One reader model: search, connect, transaction and configuration commands, release.
 */
public interface DeviceManager {
    /**
     * AutoDetectDeviceManager returns UNKNOWN here until a model is detected.
     */
    DeviceType getType();

    TransactionManager getTransactionManager();

    /**
     * AutoDetectDeviceManager.updateDeviceManager calls activateDevice on this right after
     * creating a manager, so a null result would throw there.
     */
    ConfigurationManager getConfigurationManager();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    /**
     * AutoDetectDeviceManager returns isCommunicationTypeSupportedByPreferredDevices here, after
     * storing the handler and preparing its communication manager.
     */
    boolean initialize(Context context, DeviceStatusHandler handler);

    boolean initialize(Context context, DeviceStatusHandler handler, CalibrationParameters calibrationParameters);

    boolean initialize(Context context, boolean paired, DeviceStatusHandler handler);

    boolean initialize(Context context, boolean paired, int scanDuration, DeviceStatusHandler handler);

    boolean initialize(Context context, Boolean paired, DeviceStatusHandler handler, LedPairingCallback pairingCallback);

    boolean initialize(Context context, Boolean paired, int scanDuration, String tag, DeviceStatusHandler handler,
            LedPairingCallback pairingCallback) throws IOException;

    boolean initialize(Context context, boolean paired, int scanDuration, String tag, DeviceStatusHandler handler)
            throws IOException;

    boolean initialize(Context context, boolean paired, int scanDuration, String tag, boolean scanContinuously,
            DeviceStatusHandler handler) throws IOException;

    void stopInitialization();

    boolean isReady();

    /**
     * The boolean form reports its outcome synchronously. AutoDetectDeviceManager always returns
     * true from it.
     */
    boolean release();

    /**
     * Completion arrives through ReleaseHandler.done. AutoDetectDeviceManager keeps its model
     * manager until that call comes.
     */
    void release(ReleaseHandler releaseHandler);

    /**
     * Results reach the SearchListener. The auto-detecting manager only calls onDiscoveryComplete,
     * with nothing found.
     */
    void searchDevices(Context context, SearchListener listener);

    void searchDevices(Context context, Boolean searchBluetooth, SearchListener listener);

    void searchDevices(Context context, Boolean searchBluetooth, Long timeoutMillis, SearchListener listener);

    void searchDevices(Context context, Boolean stopOnFirst, Long timeoutMillis, Short lowRssi, Short highRssi,
            SearchListener listener);

    void searchDevices(Context context, Boolean stopOnFirst, Long timeoutMillis, Short lowRssi, Short highRssi,
            List<CommunicationType> communicationTypes, SearchListener listener);

    void cancelSearch();

    void getAlreadyPairedDevices(Context context, String nameFilter, DeviceResponseHandler handler);

    /**
     * Each command replies with a Parameter-keyed map. When the command is unsupported, the
     * auto-detecting manager's map holds ResponseCode Error and ErrorCode NOT_SUPPORTED_BY_READER.
     */
    void enableFirmwareUpdateMode(DeviceResponseHandler handler);

    void updateFirmware(String firmwarePath, int attempts, DeviceResponseHandler handler);

    void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler);

    void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler handler);

    void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Set<LanguageCode> languages,
            Boolean showPaymentType, Byte applicationServerTypeId, Byte preferredInterface, DeviceResponseHandler handler);

    void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Byte applicationTypeId,
            Byte interfaceId, DeviceResponseHandler handler);

    void generateBeep(DeviceResponseHandler handler);

    void getDeviceCapabilities(DeviceResponseHandler handler);

    void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler);

    void requestPairing(AudioJackPairingListener listener);

    void requestPairing(AudioJackPairingListenerWithDevice listener);

    /**
     * isMatching is a boxed Boolean and may be null; the auto-detecting manager passes it through
     * unchanged.
     */
    void confirmPairing(Boolean isMatching);
}
