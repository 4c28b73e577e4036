package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Reports the link state of the activated reader.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    /**
     * Errors arrive as text only; no ErrorCode is passed here.
     */
    void onError(String message);
}
