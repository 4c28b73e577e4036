package com.valnetia.roamreaderunifiedapi.data;

import com.alnolix.emv.comm.api.CommParameter;

/**
 * Audio link parameters found by a calibration, reused when the link is opened again.
 */
public class CalibrationParameters {
    private final CommParameter params;

    /**
     * The reference is stored as given. DeviceConnectionInfo also accepts null here, meaning no
     * calibration.
     */
    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
