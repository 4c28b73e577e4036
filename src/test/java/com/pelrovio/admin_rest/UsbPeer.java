/*
 * Shadows UsbDeviceConnection under Robolectric so that both bulkTransfer overloads go to whatever
 * Peer a test has stored in the static field. With no peer stored, a transfer returns -1. attach
 * builds a UsbDevice with one vendor-specific interface holding the given endpoints and registers
 * it on the shadow UsbManager with permission granted. bulkIn and bulkOut make the bulk endpoints
 * to pass to it.
 */
package com.pelrovio.admin_rest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A USB device on Robolectric's UsbManager whose bulk transfers (OUT and IN, which the stock
 * shadow does not answer) go to a peer.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPeer extends ShadowUsbDeviceConnection {
    /**
     * Implemented by the test; its return value goes straight back to the caller of bulkTransfer.
     */
    interface Peer {
        /** OUT: takes bytes and returns the count; IN: fills buffer and returns the count, or -1 on timeout. */
        int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length);
    }

    /**
     * Volatile, so a peer stored on the test thread is seen by transfers made on other threads.
     */
    static volatile Peer peer;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // Read once into a local, so the null check and the call use the same peer even if the
        // field changes in between.
        Peer current = peer;
        // The timeout is not passed on; without a peer the caller gets -1, the same value the Peer
        // contract uses for a timeout.
        return current == null ? -1 : current.transfer(endpoint, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The offsetless overload starts at 0: bulkTransfer(ep, buf, 8, t) reaches the peer as
        // offset 0, length 8.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Attaches a device with one interface of the given bulk endpoints, permission granted. */
    public static UsbDevice attach(Context context, String name, int vendor, int product, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "peer", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "peer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Maker", "Peer", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The serial is derived from the product id, e.g. product 24577 gives
                        // "P24577".
                        return "P" + product;
                    }
                });
        // The true argument grants permission, so the app can open the device without a permission
        // prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static UsbEndpoint bulkIn(int address) {
        // Setting bit 0x80 marks the endpoint as IN: address 1 becomes 0x81. Max packet size is
        // 64, interval 0.
        return new UsbEndpoint(0x80 | address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    static UsbEndpoint bulkOut(int address) {
        // Without the 0x80 bit the endpoint direction is OUT.
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }
}
