package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;

/**
 * Events of opening and closing the link to a reader.
 */
public interface ConnectionCallback {
    void onOpenSuccess();

    /**
     * A failed open reports a DeviceStatus, such as OPEN_DEVICE_FAILED.
     */
    void onOpenError(DeviceStatus status);

    void onClose(String message);
}
