package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Where the card application is selected.
 */
public enum ApplicationSelectionOption {
    External,
    PinPad;
}
