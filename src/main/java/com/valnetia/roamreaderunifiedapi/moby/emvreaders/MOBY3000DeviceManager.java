/*
 * Manager for the MOBY3000 reader. It reports Bluetooth and USB as supported, and audio jack, NFC
 * and RKI as unsupported. It returns the not-supported keypad and display controls, and it sends
 * commands through a MobyCommunicationManager unless another communication manager is passed in.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;

/**
 * The Class MOBY3000DeviceManager.
 */
public class MOBY3000DeviceManager
    extends BaseDeviceManager
    implements TransactionManager
{

    /**
     * Instantiates a new moby3000 device manager.
     *
     * @param communicationManager the communication manager
     */
    public MOBY3000DeviceManager(BaseCommunicationManager communicationManager)
    {
        super();
        // Set after super() so the inherited field holds the injected manager the parent's command
        // paths use.
        this.communicationManager = communicationManager;
    }


    public MOBY3000DeviceManager()
    {
        // Default wiring: a fresh MobyCommunicationManager per device manager.
        this(new MobyCommunicationManager());
    }


    @Override
    public DisplayControl getDisplayControl()
    {
        // This class extends BaseDeviceManager rather than the keypad-and-display base, so display
        // requests get the not-supported control.
        return getNotSupportedDisplayControl();
    }


    @Override
    protected boolean supportsAudioJackInterface()
    {
        return false;
    }


    @Override
    protected boolean supportsBluetoothInterface()
    {
        return true;
    }


    @Override
    protected boolean supportsNFC()
    {
        return false;
    }


    @Override
    protected boolean supportsRKI()
    {
        return false;
    }


    @Override
    protected boolean supportsUSBInterface()
    {
        return true;
    }


    @Override
    public KeyPadControl getKeypadControl()
    {
        return getNotSupportedKeyPadControl();
    }


    @Override
    public DeviceType getType()
    {
        return DeviceType.MOBY3000;
    }


    @Override
    public boolean release()
    {
        // Adds nothing to the parent's release and returns its result unchanged.
        return super.release();
    }
}
