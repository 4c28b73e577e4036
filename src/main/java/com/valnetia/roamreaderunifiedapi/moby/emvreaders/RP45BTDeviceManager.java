package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

/**
 * Manager for a reader without audio jack support. It offers NFC, USB and Bluetooth only, and has
 * no display or keypad control.
 */
public final class RP45BTDeviceManager extends BaseDeviceManager {

    public RP45BTDeviceManager() {
        this(new MobyCommunicationManager());
    }

    /**
     * C'tor.
     *
     * @param communicationManager the communication interface to the reader.
     */
    public RP45BTDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45BT;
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
    protected boolean supportsAudioJackInterface() { return false; }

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
        // Audio is not supported on this reader, so this is true on every interface it can use.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    /**
     * Released resources by this device manager.
     */
    @Override
    public boolean release() {
        return super.release();
    }
}
