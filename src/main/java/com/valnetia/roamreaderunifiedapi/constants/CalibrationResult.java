package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of an audio link calibration.
 */
public enum CalibrationResult {
    Succeeded,
    Failed,
    /**
     * Interrupted is kept apart from Failed; both arrive through CalibrationListener.onComplete.
     */
    Interrupted;
}
