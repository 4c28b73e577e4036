package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

import java.util.HashMap;

/**
 * Holder of the swipe reply callback that BbposCommunicationAdapter answers. The G4x swiper's own
 * device manager is not part of this code; RoamReaderUnifiedAPI hands out none for DeviceType.G4x.
 */
public final class G4XDeviceManager {

    /**
     * The private constructor means this class is never instantiated; it only holds the nested
     * callback type.
     */
    private G4XDeviceManager() {
    }

    /** A command callback that also takes the decoded swipe as the swiper library's map. */
    public abstract static class BbposCommandCallback implements CommandCallback {
        /**
         * Receives the swipe map instead of the byte[] that CommandCallback's onSuccess carries.
         */
        public abstract void onSuccess(Command command, HashMap swipeData);
    }
}
