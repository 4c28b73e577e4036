package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page's device requests (JS object {@link #JS_NAME}): each method hands one request to its
 * helper, whose page callbacks carry the answer back. MainActivity creates it with the page and
 * passes on its lifecycle; calls from the page arrive on the WebView's bridge thread and run on the
 * UI thread.
 */
final class DeviceBridge {
    /**
     * The page calls these methods under this name; renaming it breaks every page call.
     */
    static final String JS_NAME = "OpenPOSDevice";
    /**
     * Matched in activityResult; any other startActivityForResult in MainActivity needs a
     * different code.
     */
    static final int QR_REQUEST = 7201;
    private static final String TAG = "DeviceBridge";

    private final MainActivity activity;
    private final WebView web;
    private final SharedPreferences prefs;
    private final WebLoadRecovery recovery = new WebLoadRecovery();
    private LocalReceiptPrinter printer;
    private ScaleBridge scale;
    private DYMOScale hidScale;
    private IminMobyPowerBridge power;
    private RUATransactionProcessor payment;
    private boolean released;

    DeviceBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One printer connection lives with the bridge; applyShellConfig swaps it and release()
        // closes it.
        printer = new LocalReceiptPrinter(activity);
        printer.connectToPrinter();
        // Null unless scale_type selects a scale, hence the null check in release().
        scale = ScaleBridge.createIfEnabled(activity, prefs.getString("scale_type", ""), activity::runJS);
        // The try/catch keeps a page without the power callback from raising a script error.
        power = new IminMobyPowerBridge(activity,
                json -> activity.runJS("try{" + IminMobyPower.JS_CALLBACK + "(" + json + ")}catch(e){}"));
    }

    // ---- receipts ----

    /** Prints ESC/POS bytes (base64) on the local printer; the page hears {@code __receiptPrinted(id, ok, error)}. */
    @JavascriptInterface
    public void printReceipt(String id, String base64) {
        // Decoding runs on the bridge thread; null or bad base64 gives null, answered as "Nothing
        // to print".
        byte[] data = decode(base64);
        ui(() -> print(id, data));
    }

    /**
     * Prints a 1-bit raster (rows of (width+7)/8 bytes, leftmost pixel in the high bit, base64) as
     * GS v 0 bands on the local printer, then feeds and cuts.
     */
    @JavascriptInterface
    public void printRaster(String id, int width, int height, String bitsBase64) {
        byte[] bits = decode(bitsBase64);
        // Bytes per raster row, rounded up: width 10 gives (10+7)/8 = 2.
        int row = (width + 7) / 8;
        // Any size mismatch gives null and "Nothing to print": width 10, height 3 needs exactly
        // 2*3 = 6 bytes. Pixel index maps to row index/width and column index%width, read at byte
        // row*rowBytes + column/8 under mask 0x80 >> column%8; width 10, index 13 gives row 1,
        // column 3, byte 2, mask 0x10.
        byte[] raster = bits == null || width <= 0 || height <= 0 || bits.length != row * height ? null
                : RasterReceipt.encode(width, height,
                        index -> (bits[index / width * row + index % width / 8] & (0x80 >> index % width % 8)) != 0);
        // Four line feeds, then GS V 'A' 3 to feed and cut; skipped when the raster is null.
        byte[] data = raster == null ? null
                : ChowbusProtocol.join(raster, new byte[] {'\n', '\n', '\n', '\n', 0x1D, 'V', 'A', 3});
        ui(() -> print(id, data));
    }

    private void print(String id, byte[] data) {
        // After release() the printer is closed, so jobs still queued are dropped without an
        // answer.
        if (released) return;
        if (data == null || data.length == 0) {
            receiptResult(id, false, "Nothing to print");
            return;
        }
        // lastError is read inside the callback, so it describes this job's failure.
        printer.print(data, printed -> receiptResult(id, printed, printed ? null : printer.lastError()));
    }

    private void receiptResult(String id, boolean printed, String error) {
        // Quoting keeps ids and messages with quotes or newlines a single JS string; a null id
        // arrives as "null".
        activity.runJS("try{__receiptPrinted(" + JSONObject.quote(String.valueOf(id)) + "," + printed + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")}catch(e){}");
    }

    /** Raster job for a Chowbus printer (base64url JSON); answered once per job id through {@code cbfunctest}. */
    @JavascriptInterface
    public void printChowbus(String request) {
        // The document is read once and reused for every status of this job; null becomes "".
        String document = ChowbusPrinter.requestDocument(request);
        ChowbusPrinter.submit(activity, request, (id, status) -> {
            String script = ChowbusDocumentReply.script(id, status, document == null ? "" : document);
            // An empty script means there is nothing to tell the page for this status.
            if (!script.isEmpty()) activity.runJS(script);
        });
    }

    // ---- raw TCP ----

    /**
     * Sends one message to host:port and hands the first reply to {@code socketRcv(cid, ...)};
     * base64In 1 means msg is base64 bytes, base64Out 1 that the reply is passed as base64.
     */
    @JavascriptInterface
    public void tcpSend(String host, String port, String cid, String msg, int base64In, int base64Out) {
        // Only base64In 1 decodes; otherwise, or on bad base64, bytes is null and msg is passed as
        // given.
        byte[] bytes = base64In == 1 ? decode(msg) : null;
        // A new thread per call keeps the blocking connect and read off the bridge thread.
        new Thread(() -> new TcpClient(message -> { })
                .run(host, port, cid, msg, bytes, base64Out, web), "TcpClient").start();
    }

    // ---- scales ----

    /** Opens the DYMO USB HID scale; its reports reach the page as {@code readScale('b0 .. b5')}. */
    @JavascriptInterface
    public void openHidScale() {
        ui(() -> {
            if (released) return;
            // Created on first open and reused; resumed() and paused() act only once it exists.
            if (hidScale == null) hidScale = new DYMOScale(activity, web, activity::runJS);
            hidScale.openDevice();
        });
    }

    // ---- QR ----

    /** Opens the camera scanner; the text reaches the page as {@code __qrScanResult(text)}, null when cancelled. */
    @JavascriptInterface
    public void scanQr() {
        ui(() -> {
            // Started on the UI thread; the answer comes back through activityResult.
            if (!released) activity.startActivityForResult(new Intent(activity, QRScannerPopup.class), QR_REQUEST);
        });
    }

    boolean activityResult(int requestCode, int resultCode, Intent data) {
        // False lets MainActivity hand any other request code to the superclass.
        if (requestCode != QR_REQUEST) return false;
        // Cancel, missing data or a missing "result" extra all give null, which the page reads as
        // cancelled.
        String text = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("result") : null;
        activity.runJS("try{__qrScanResult(" + (text == null ? "null" : JSONObject.quote(text)) + ")}catch(e){}");
        return true;
    }

    // ---- card reader ----

    /** Card sale of amount (minor units) on the connected reader; card data to {@code _worldPayCardData_callback}. */
    @JavascriptInterface
    public void cardSale(long amount, boolean quickChip, boolean pinOnGlass, boolean tlv, int cardInterface,
                         boolean contactlessFast) {
        ui(() -> cardTransaction(amount, quickChip, pinOnGlass, tlv, cardInterface, TransactionType.SALE,
                contactlessFast));
    }

    @JavascriptInterface
    public void cardRefund(long amount, boolean quickChip, boolean pinOnGlass, boolean tlv, int cardInterface) {
        // A refund always passes contactlessFast as false.
        ui(() -> cardTransaction(amount, quickChip, pinOnGlass, tlv, cardInterface, TransactionType.REFUND, false));
    }

    /** Resumes a transaction the reader suspended. */
    @JavascriptInterface
    public void cardResume() {
        ui(() -> {
            // Only a payment that has not finished is resumed.
            if (payment != null && !payment.isTransactionFinished()) payment.resumeTransaction();
        });
    }

    private void cardTransaction(long amount, boolean quickChip, boolean pinOnGlass, boolean tlv, int cardInterface,
                                 TransactionType type, boolean contactlessFast) {
        if (released) return;
        DeviceManager reader = activity.paymentReader();
        // No ready reader or a payment still running: the page hears of a reader error.
        boolean running = payment != null && !payment.isTransactionFinished();
        if (reader == null || !reader.isReady() || running) {
            activity.onCardinputAborted(reader == null ? "no reader" : "reader busy or not ready");
            // An idle reader whose link is gone (unplugged between payments) is lost: it is searched for again.
            if (reader != null && !running) activity.onReaderLostDuringTransaction("reader not ready");
            return;
        }
        // A fresh processor per transaction; payment always points at the newest one.
        RUATransactionProcessor current = new RUATransactionProcessor(activity, reader, readerSerial());
        payment = current;
        // The reader is marked busy before the transaction starts, so maintenance and the firmware
        // prompt keep off it.
        activity.paymentRunning(true);
        current.processTransaction(amount, quickChip, pinOnGlass, tlv, cardInterface, type, contactlessFast,
                new RUATransactionProcessor.TransactionCallback() {
                    @Override public void progress(ProgressMessage message) { }
                    @Override public void pinBlockCaptured(String pinBlock, String ksn) { }
                    @Override public void selectApplication(
                            List<ApplicationIdentifier> list, RUATransactionProcessor.ApplicationSelectionCallback callback) {
                        // The reader lists the applications in its priority order; the first is taken.
                        if (list != null && !list.isEmpty()) callback.select(list.get(0));
                    }
                    @Override public void done(boolean successful) {
                        // Only the newest processor clears the busy flag; a stale one finishing
                        // late changes nothing.
                        if (payment == current) activity.paymentRunning(false);
                    }
                    @Override public void suspended() { }
                });
    }

    /** Serial of the USB MOBY5500, when this app may read it. */
    private String readerSerial() {
        // The first Moby USB device found is used; no USB service or no such device gives null.
        UsbManager usb = (UsbManager) activity.getSystemService(Activity.USB_SERVICE);
        if (usb == null) return null;
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (!ReaderLiveness.isMobyUsbDevice(device.getVendorId(), device.getProductId())) continue;
            try {
                return device.getSerialNumber();
            } catch (SecurityException noPermission) {
                // Without USB permission the serial is null rather than an exception.
                return null;
            }
        }
        return null;
    }

    /** Reader power on/reset/alarm/status; the result reaches {@code __moby550PowerCallback}. */
    @JavascriptInterface
    public void readerPower(String cmd, String times) {
        ui(() -> {
            // The power helper is told whether a payment is still running.
            if (!released) power.handle(cmd, times, payment != null && !payment.isTransactionFinished());
        });
    }

    // ---- shell config and support ----

    /**
     * Takes the shell settings the page fetched from the remote config (density DPI per screen,
     * built-in printer); changed values are saved and applied. Returns whether anything changed.
     */
    @JavascriptInterface
    public boolean applyShellConfig(String json) {
        JSONObject remote;
        try {
            // Unparsable JSON saves nothing and reports false.
            remote = new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        // Snapshot of the stored values, compared against before anything is written.
        Map<String, ?> saved = prefs.getAll();
        SharedPreferences.Editor edit = prefs.edit();
        boolean density = false;
        for (String key : new String[] {UiDensity.PRIMARY_KEY, UiDensity.SECONDARY_KEY}) {
            if (!remote.has(key)) continue;
            // Normalized first so equal values written differently do not count as changes; null
            // means unusable and is skipped.
            String value = UiDensity.normalizeRemote(remote.opt(key));
            if (value == null) continue;
            // The normalized form is what gets compared, the same form that is saved.
            JSONObject normalized = new JSONObject();
            try { normalized.put(key, value); } catch (Exception ignored) { }
            if (RemoteConfigChange.stringChanged(saved, normalized, key)) {
                edit.putString(key, value);
                density = true;
            }
        }
        // An absent key never counts as a change, since optBoolean would read it as false.
        boolean printerChanged = remote.has(LocalReceiptPrinter.SUNMI_KEY)
                && RemoteConfigChange.booleanChanged(saved, remote, LocalReceiptPrinter.SUNMI_KEY);
        if (printerChanged) {
            edit.putBoolean(LocalReceiptPrinter.SUNMI_KEY, remote.optBoolean(LocalReceiptPrinter.SUNMI_KEY));
        }
        // Nothing changed: no write and no UI work.
        if (!density && !printerChanged) return false;
        // commit writes synchronously, so the values are stored before the UI task applies them.
        edit.commit();
        boolean applyDensity = density;
        ui(() -> {
            if (released) return;
            if (applyDensity) activity.applyDensity();
            // The printer backend is chosen when created, so a new one takes the new setting.
            if (printerChanged) {
                // The old printer is released before its replacement connects.
                printer.release();
                printer = new LocalReceiptPrinter(activity);
                printer.connectToPrinter();
            }
        });
        return true;
    }

    /** Device facts for support (DeviceInventory.info) as JSON. */
    @JavascriptInterface
    public String deviceInfo() {
        try {
            // Any failure gives the page null instead of an exception.
            return DeviceInventory.info(activity).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** One page of installed packages after the given name (DeviceInventory.apps) as JSON. */
    @JavascriptInterface
    public String installedApps(String after) {
        try {
            // A null cursor lists from the start.
            return DeviceInventory.apps(activity, after == null ? "" : after).toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- activity side ----

    /** The capabilities this bridge adds to {@code __shellCaps}. */
    void caps(JSONObject caps) throws Exception {
        // Exceptions propagate; publishCaps then publishes nothing.
        caps.put(IminMobyPower.CAP_KEY, IminMobyPowerBridge.isSupported(activity));
        caps.put(UiDensity.CAP_KEY, true);
    }

    void pageStarted(String url) {
        recovery.pageStarted(url);
    }

    void pageFinished(String url) {
        recovery.pageFinished(url);
    }

    /** A failed main-frame load: shows a page that retries the URL after 5 s. */
    void loadFailed(boolean http, boolean mainFrame, String method, int code, String url,
                    CharSequence description) {
        // The recovery helper decides whether a retry page is shown; for network errors it also
        // hears whether a description exists.
        boolean retry = http ? recovery.httpFailed(mainFrame, method, code, url)
                : recovery.networkFailed(mainFrame, method, code, url, description != null, description);
        if (!retry) return;
        // The error page has no base URL; after 5000 ms it replaces itself with the failed URL,
        // written as a script literal by scriptUrl.
        web.loadDataWithBaseURL(null, "<html><meta name='viewport' content='width=device-width'>"
                + "<body style='text-align:center;padding:10%;font:24px sans-serif'><h1>OpenPOS</h1>"
                + "<p>Connecting…</p><script>setTimeout(function(){location.replace("
                + WebLoadRecovery.scriptUrl(url) + ")},5000)</script></body></html>", "text/html", "UTF-8", null);
    }

    void resumed() {
        // A retry held back while the activity was away is loaded now.
        String retry = recovery.retryOnResume();
        if (retry != null) web.loadUrl(retry);
        if (hidScale != null) hidScale.reconnect();
    }

    void paused() {
        if (hidScale != null) hidScale.onpause();
    }

    void release() {
        // Set first, so UI tasks already queued see it and return.
        released = true;
        printer.release();
        if (scale != null) scale.release();
        if (hidScale != null) hidScale.release();
        power.release();
        if (payment != null) payment.abandon();
    }

    private void ui(Runnable task) {
        // runOnUiThread runs at once when already on the UI thread, otherwise it queues.
        activity.runOnUiThread(task);
    }

    private static byte[] decode(String base64) {
        try {
            // Null stays null; malformed input throws IllegalArgumentException, logged and turned
            // into null.
            return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad base64");
            return null;
        }
    }
}
