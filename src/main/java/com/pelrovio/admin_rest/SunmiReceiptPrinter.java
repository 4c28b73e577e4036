/*
 * Sends raw receipt bytes to the built-in printer service and reports the outcome on the UI
 * thread. connect binds the service, and the binding callback stores it and opens the connected
 * latch, which each print job waits on for up to three seconds. Jobs run one at a time on a single
 * worker thread: check printer state, stream the bytes in 16 KiB chunks that are each
 * acknowledged, then check state again. lastError keeps the text of the latest failure, and
 * release stops later connect and print calls and wakes any waiting job.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.ComponentName;
import android.os.SystemClock;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class SunmiReceiptPrinter {
    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile SunmiPrinterService service;
    /**
     * Replaced with a fresh latch on each disconnect, so later jobs wait for reconnection;
     * volatile so the worker sees the new instance.
     */
    private volatile CountDownLatch connected = new CountDownLatch(1);
    private volatile String lastError = "Printer service is unavailable or not ready";
    private volatile boolean released;
    /**
     * Set from bindService's result, so connect skips a second bind and unbind only acts on a live
     * binding.
     */
    private boolean bound;

    SunmiReceiptPrinter(Activity activity) {
        this.activity = activity;
    }

    String lastError() { return lastError; }

    void connect() {
        // A false result or exception leaves bound false, so the next print tries to bind again.
        if (bound || released) return;
        try {
            bound = InnerPrinterManager.getInstance().bindService(activity, connection);
            if (!bound) Log.w("SunmiPrinter", "Printer service unavailable");
        } catch (Exception e) { Log.w("SunmiPrinter", "Cannot bind printer service", e); }
    }

    void print(byte[] receipt, UsbReceiptPrinter.Callback callback) {
        // After release the callback runs at once on the caller's thread, not through the worker.
        if (released) { callback.complete(false); return; }
        connect();
        worker.execute(() -> {
            // Set before the attempt so any failure without a more specific message reports this
            // text; send may overwrite it.
            lastError = "Printer did not confirm the receipt. Check paper and connection before retrying.";
            boolean success = false;
            try {
                // Null or empty receipts fail without waiting; a three-second timeout fails the
                // job, and release counts the latch down so a waiting job wakes early.
                if (!released && receipt != null && receipt.length > 0 &&
                        connected.await(3, TimeUnit.SECONDS)) {
                    // The volatile field is read once so a disconnect during the send cannot swap
                    // it underneath.
                    SunmiPrinterService current = service;
                    if (current != null) {
                        success = send(current, receipt);
                    }
                }
            } catch (Exception e) {
                // Restores the interrupt flag, for example after release calls shutdownNow.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                // The job is not retried; the caller gets false.
                Log.w("SunmiPrinter", "Receipt failed; not replaying", e);
            }
            Log.i("SunmiPrinter", "receipt bytes=" + (receipt != null ? receipt.length : 0) + " accepted=" + success);
            boolean result = success;
            // Skipped if release ran before the UI thread got here.
            activity.runOnUiThread(() -> { if (!released) callback.complete(result); });
        });
    }

    /**
     * 16384 bytes; a 40000-byte receipt goes as 16384, 16384 and 7232.
     */
    private static final int CHUNK = 16 * 1024;

    private boolean send(SunmiPrinterService service, byte[] receipt) throws Exception {
        // Only state 1 counts as ready; other codes become lastError through
        // SunmiPrinterState.message.
        int state = service.updatePrinterState();
        if (state != 1) {
            lastError = SunmiPrinterState.message(state);
            Log.w("SunmiPrinter", "Printer not ready, state=" + state);
            return false;
        }
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        for (int offset = 0; offset < receipt.length; offset += CHUNK) {
            // The whole receipt shares one 30-second budget.
            if (released || SystemClock.elapsedRealtime() >= deadline) return false;
            int end = Math.min(offset + CHUNK, receipt.length);
            byte[] chunk = Arrays.copyOfRange(receipt, offset, end);
            CountDownLatch done = new CountDownLatch(1);
            AtomicBoolean accepted = new AtomicBoolean(false);
            service.sendRAWData(chunk, new InnerResultCallback() {
                @Override public void onRunResult(boolean isSuccess) { accepted.set(isSuccess); done.countDown(); }
                @Override public void onReturnString(String result) { }
                @Override public void onPrintResult(int code, String msg) { }
                // Also counts down, so an error ends the wait at once instead of at the timeout.
                @Override public void onRaiseException(int code, String msg) {
                    lastError = "Printer error " + code + ": " + msg;
                    Log.w("SunmiPrinter", "Print error " + code + ": " + msg);
                    accepted.set(false); done.countDown();
                }
            });
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Each chunk waits at most five seconds or the time left; a timeout or rejection stops
            // sending the rest.
            if (remaining <= 0 || !done.await(Math.min(5000L, remaining), TimeUnit.MILLISECONDS) ||
                    !accepted.get()) return false;
        }
        state = service.updatePrinterState();
        if (state != 1) lastError = SunmiPrinterState.message(state);
        return state == 1;
    }

    private final InnerPrinterCallback connection = new InnerPrinterCallback() {
        @Override protected void onConnected(SunmiPrinterService connectedService) {
            // A connection arriving after release is ignored.
            if (released) return;
            service = connectedService;
            connected.countDown();
            Log.i("SunmiPrinter", "Official printer service connected");
        }
        @Override protected void onDisconnected() {
            service = null;
            connected = new CountDownLatch(1);
            Log.w("SunmiPrinter", "Printer service disconnected");
        }
        @Override public void onBindingDied(ComponentName name) {
            service = null;
            connected = new CountDownLatch(1);
            // unbind clears bound, which lets connect bind again.
            unbind();
            if (!released) connect();
        }
    };

    private void unbind() {
        if (!bound) return;
        try { InnerPrinterManager.getInstance().unBindService(activity, connection); }
        catch (Exception e) { Log.w("SunmiPrinter", "Unbind failed", e); }
        bound = false;
    }

    void release() {
        // Set first so callbacks and the worker see it; the countdown wakes a waiting job, and
        // shutdownNow drops queued jobs, whose callbacks never run.
        released = true;
        connected.countDown();
        worker.shutdownNow();
        unbind();
        service = null;
    }
}
