/*
 * Callbacks for one audio calibration run: numeric progress and free-text information while it
 * runs, then a single CalibrationResult with the CalibrationParameters it produced.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Progress and result of an audio link calibration.
 */
public interface CalibrationListener {
    void onProgress(double progress);

    void onComplete(CalibrationResult result, CalibrationParameters parameters);

    void onInformation(String information);
}
