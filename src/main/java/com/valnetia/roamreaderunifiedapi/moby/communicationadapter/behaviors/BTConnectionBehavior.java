/*
 * Connection strategy that writes channel 1 into the given DeviceConnectionInfo and then asks the
 * adapter to open with it, passing the callback straight through.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class BTConnectionBehavior implements ConnectionBehavior {

    @Override
    public void connect(CommunicationAdapterInterface communicationAdapter, DeviceConnectionInfo connectionInfo,
            ConnectionCallback callback) {
        // channel 1: bluetooth
        connectionInfo.setCommunicationChannel(1);
        // The channel is written into the caller's object itself, so it stays set for later uses
        // of that object, and the open's result reaches the caller only through the callback.
        communicationAdapter.open(connectionInfo, callback);
    }
}
