/*
 * Device manager reporting DeviceType.MOBY9500, built on the keypad-and-display base class. It
 * declares Bluetooth, USB and NFC support but no audio jack, and its RKI support depends on the
 * active connection. It also overrides changeSystemLanguage to send a language-change command
 * built from the chosen LanguageCode.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

public final class MOBY9500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    /**
     * RKI is supported on every connection type except AudioJack, so the answer can change when
     * the activated device changes.
     */
    @Override
    protected boolean supportsRKI() {
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    public MOBY9500DeviceManager() {
        this(new MobyCommunicationManager());
    }

    /**
     * Lets a caller supply the communication manager; the no-argument constructor passes a new
     * MobyCommunicationManager.
     */
    public MOBY9500DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * Inserts the language's command fragment between a fixed prefix and suffix; a fragment "AB"
     * gives "FF89030101AB00". The command runs with mTimeout, and DeviceResponseCommandCallback
     * passes the reply to the caller's handler.
     */
    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler callback) {
        String command = String.format("FF89030101%s00", languageCode.getSystemLanguageCommand());
        new RuaCommand(Command.ChangeSystemLanguage, command, mTimeout).execute(communicationManager, new MobyReader.DeviceResponseCommandCallback(callback));
    }

    /**
     * Adds nothing to the base release and returns its result.
     */
    @Override
    public boolean release() {
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY9500;
    }

}
