/*
 * Sends receipt bytes to the first attached USB device whose vendor and product IDs
 * UsbPrinterProtocol accepts, asking the user for USB permission when needed. connectToPrinter
 * registers one receiver for the permission result and for attach and detach events, then starts
 * at most one permission request at a time. print runs each job on a single background thread that
 * opens the device, claims the interface that owns the first bulk OUT endpoint, and streams the
 * data in chunks. The result is posted back on the UI thread. After release, no new work starts
 * and callbacks are dropped.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Best-effort sender of receipt bytes to a supported USB printer over its first bulk OUT endpoint. */
final class UsbReceiptPrinter {
    /**
     * Called on the UI thread with the result of one print job; it is not called if release has
     * run by the time the job finishes.
     */
    interface Callback { void complete(boolean printed); }

    /**
     * The same action names the permission PendingIntent and the receiver filter, so the
     * permission result comes back to the receiver below.
     */
    private static final String ACTION = "site.openpos.pos.USB_PERMISSION_PRINTER";
    /** Per-process denials. Attach/detach clears the printer that reconnected; process death clears all. */
    private static final Set<String> denied = new HashSet<>();
    private final Activity activity;
    private final UsbManager manager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Registration state, together with pending, is read and changed from the UI thread and the
     * receiver.
     */
    private boolean registered;
    /**
     * Volatile because the worker thread checks it between chunks to abandon a transfer after
     * release.
     */
    private volatile boolean released;
    /**
     * Name of the device with a permission request in flight; while it is non-null, no further
     * request is made, so the user sees one dialog at a time.
     */
    private String pending;

    UsbReceiptPrinter(Activity activity) {
        this.activity = activity;
        manager = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
    }

    private static boolean supported(UsbDevice device) {
        return device != null && UsbPrinterProtocol.supported(device.getVendorId(), device.getProductId());
    }

    /**
     * Returns the first supported device in the manager's device list, or null when there is none
     * or the USB service is unavailable.
     */
    private UsbDevice findDevice() {
        if (manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (supported(device)) return device;
        }
        return null;
    }

    /**
     * Safe to call repeatedly: the receiver is registered only once. A request is skipped if
     * permission is already held, the user denied it earlier in this process, or another request
     * is pending.
     */
    void connectToPrinter() {
        if (released || manager == null) return;
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            registered = true;
        }
        UsbDevice device = findDevice();
        if (device != null && !manager.hasPermission(device) && !denied.contains(device.getDeviceName())
                && pending == null) {
            pending = device.getDeviceName();
            // The system adds the device and grant extras to this PendingIntent, so it must be
            // mutable on Android 12 and later.
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent intent = PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION).setPackage(activity.getPackageName()), mutable);
            try {
                manager.requestPermission(device, intent);
            } catch (RuntimeException e) {
                // Clearing pending lets a later call try the request again.
                pending = null;
                Log.w("USBPrinter", "USB permission request failed", e);
            }
        }
    }

    void print(byte[] data, Callback callback) {
        // Reports failure at once, on the caller's thread, without queueing work.
        if (released) { callback.complete(false); return; }
        connectToPrinter();
        // The single-thread executor makes print jobs run one after another, so two receipts never
        // share the device.
        worker.execute(() -> {
            boolean sent;
            try { sent = !released && writeReceipt(data); }
            catch (RuntimeException e) { sent = false; Log.w("USBPrinter", "USB print failed", e); }
            final boolean result = sent;
            activity.runOnUiThread(() -> { if (!released) callback.complete(result); });
        });
    }

    /**
     * Opens a new connection for each receipt and uses only the first bulk OUT endpoint found
     * across the interfaces. It returns false if no printer is present, permission is missing, or
     * the open or claim fails.
     */
    private boolean writeReceipt(byte[] data) {
        UsbDevice device = findDevice();
        if (device == null || !manager.hasPermission(device)) return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint out = iface.getEndpoint(j);
                if (out.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
                        || out.getDirection() != UsbConstants.USB_DIR_OUT) continue;
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) return false;
                boolean claimed = false;
                try {
                    claimed = connection.claimInterface(iface, true);
                    if (!claimed) return false;
                    // The whole transfer is bounded to thirty seconds so a stalled printer
                    // cannot hold the single worker indefinitely.
                    long deadline = SystemClock.elapsedRealtime() + 30_000;
                    boolean sent = UsbPrinterProtocol.send(data, (chunk, offset, length) ->
                            released || SystemClock.elapsedRealtime() >= deadline ? -1 :
                                    connection.bulkTransfer(out, chunk, offset, length, 5_000));
                    Log.i("USBPrinter", "receipt bytes=" + data.length
                            + " endpoint=" + out.getAddress() + " sent=" + sent);
                    return sent;
                } finally {
                    // The nested finally closes the connection even if releasing the interface
                    // throws.
                    try {
                        if (claimed) connection.releaseInterface(iface);
                    } finally {
                        connection.close();
                    }
                }
            }
        }
        return false;
    }

    void release() {
        // Set first so a running transfer stops at its next chunk. shutdownNow also interrupts the
        // worker and discards queued jobs.
        released = true;
        if (registered) activity.unregisterReceiver(receiver);
        registered = false; pending = null; worker.shutdownNow();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice changed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!supported(changed)) return;
            String name = changed.getDeviceName();
            String action = intent.getAction();
            if (ACTION.equals(action)) {
                // Ignores results for any device other than the one this instance asked about.
                if (!name.equals(pending)) return;
                pending = null;
                // A refusal is remembered by device name, so connectToPrinter does not ask again
                // until that device is reattached or detached.
                if (!manager.hasPermission(changed)) denied.add(name);
                Log.i("USBPrinter", "USB permission granted=" + manager.hasPermission(changed));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                denied.remove(name);
                if (name.equals(pending)) pending = null;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // A newly attached printer gets a new chance and an immediate permission request
                // if it needs one.
                denied.remove(name);
                connectToPrinter();
            }
        }
    };
}
