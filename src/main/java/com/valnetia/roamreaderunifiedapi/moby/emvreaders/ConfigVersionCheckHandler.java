/*
 * Wraps the caller's DeviceStatusHandler so that, when checking is enabled, a connection is
 * reported only after the reader's dynamic configuration version has been compared with the
 * supplied JSON and, on a mismatch, reprovisioned. Disconnect and error events pass straight
 * through to the wrapped handler.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;

class ConfigVersionCheckHandler implements DeviceStatusHandler {
    final MobyReader reader;
    final boolean checkConfigVersion;
    final String configJson;
    final DeviceStatusHandler statusHandler;

    ConfigVersionCheckHandler (final MobyReader reader, final boolean checkConfigVersion, final String configJson, final DeviceStatusHandler statusHandler) {
        this.reader = reader;
        this.checkConfigVersion = checkConfigVersion;
        this.configJson = configJson;
        this.statusHandler = statusHandler;
    }

    @Override
    public void onConnected() {
        if (checkConfigVersion) {
            //Check the client provided configJson against the one on the device
            //and upload a provisioning if its different
            reader.busy = true;
            reader.getFirmwareVersion(FirmwareComponentType.DynamicConfiguration,new ConfigVersionResponseHandler(this));
        } else {
            // With checking off, the connection is reported to the wrapped handler at once.
            statusHandler.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        statusHandler.onDisconnected();
    }

    @Override
    public void onError(String errorMessage) {
        statusHandler.onError(errorMessage);
    }
}
