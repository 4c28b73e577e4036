package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the readers a search finds.
 */
public interface SearchListener {
    void onDeviceDiscovered(Device device);

    /**
     * Carries no device; found readers arrive only through onDeviceDiscovered.
     */
    void onDiscoveryComplete();
}
