package com.valnetia.roamreaderunifiedapi.data;

import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader found by a search or attached over USB. The identifier is what the transport opens
 * (Bluetooth address, USB device name).
 */
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    /** A USB reader; both name and identifier are the UsbManager device name (its device list key). */
    public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice) {
        return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(), usbDevice.getDeviceName());
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
