package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.system.ErrnoException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;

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
import org.robolectric.shadows.ShadowLinux;

/**
 * Raster jobs from the page's bridge to a Chowbus printer. Its SDK level gives it a sandbox
 * shared only with tests that list the same shadows, so the open(2) shadow below is bound from
 * the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34, shadows = {PageScripts.class, UsbPeer.class, ChowbusPrintTest.DirectoryOpen.class,
        PageKeyboardTest.Keyboard.class})
public class ChowbusPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Clearing the static peer keeps later tests in the same sandbox from reaching this
        // printer.
        UsbPeer.peer = null;
        controller.pause().stop().destroy();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** An in-memory Chowbus printer on USB 4070/33054, answering each protocol step on its IN endpoint. */
    private static final class ChowbusPeer implements UsbPeer.Peer {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final String id;

        ChowbusPeer(String id) {
            this.id = id;
        }

        @Override
        public synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.write(buffer, offset, length);
                byte[] all = sent.toByteArray();
                // Each write is checked against the end of everything sent so far. A request split
                // across transfers therefore matches once its last byte arrives, and queues
                // exactly one reply.
                if (endsWith(all, ChowbusProtocol.bytes(0x1f, 0xf8, 0xaa, 0xbb, 1))) {
                    replies.add(ChowbusProtocol.bytes(0x69, 0x64, 0x6c, 0x65, 0x1f, 0xf4, 0xee, 0xff, 0, 0, 4));
                } else if (endsWith(all, id.getBytes(StandardCharsets.US_ASCII))) {
                    replies.add(ChowbusProtocol.bytes(0x1f, 0xfa, 0xee, 0xff, 0));
                } else if (endsWith(all, ChowbusProtocol.bytes(0x1f, 0xf2, 0xaa, 0xbb, 1))) {
                    // The confirmation reply ends with this printer's job id, so it only answers
                    // the job it was built for.
                    replies.add(ChowbusProtocol.join(ChowbusProtocol.bytes(0x1f, 0xf3, 0xee, 0xff, 1, 0, 0, 0, 0x1f, 0xfa, 0x10),
                            id.getBytes(StandardCharsets.US_ASCII)));
                }
                return length;
            }
            // IN reads drain the queued replies in order. An empty queue returns 0, meaning
            // nothing is waiting rather than an error.
            byte[] next = replies.poll();
            if (next == null) return 0;
            // This assumes the caller's buffer has room from offset for a whole reply.
            System.arraycopy(next, 0, buffer, offset, next.length);
            return next.length;
        }

        private static boolean endsWith(byte[] all, byte[] tail) {
            return all.length >= tail.length
                    && Arrays.equals(Arrays.copyOfRange(all, all.length - tail.length, all.length), tail);
        }
    }

    /** Robolectric's open(2) cannot open a directory, which the job journal syncs after each write. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DirectoryOpen extends ShadowLinux {
        @Implementation
        @Override
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            // Directories get an unbacked descriptor so the journal's sync of its directory
            // succeeds. Regular files still go through the normal shadow.
            return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
        }
    }

    private static String chowbusRequest(String id, JSONObject target) throws Exception {
        // 16 dots wide is 2 bytes per row, and 2 bytes times 3 rows is the 6 bytes of bits.
        JSONObject request = new JSONObject().put("v", 1).put("id", id).put("width", 16).put("height", 3)
                .put("bits", b64(new byte[] {1, 2, 3, 4, 5, 6})).put("target", target)
                .put("document", "00112233445566778899AABBCCDDEEFF");
        return Base64.getUrlEncoder().encodeToString(request.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A raster job goes once to the Chowbus printer over USB and the confirmation reaches the
     * page's document; the same job id is answered from the journal; TCP refuses loopback hosts.
     */
    @Test
    public void printsAChowbusJobExactlyOnce() throws Exception {
        String id = "0123456789ABCDEF";
        ChowbusPeer printer = new ChowbusPeer(id);
        UsbPeer.peer = printer;
        UsbPeer.attach(context, "/dev/bus/usb/001/004", 4070, 33054, UsbPeer.bulkIn(1), UsbPeer.bulkOut(2));
        controller = PageScripts.start("https://pos.merchantsuite.example/");
        DeviceBridge bridge = PageScripts.bridge(controller.get());

        String request = chowbusRequest(id, new JSONObject().put("transport", "usb"));
        bridge.printChowbus(request);
        assertEquals("window.__openposPrintDocument==='00112233445566778899AABBCCDDEEFF' && "
                + "window.cbfunctest && window.cbfunctest('" + id + "','confirmed');", PageScripts.await("cbfunctest"));
        byte[] raster = ChowbusProtocol.raster(16, 3, new byte[] {1, 2, 3, 4, 5, 6});
        // ISO-8859-1 maps each byte to one char, so contains() acts as a byte-sequence search for
        // the raster.
        assertTrue(new String(printer.sent.toByteArray(), StandardCharsets.ISO_8859_1)
                .contains(new String(raster, StandardCharsets.ISO_8859_1)));

        // The page sends the job again: the journal answers, the printer gets nothing more.
        int sent = printer.sent.size();
        // Dropping the scripts recorded so far makes the await return the reply to the repeated
        // job, not the first one.
        PageScripts.ALL.clear();
        bridge.printChowbus(request);
        assertTrue(PageScripts.await("cbfunctest").endsWith("('" + id + "','confirmed');"));
        // An unchanged byte count proves the repeat never reached USB.
        assertEquals(sent, printer.sent.size());

        // The TCP path keeps its host check: a loopback printer address is not eligible.
        PageScripts.ALL.clear();
        // A new id keeps the journal from answering before the TCP host check runs.
        bridge.printChowbus(chowbusRequest("0123456789ABCDE0",
                new JSONObject().put("transport", "tcp").put("host", "127.0.0.1").put("port", 9100)));
        assertTrue(PageScripts.await("cbfunctest").endsWith("('0123456789ABCDE0','not_eligible');"));
    }

}
