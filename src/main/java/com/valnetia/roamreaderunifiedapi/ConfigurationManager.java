package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Selects the reader to use and reads or changes its configuration.
 */
public interface ConfigurationManager {
    void activateDevice(Device device);

    void readVersion(DeviceResponseHandler handler);

    void performJsonProvisioningString(String json, DeviceResponseHandler handler);

    void selectE2EKey(int obfuscationLevel, DeviceResponseHandler handler);
}
