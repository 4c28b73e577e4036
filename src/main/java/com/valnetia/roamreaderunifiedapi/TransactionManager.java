package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Runs the EMV transaction commands; the map's Parameter.Command names the command.
 */
public interface TransactionManager {
    /**
     * Returns nothing; the reply and any progress for this command reach handler.
     */
    void sendCommand(Map<Parameter, Object> parameters, DeviceResponseHandler handler);
}
