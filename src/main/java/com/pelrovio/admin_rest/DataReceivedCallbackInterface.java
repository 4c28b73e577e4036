/*
 * Callback type that DYMOScale implements and passes to HidBridge to receive raw byte buffers.
 */
package com.pelrovio.admin_rest;

public interface DataReceivedCallbackInterface {
    public void dataReceivedCallback(byte[] buffer);
}
