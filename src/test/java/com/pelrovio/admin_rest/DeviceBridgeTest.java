package com.pelrovio.admin_rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import android.system.ErrnoException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLinux;

/** The page's device requests through MainActivity's bridge, each to its helper and a peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageScripts.class, UsbPeer.class})
public class DeviceBridgeTest {
    private static final String PAGE = "https://pos.merchantsuite.example/";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        UsbPeer.peer = null;
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The bytes of a base64 socketRcv call's reply. */
    private static byte[] replyBytes(String call) {
        return android.util.Base64.decode(call.substring(call.indexOf(",\"") + 2, call.lastIndexOf('"')).replace("\\n", ""), 0);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** A receipt reaches the USB printer 8137/8214 in order; the built-in printer refuses without its service. */
    @Test
    public void printsReceiptsOnTheLocalPrinter() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        UsbPeer.peer = (endpoint, buffer, offset, length) -> {
            assertEquals(UsbConstants.USB_DIR_OUT, endpoint.getDirection());
            printed.write(buffer, offset, length);
            return length;
        };
        UsbPeer.attach(context, "/dev/bus/usb/001/003", 8137, 8214, UsbPeer.bulkIn(1), UsbPeer.bulkOut(2));
        controller = PageScripts.start(PAGE);
        DeviceBridge bridge = PageScripts.bridge(controller.get());

        byte[] receipt = "\u001B@Table 7\n1 x Soup 4.50\n\u001DVA\u0003".getBytes(StandardCharsets.US_ASCII);
        bridge.printReceipt("r1", b64(receipt));
        assertEquals("try{__receiptPrinted(\"r1\",true,null)}catch(e){}", PageScripts.await("__receiptPrinted(\"r1\""));
        assertArrayEquals(receipt, printed.toByteArray());

        // A 10 x 2 raster: GS v 0 with 2 bytes per row, then feed and cut.
        printed.reset();
        bridge.printRaster("r2", 10, 2, b64(new byte[] {(byte) 0xFF, (byte) 0xC0, (byte) 0x80, 0x00}));
        PageScripts.await("__receiptPrinted(\"r2\",true");
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xFF, (byte) 0xC0,
                (byte) 0x80, 0, '\n', '\n', '\n', '\n', 0x1D, 'V', 'A', 3}, printed.toByteArray());

        // Bits that do not fill the raster are refused before any printer is asked.
        bridge.printRaster("r3", 10, 2, b64(new byte[3]));
        assertTrue(PageScripts.await("__receiptPrinted(\"r3\"").contains("false,\"Nothing to print\""));

        // The built-in Sunmi printer: without its printer service the receipt fails with the reason.
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LocalReceiptPrinter.SUNMI_KEY, true).commit();
        controller = PageScripts.start(PAGE);
        PageScripts.bridge(controller.get()).printReceipt("s1", b64(receipt));
        assertTrue(PageScripts.await("__receiptPrinted(\"s1\"").contains(
                "false,\"Printer did not confirm the receipt."));
    }

    /** One message to a loopback terminal; the reply after its ACK, in text and base64, bytes sent and received as given, and a refused connection. */
    @Test
    public void relaysRawTcpForThePage() throws Exception {
        controller = PageScripts.start(PAGE);
        DeviceBridge bridge = PageScripts.bridge(controller.get());
        List<byte[]> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread terminal = new Thread(() -> {
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        byte[] request = new byte[64];
                        int read = in.read(request);
                        requests.add(Arrays.copyOf(request, read));
                        OutputStream out = socket.getOutputStream();
                        out.write(6);
                        out.flush();
                        Thread.sleep(300);
                        // the binary request (third) is echoed as it came
                        out.write(i == 2 ? Arrays.copyOf(request, read)
                                : ("OK:" + new String(request, 0, read, StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(300);
                    } catch (Exception ignored) {
                    }
                }
            });
            terminal.start();
            String port = String.valueOf(server.getLocalPort());
            bridge.tcpSend("127.0.0.1", port, "c1", "SALE 450", 0, 0);
            assertEquals("socketRcv(\"c1\",\"OK:SALE 450\")", PageScripts.await("socketRcv(\"c1\""));
            bridge.tcpSend("127.0.0.1", port, "c2", b64("PING".getBytes(StandardCharsets.UTF_8)), 1, 1);
            assertEquals("OK:PING", new String(replyBytes(PageScripts.await("socketRcv(\"c2\"")), StandardCharsets.UTF_8));
            // bytes that are not UTF-8 reach the terminal, and come back to the page, unchanged
            byte[] binary = {0x02, (byte) 0xFF, (byte) 0x80, 0x03};
            bridge.tcpSend("127.0.0.1", port, "c4", b64(binary), 1, 1);
            byte[] binaryReply = replyBytes(PageScripts.await("socketRcv(\"c4\""));
            assertArrayEquals(binary, requests.get(2));
            assertArrayEquals(binary, binaryReply);
            terminal.join(5000);
        }
        // Nothing listens any more: the page hears the error.
        int closed;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        bridge.tcpSend("127.0.0.1", String.valueOf(closed), "c3", "x", 0, 0);
        assertTrue(PageScripts.await("socketRcv(\"c3\"").startsWith("socketRcv(\"c3\",\"error\","));
    }

    /** Reports of the DYMO HID scale 2338/32771 reach the page as readScale. */
    @Test
    public void readsTheHidScale() {
        ArrayDeque<byte[]> reports = new ArrayDeque<>();
        reports.add(new byte[] {3, 4, 11, 0, 0x2c, 0x01});
        UsbPeer.peer = (endpoint, buffer, offset, length) -> {
            byte[] next;
            synchronized (reports) {
                next = reports.poll();
            }
            if (next == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return -1;
            }
            System.arraycopy(next, 0, buffer, offset, next.length);
            return next.length;
        };
        UsbPeer.attach(context, "/dev/bus/usb/001/005", 2338, 32771, UsbPeer.bulkIn(1), UsbPeer.bulkOut(2));
        controller = PageScripts.start(PAGE);
        PageScripts.bridge(controller.get()).openHidScale();
        assertEquals("readScale('3 4 11 0 44 1');", PageScripts.await("readScale("));
    }

    /** The scanner's result returns to the page; a cancelled scan gives null. */
    @Test
    public void returnsAQrScanToThePage() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        controller = PageScripts.start(PAGE);
        MainActivity page = controller.get();
        PageScripts.bridge(page).scanQr();
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(QRScannerPopup.class.getName(), scan.intent.getComponent().getClassName());

        QRScannerPopup popup = Robolectric.buildActivity(QRScannerPopup.class, scan.intent).setup().get();
        popup.handleResult(new Result("TABLE-7", null, null, BarcodeFormat.QR_CODE));
        assertTrue(popup.isFinishing());
        shadowOf(page).receiveResult(scan.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals("try{__qrScanResult(\"TABLE-7\")}catch(e){}", PageScripts.await("__qrScanResult"));

        PageScripts.ALL.clear();
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("try{__qrScanResult(null)}catch(e){}", PageScripts.await("__qrScanResult"));
    }
}
