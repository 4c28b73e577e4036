package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when a device manager has released its reader.
 */
public interface ReleaseHandler {
    /**
     * Takes no arguments: the handler learns only that release finished.
     */
    void done();
}
