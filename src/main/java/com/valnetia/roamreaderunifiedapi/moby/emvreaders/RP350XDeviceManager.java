/*
 * Adapts the shared Moby reader base to an audio-jack reader. Every search reports one fixed
 * audio-jack device. Unsupported features become NOT_SUPPORTED_BY_READER errors or not-supported
 * controls. Supported commands are built as hex strings, run by RuaCommand on the communication
 * manager, and their replies reach the caller through DeviceResponseCommandCallback. initialize
 * stores the application context and registers the headset plug receiver, and release unregisters
 * it with that stored context; isRegisteredForHeadsetPlugStateUpdates keeps the two paired across
 * repeated calls.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Implementation of methods for handling EMV payment transactions
 * on the RP350X.
 */
public final class RP350XDeviceManager extends MobyReader implements TransactionManager {


    /**
     * Lets the caller supply the transport; every command built in this class executes on this
     * manager.
     */
    public RP350XDeviceManager(BaseCommunicationManager communicationManager)
    {
        super();
        this.communicationManager = communicationManager;
    }

    public RP350XDeviceManager()
    {
        // Without an argument, the reader talks through a new MobyCommunicationManager.
        this(new MobyCommunicationManager());
    }


    @Override
    public void changeSystemLanguage(LanguageCode strategy, DeviceResponseHandler deviceResponseHandler) {

        // Not supported.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    @Deprecated
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode languageCode, Set<LanguageCode> languages, Boolean showPaymentType, Byte applicationServerTypeId, Byte preferredInterface, DeviceResponseHandler deviceResponseHandler) {
        // This overload is rejected whatever its arguments are, and no command is sent.
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    @Deprecated
    public void setUserInterfaceOptions(Integer promptTimeout, LanguageCode language, Byte applicationTypeId, Byte interfaceId, DeviceResponseHandler deviceResponseHandler) {
        // The millisecond timeout must fit the four hex digits used below. For example, 65 s gives
        // 65000 (0xFDE8) and passes, while 66 s gives 66000, which exceeds 0xFFFF and is rejected.
        // interfaceId may only be 0 or 1, and both values must be non-null to unbox.
        if (promptTimeout * 1000 > 0xFFFF
                || (interfaceId != 0 && interfaceId != 1))
        {
            // Bad Parameter.
            EnumMap<Parameter, Object> commandResponse = new EnumMap<Parameter, Object>(Parameter.class);
            commandResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            commandResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            commandResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            // The error reply is posted to the handler on the UI thread, and the early return
            // skips sending anything to the reader.
            postResponseOnUiThread(deviceResponseHandler, commandResponse);

            return;
        }

        // For example, 30 s becomes 30000, which is formatted as "7530".
        String timeout = String.format("%04X", promptTimeout * 1000); // Timeout is given in seconds; the command takes milliseconds.

        // Get the coded values as hex strings.
        String languageString = language.getISO689CodeInHex();
        // Each Byte becomes exactly two hex characters, e.g. 1 gives "01".
        String appTypeId = String.format("%02X", applicationTypeId);
        String interfaceIdString = String.format("%02X", interfaceId);

        // Assemble the remaining value which will be a 2-byte length and the tag/value.
        String tagValue = timeout + languageString + appTypeId + interfaceIdString;
        // The length prefix counts bytes, not characters, so the hex length is halved: a
        // 14-character tagValue gets the prefix "0007".
        String value = String.format("%04X%s", tagValue.length()/2, tagValue);
        String command = "FF810600" + value + "00"; // Tag, value and a trailing zero byte.

        RuaCommand commandUtil = new RuaCommand(Command.ConfigureUserInterfaceOptions, command, mTimeout);

        // The reply arrives asynchronously; the callback forwards it to deviceResponseHandler.
        commandUtil.execute(communicationManager, new DeviceResponseCommandCallback(deviceResponseHandler));
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, SearchListener searchListener) {
        // Only 1 possible device.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        // Completion is signalled right after the single discovery, still on the caller's thread.
        searchListener.onDiscoveryComplete();
    }



    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // This overload and the three below all delegate to the three-argument search, ignoring
        // timeouts, retries and requested communication types.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopOnFirst, Long retryDelay, Short maxRetries, Short connectionTimeout, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopOnFirst, Long retryDelay, Short maxRetries, Short connectionTimeout, List<CommunicationType> requestedCommTypes, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean searchBluetooth, Long overallTimeout, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        // Beep and capability reads reuse the same mTimeout as the other commands in this class.
        RuaCommand commandUtil = new RuaCommand(Command.GenerateBeep, MobyCommandHelper.getGenerateBeepCommand(), mTimeout);
        commandUtil.execute(communicationManager, new DeviceResponseCommandCallback(deviceResponseHandler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        RuaCommand commandUtil = new RuaCommand(Command.ReadCapabilities, MobyCommandHelper.getReadCapabilitiesCommand(), mTimeout);
        commandUtil.execute(communicationManager, new DeviceResponseCommandCallback(deviceResponseHandler));
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        // Of the interface and feature checks, only the audio jack is reported as supported.
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write("RP350XDeviceManager", "initialize");

        // Just in case, unregister for the status updates.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);

        // The application context is kept rather than the caller's, because release later
        // unregisters the receiver with this stored value.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = deviceStatusHandler;

        // Raise the volume and register for headset plug events.
        raiseVolume();
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        // The flag is set only after registration, so release and a later initialize know there is
        // a receiver to remove.
        isRegisteredForHeadsetPlugStateUpdates = true;

        // The base class receives the caller's original context, not the stored application
        // context.
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");

        // The receiver is unregistered only if it was registered, and clearing the flag makes a
        // second release skip unregistering.
        if (isRegisteredForHeadsetPlugStateUpdates) unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = false;

        return super.release();
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Display and keypad requests get the base class's not-supported controls.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        // searchDevices also uses this type when it builds the reported Device.
        return DeviceType.RP350x;
    }
}
