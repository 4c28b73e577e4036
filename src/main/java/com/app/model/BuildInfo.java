package com.app.model;

/** A value whose bytes a BuildRecord converts for the log. */
public interface BuildInfo {
    /**
     * Raw bytes handed to a BuildRecord, which converts them into log text.
     */
    byte[] getBytes();
}
