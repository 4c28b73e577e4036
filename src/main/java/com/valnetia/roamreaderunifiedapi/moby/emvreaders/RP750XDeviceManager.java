/*
 * Represents the RP750x reader and inherits its Bluetooth, keypad and display handling from
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay. It adds only the device type and capability
 * answers, with Bluetooth, audio jack, USB and NFC all reported as supported. RKI support is the
 * one answer that depends on which link is active.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

/**
 * This is the manager class for RP750x.
 */
public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    /**
     * Delegates so the communication manager is always set through one constructor.
     */
    public RP750XDeviceManager() {
        this(new MobyCommunicationManager());
    }

    public RP750XDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    /**
     * Unlike the fixed flags below, this is computed on each call, so it turns false whenever the
     * active link is the audio jack that supportsAudioJackInterface allows.
     */
    @Override
    protected boolean supportsRKI() {
        // RKI is not supported over the audio jack
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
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
     * Adds nothing to the base release.
     */
    @Override
    public boolean release() {
        return super.release();
    }
}
