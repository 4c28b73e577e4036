/*
 * Represents an RP45 reader reached over USB by answering the shared base manager's capability
 * questions with fixed values. USB and NFC are reported as supported, and Bluetooth and audio jack
 * as unsupported. The display and keypad getters return the base class's not-supported controls.
 * Only RKI support is worked out at call time, from the communication type in use.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

/**
 * This is the manager class for RP45 use via a USB interface.
 */
public final class RP45USBDeviceManager extends BaseDeviceManager {

    /**
     * Delegates to the injecting constructor, so both constructors leave the inherited
     * communicationManager field set.
     */
    public RP45USBDeviceManager() {
        this(new MobyCommunicationManager());
    }

    /**
     * Stores whatever manager is passed, so callers can supply a communication layer other than
     * the default one.
     */
    public RP45USBDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsRKI() {
        // RKI is not supported over the audio jack
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45USB;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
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
     * Adds nothing to the base release; this class holds no resources of its own.
     */
    @Override
    public boolean release() {
        return super.release();
    }
}
