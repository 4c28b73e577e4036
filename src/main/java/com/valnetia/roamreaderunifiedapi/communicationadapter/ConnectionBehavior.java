package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * How a link is opened (which channel, which steps before it is ready).
 */
public interface ConnectionBehavior {
    /**
     * Drives the given adapter to open the link and reports through callback.
     */
    void connect(CommunicationAdapterInterface communicationAdapter, DeviceConnectionInfo connectionInfo, ConnectionCallback callback);
}
