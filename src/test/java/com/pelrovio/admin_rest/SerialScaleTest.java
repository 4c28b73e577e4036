/*
 * Runs MainActivity under Robolectric with a USB serial port class that answers like the scale,
 * then reads what the activity sends to its page. The Prober shadow hands the TorreyScale port to
 * whatever probes the attached device, and that port answers each "P" write with a weight line
 * split over two reads. The test attaches the device, starts the page and waits on PageScripts for
 * the "up" state, a frame and the scale() call, then broadcasts a detach and waits for the "down"
 * state. Events arrive as __scaleEvent calls whose argument is a quoted JSON string, which event()
 * unwraps.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A USB-serial scale, started with the page, polled by ScaleBridge; frames and states reach the page. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hoho.android.usbserial",
        shadows = {PageScripts.class, UsbPeer.class, SerialScaleTest.Prober.class})
public class SerialScaleTest {
    /** The serial chip prober, knowing the scale's chip: it hands out the scale's port. */
    @Implements(UsbSerialProber.class)
    public static class Prober {
        /**
         * Written by the test thread and read wherever the device is probed; volatile makes the
         * assignment visible there. Null means no port, so probeDevice returns no driver.
         */
        static volatile UsbSerialPort port;

        @Implementation
        protected UsbSerialDriver probeDevice(UsbDevice device) {
            // Read once so the null check and getPorts use the same port even if tearDown clears
            // the field in between.
            UsbSerialPort current = port;
            return current == null ? null : new UsbSerialDriver() {
                @Override public UsbDevice getDevice() { return device; }
                @Override public List<UsbSerialPort> getPorts() { return List.of(current); }
            };
        }
    }

    /** A Torrey scale: answers the poll "P" with a weight line ending in CR. */
    private static final class TorreyScale implements UsbSerialPort {
        /**
         * Chunks queued by write and drained by read; both touch it under the instance lock
         * because ArrayDeque is not thread-safe.
         */
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        /**
         * Holds the last setParameters call as baud/dataBits/stopBits/parity, checked below
         * against "9600/8/1/" plus PARITY_NONE; volatile so the test thread sees it.
         */
        volatile String parameters;

        @Override public void open(UsbDeviceConnection connection) { }
        @Override public void setParameters(int baud, int dataBits, int stopBits, int parity) {
            parameters = baud + "/" + dataBits + "/" + stopBits + "/" + parity;
        }
        @Override public synchronized void write(byte[] src, int timeout) {
            // Only an exact "P" queues a reply, and any other write is ignored. The reply goes in
            // as two chunks, " 1.250 kg" and "\r", so the reader must join reads up to the CR to
            // get the frame " 1.250 kg\r" checked below.
            if (new String(src, StandardCharsets.US_ASCII).equals("P")) {
                replies.add(" 1.250 kg".getBytes(StandardCharsets.US_ASCII));
                replies.add("\r".getBytes(StandardCharsets.US_ASCII));
            }
        }
        /**
         * Returns one queued chunk per call. With nothing queued it sleeps for the timeout and
         * returns 0 bytes, like a timed read that saw no data; an interrupt during the sleep
         * becomes InterruptedIOException.
         */
        @Override public int read(byte[] dest, int timeout) throws java.io.IOException {
            byte[] next;
            synchronized (this) {
                next = replies.poll();
            }
            if (next == null) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
                return 0;
            }
            System.arraycopy(next, 0, dest, 0, next.length);
            return next.length;
        }
        @Override public void close() { }
    }

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Clears the static port first, so nothing probed from here on, by this or a later test,
        // gets this test's scale.
        Prober.port = null;
        controller.pause().stop().destroy();
    }

    // Cuts out the text between "__scaleEvent(" (13 characters) and ");}}", which is a quoted
    // string literal; nextValue unquotes it and the result is parsed as JSON. For example,
    // __scaleEvent("{\"state\":\"up\"}");}} yields the object {"state":"up"}.
    private static JSONObject event(String script) throws Exception {
        String quoted = script.substring(script.indexOf("__scaleEvent(") + 13, script.indexOf(");}}"));
        return new JSONObject((String) new org.json.JSONTokener(quoted).nextValue());
    }

    @Test
    public void readsFramesAndStatesOfASerialScale() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the activity starts, so the scale setup sees this type.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scale_type", "3").commit();
        TorreyScale scale = new TorreyScale();
        Prober.port = scale;
        // The ids 0x0403 and 0x6001 reappear below in decimal, as 1027 and 24577, in the "detail"
        // field.
        UsbDevice device = UsbPeer.attach(context, "/dev/bus/usb/001/007", 0x0403, 0x6001);
        controller = PageScripts.start("https://pos.merchantsuite.example/");

        // The pattern is the escaped form \"state\":\"up\", as the field appears inside the quoted
        // event argument.
        JSONObject up = event(PageScripts.await("\\\"state\\\":\\\"up\\\""));
        assertEquals("TORREY", up.getString("model"));
        assertEquals("vid=1027 pid=24577", up.getString("detail"));
        assertEquals("9600/8/1/" + UsbSerialPort.PARITY_NONE, scale.parameters);

        JSONObject frame = event(PageScripts.await("scaleFrame", 100));
        // The frame keeps both chunks and the CR, and it is the first one, so seq is 1. The page
        // callback then gets the weight without the leading blank and the CR.
        assertEquals(" 1.250 kg\r", frame.getString("raw"));
        assertEquals(1, frame.getInt("seq"));
        assertEquals("try{if(typeof scale==='function'){scale(\"1.250 kg\");}}catch(e){}", PageScripts.await("scale(\""));

        // Unplugged: the page hears the scale is down.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        JSONObject down = event(PageScripts.await("detached", 100));
        assertEquals("down", down.getString("state"));
        assertTrue(down.getString("ev").equals("scaleState"));
    }
}
