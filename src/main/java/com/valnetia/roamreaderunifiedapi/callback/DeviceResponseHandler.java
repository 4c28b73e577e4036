package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the parsed reply of a reader command and the progress events before it.
 */
public interface DeviceResponseHandler {
    /**
     * Keys are Parameter constants, the same enum used to build the request.
     */
    void onResponse(Map<Parameter, Object> response);

    void onProgress(ProgressMessage progressMessage, String additionalMessage);
}
