package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY5500DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY6500DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY9500DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.RP45USBDeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.RP750XDeviceManager;

/**
 * Entry point of the SDK: hands out the device manager of a reader model.
 */
public class RoamReaderUnifiedAPI {

    /** Responses, progress and status events reach the app on the main looper. */
    private static final boolean POST_RESPONSE_ON_UI_THREAD = true;

    /**
     * AutoDetectDeviceManager reads this. It is always true, so callbacks made off the main thread
     * are posted to the main looper.
     */
    public static boolean postResponseOnUIThread() {
        return POST_RESPONSE_ON_UI_THREAD;
    }

    /**
     * A new manager for the model, with its own communication manager; null for G4x (its manager
     * is not part of this code) and UNKNOWN.
     */
    public DeviceManager getDeviceManager(DeviceType deviceType) {
        // Every call makes a new communication manager, so two managers from here never share a
        // link.
        return createDeviceManager(deviceType, new MobyCommunicationManager());
    }

    /** A new manager for the model over the given communication manager (an open link is kept). */
    static DeviceManager createDeviceManager(DeviceType deviceType, BaseCommunicationManager communicationManager) {
        // A null deviceType throws NullPointerException in the switch. Package-private so
        // AutoDetectDeviceManager can pass the communication manager it already has.
        switch (deviceType) {
            case MOBY3000:
                return new MOBY3000DeviceManager(communicationManager);
            case MOBY5500:
                return new MOBY5500DeviceManager(communicationManager);
            case MOBY6500:
                return new MOBY6500DeviceManager(communicationManager);
            case MOBY8500:
                return new MOBY8500DeviceManager(communicationManager);
            case MOBY9500:
                return new MOBY9500DeviceManager(communicationManager);
            case RP350x:
                return new RP350XDeviceManager(communicationManager);
            case RP450c:
                return new RP450cDeviceManager(communicationManager);
            case RP45BT:
                return new RP45BTDeviceManager(communicationManager);
            case RP45USB:
                return new RP45USBDeviceManager(communicationManager);
            case RP750x:
                return new RP750XDeviceManager(communicationManager);
            // G4x, UNKNOWN and any type without a case above return null, so callers must check
            // for null.
            default:
                return null;
        }
    }
}
