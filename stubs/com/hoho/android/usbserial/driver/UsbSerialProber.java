// Stand-in for usb-serial-for-android (com.github.mik3y, not on Maven Central): its prober, here with no known chip.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    /** Null: this stand-in carries no driver table. */
    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        // Always null; the library matches known chip vendor and product ids.
        return null;
    }
}
