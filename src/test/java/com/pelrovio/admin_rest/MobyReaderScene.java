package com.pelrovio.admin_rest;

import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.data;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * A MOBY5500 (serial 55000123, CL1 production hardware) on USB that answers the app's identity,
 * version, battery, firmware and provisioning commands; its versions change once a firmware
 * download ends. Also resets the app's reader singletons between tests.
 */
final class MobyReaderScene {
    /**
     * Replaced by replug, so read this field again after a replug rather than keeping the old
     * peer.
     */
    UsbReaderPeer peer;
    /**
     * Volatile because the peer's scripts read and change these on the transport's threads while
     * tests read them elsewhere.
     */
    volatile String software = "1202.05", config = "3.10", battery = "5501";
    volatile boolean downloaded;

    /**
     * Static fields outlive a test, so every singleton field the app sets is put back to its
     * starting value before the new peer exists.
     */
    MobyReaderScene(Context context) throws Exception {
        reset(MobySession.class, null, "reader", null);
        reset(MobySession.class, null, "releasing", false);
        reset(MobySession.class, null, "paymentHost", null);
        // The lease and the prompt are shared instances, so their fields are reset in place rather
        // than replacing the objects.
        Object lease = field(MobySession.class, "lease").get(null);
        reset(ReaderSessionLease.class, lease, "owner", null);
        reset(ReaderSessionLease.class, lease, "maintenance", false);
        reset(MobyFirmwareController.class, null, "instance", null);
        Object prompt = field(MobyFirmwarePrompt.class, "INSTANCE").get(null);
        for (String name : new String[] {"controller", "dialog", "badge", "key"}) reset(MobyFirmwarePrompt.class, prompt, name, null);
        reset(MobyFirmwarePrompt.class, prompt, "started", false);
        reset(MobyFirmwarePrompt.class, prompt, "minimized", false);
        ((java.util.Set<?>) field(MobyFirmwarePromptPolicy.class, "ignored").get(field(MobyFirmwarePrompt.class, "policy").get(prompt))).clear();
        // the USB driver keeps the paths it opened in a static set; an unplugged reader is never closed there
        ((java.util.Set<?>) field(com.alnolix.usb.driver.UsbDeviceDriver.class, "pairedDevices").get(null)).clear();
        // commit() rather than apply() so the reader type is written before the peer and the app
        // read it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("card_reader_type", "10").commit();
        peer = new UsbReaderPeer(context);
        peer.script = this::answer;
        peer.hidScript = message -> {
            if (message.equals("80")) return ByteUtils.hexString2Bytes("8001");
            if (message.startsWith("70")) return ByteUtils.hexString2Bytes("7000000000");
            if (message.equals("06461004")) return ByteUtils.hexString2Bytes("064605");
            if (message.equals("0642")) return ByteUtils.hexString2Bytes("0642");
            if (message.startsWith("0000")) return ByteUtils.hexString2Bytes("0605");
            // Only this message changes the versions, so the app sees new versions only after the
            // download's last step.
            if (message.equals("6055555555")) {
                // the new firmware carries its own configuration
                software = "1202.07";
                config = "3.12";
                downloaded = true;
                return ByteUtils.hexString2Bytes("6005");
            }
            return null;
        };
    }

    private List<byte[]> answer(String apdu) {
        switch (apdu) {
            // Fixed-width fields padded with spaces: 16 + 8×64 + 3×10 + 32 + 19 = 609 ASCII
            // characters (1218 hex digits) before the 9000 status.
            case "FF00010000": return List.of(data(hex(pad("MOBY5500-8803", 16) + pad("BOOT", 64) + pad("CTRL", 64)
                    + pad("USER", 64) + pad("EMV", 10) + pad("KEY", 10) + pad("PED", 10) + pad("FONT", 64)
                    + pad("A", 64) + pad("B", 64) + pad("C", 64) + pad("D", 64) + pad(UsbReaderPeer.SERIAL, 32)
                    + pad("00:11:22:33:44:55", 19)) + "9000"));
            case "FF00020000": return List.of(data("6D00"));
            // The version is hex-encoded inside the JSON and the JSON is hex-encoded again, e.g.
            // "1202.05" becomes the name "313230322E3035".
            case "FF88090400": return List.of(data(hex("{\"static\":{\"name\":\"" + hex(software) + "\"}}") + "9000"));
            case "FF88090500": return List.of(data(hex("{\"dynamic\":{\"name\":\"" + hex(config) + "\"}}") + "9000"));
            // battery goes out as hex digits as they stand, not through hex(), unlike the
            // versions.
            case "FF88000100": return List.of(data(battery + "9000"));
            // Any other command gets a bare 9000 status.
            default: return List.of(data("9000"));
        }
    }

    void stop() {
        peer.stop();
    }

    /** The reader unplugged: its USB device is gone and the detach is broadcast. */
    void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(UsbManager.class)).removeUsbDevice(peer.device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, peer.device));
    }

    /** The reader plugged in again: a new USB device (next device path) with the same serial and answers. */
    void replug(Context context) {
        // The old peer is stopped before the new one takes over; script is this::answer, so
        // versions already changed by a download carry over.
        UsbReaderPeer old = peer;
        old.stop();
        // A different device path, so the driver and the app see a new device rather than the one
        // that was detached.
        peer = new UsbReaderPeer(context, "/dev/bus/usb/001/003");
        peer.script = old.script;
        peer.hidScript = old.hidScript;
    }

    /**
     * Pads with spaces up to width and never truncates; longer text shifts every later field.
     */
    private static String pad(String text, int width) {
        StringBuilder result = new StringBuilder(text);
        while (result.length() < width) result.append(' ');
        return result.toString();
    }

    static String hex(String ascii) {
        return ByteUtils.byteArray2HexString(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * target is null for static fields.
     */
    static void reset(Class<?> type, Object target, String name, Object value) throws Exception {
        field(type, name).set(target, value);
    }

    /**
     * Runs the main looper, 10 ms of its clock per 5 ms of real time (the transport's threads sleep in
     * real time), until condition holds; fails after 30 s.
     */
    static void settle(BooleanSupplier condition) {
        // Wall-clock deadline, because idleFor moves only the looper's clock.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first enabled, shown button under view whose text starts with text, or null. */
    static Button button(View view, String text) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().startsWith(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A button with that text in the newest showing dialog, or null. */
    static Button dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so a dialog that is not showing yields null.
        return dialog == null || !dialog.isShowing() ? null : button(dialog.getWindow().getDecorView(), text);
    }
}
