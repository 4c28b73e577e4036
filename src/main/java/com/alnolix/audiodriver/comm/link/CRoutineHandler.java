/*
 * Android Handler subclass that adds event codes for playback and recording outcomes; every
 * override only delegates to Handler.
 */
package com.alnolix.audiodriver.comm.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CRoutineHandler extends Handler {
    /**
     * Zero reports a completed play write. The negative codes report failures of playback init or
     * write and of recording init or read.
     */
    public final static int EVENT_PLAY_WRITE_COMPLETE = 0;
    public final static int EVENT_PLAY_WRITE_FAIL = -1;
    public final static int EVENT_RECORD_INIT_FAIL = -2;
    public final static int EVENT_RECORD_READ_FAIL = -3;
    public final static int EVENT_PLAY_INIT_FAIL = -4;

    /**
     * These constructors mirror Handler's, so one built without a Looper binds to the calling
     * thread's looper.
     */
    public CRoutineHandler() {
        super();
    }

    public CRoutineHandler(Callback callback) {
        super(callback);
    }

    public CRoutineHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public CRoutineHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
