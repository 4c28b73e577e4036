/*
 * Value-added-services modes: five constants with no wire value attached here.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Value-added-services mode.
 */
public enum VasMode {
    VASOnly,
    DualMode,
    PayOnly,
    SignUp,
    Single;
}
