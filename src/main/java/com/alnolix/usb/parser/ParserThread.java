/*
 * Runs a Looper on its own thread with a ParserHandler attached, so parsing happens off the
 * caller's thread. setReadThread must come before start, because run hands the reader to the
 * handler once. Other threads call getHandler, which waits on a latch until run has created the
 * handler, and then send parse or quit messages to it.
 */
package com.alnolix.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnolix.usb.driver.ReadThread;
import com.alnolix.usb.manager.UsbCallback;

import java.util.concurrent.CountDownLatch;

public final class ParserThread extends Thread {

    private static final String TAG = "UsbManager_ParserThread";

    private UsbCallback callback = null;
    private Handler handler;


    private ReadThread mReadThread = null;

    public enum UsbMode {
        MODE_HID, MODE_TLV
    }

    private UsbMode mUsbMode = UsbMode.MODE_TLV;

    private final CountDownLatch handlerInitLatch;

    public ParserThread(UsbCallback callback, UsbMode usbMode) {
        handlerInitLatch = new CountDownLatch(1);
        this.callback = callback;
        this.mUsbMode = usbMode;
    }

    public void setReadThread(ReadThread reader) {
        Log.d(TAG, "setReadThread");
        this.mReadThread = reader;
    }

    /** Blocks until the thread's looper is running and its handler has been created. */
    public Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Log.d(TAG, "ParserThread run");
        Looper.prepare();
        handler = new ParserHandler(callback, mUsbMode, mReadThread);
        // Counted down only after the handler exists, which also makes the handler field's new
        // value visible to threads returning from await.
        handlerInitLatch.countDown();
        Looper.loop();
        Log.d(TAG, "ParserThread exit");
    }
}
