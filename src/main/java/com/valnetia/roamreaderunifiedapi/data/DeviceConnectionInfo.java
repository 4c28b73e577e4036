package com.valnetia.roamreaderunifiedapi.data;

/**
 * What an open needs: the device, optional audio calibration, and the transport channel
 * (0 audio jack, 1 Bluetooth, 2 USB HID, 3 USB TLV) that the connection behaviour sets.
 */
public class DeviceConnectionInfo {
    /** Seconds a Bluetooth open may take before it is broken off (BluetoothManager counts seconds). */
    private static final int BLUETOOTH_CONNECTION_TIMEOUT = 30;

    private final Device device;
    private final CalibrationParameters calibrationParameters;
    /**
     * Starts at 0 (audio jack) until the connection behaviour calls setCommunicationChannel.
     */
    private int communicationChannel;

    public DeviceConnectionInfo(Device device) {
        this(device, null);
    }

    /**
     * calibrationParameters may be null; the one-argument constructor passes null.
     */
    public DeviceConnectionInfo(Device device, CalibrationParameters calibrationParameters) {
        this.device = device;
        this.calibrationParameters = calibrationParameters;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    public int getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(int communicationChannel) {
        this.communicationChannel = communicationChannel;
    }

    /**
     * Always the same 30 seconds; nothing here changes it.
     */
    public int getBluetoothConnectionTimeout() {
        return BLUETOOTH_CONNECTION_TIMEOUT;
    }
}
