package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

/**
 * Base of the Moby models that connect over Bluetooth or USB; all behaviour is MobyReader's.
 */
public abstract class BaseDeviceManager extends MobyReader {
}
