/*
 * Device manager reporting DeviceType.MOBY6500. It declares Bluetooth, USB, NFC and RKI support
 * but no audio jack, and leaves all other behaviour to the keypad-and-display base class.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

public final class MOBY6500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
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

    @Override
    protected boolean supportsRKI() {
        return true;
    }

    public MOBY6500DeviceManager() {
        this(new MobyCommunicationManager());
    }

    /**
     * Lets a caller supply the communication manager; the no-argument constructor passes a new
     * MobyCommunicationManager.
     */
    public MOBY6500DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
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
        return DeviceType.MOBY6500;
    }
}
