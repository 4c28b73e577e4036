// Stand-in for usb-serial-for-android (com.github.mik3y, not on Maven Central): one serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * The library's interface has more members, such as getDriver.
 */
public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;
    int PARITY_EVEN = 2;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    int read(byte[] dest, int timeout) throws IOException;

    void close() throws IOException;
}
