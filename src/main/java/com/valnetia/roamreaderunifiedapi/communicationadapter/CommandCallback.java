/*
 * Callbacks a transport fires while it exchanges one command with a reader. Every event carries
 * the Command, so one listener can tell exchanges apart. Suspension is an outcome of its own,
 * separate from success, error and timeout.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Events of one command exchange with a reader.
 */
public interface CommandCallback {
    void onCommandSent(Command command, String commandText);

    void onCommandTimeout(Command command, String message);

    /**
     * The reply bytes come with the ErrorCode, so a listener can still read what the reader sent
     * back with the failure.
     */
    void onError(Command command, ErrorCode errorCode, String message, byte[] responseData);

    void onProgress(Command command, ProgressMessage progressMessage, String message);

    void onSuccess(Command command, byte[] responseData);

    void onSuspended(Command command);
}
