// Stand-in for the TEM (terminal management) library's TemLibrary (outside code, not on Maven Central): never initialised, no update available.
package com.alnolix.temlibrary;

import com.alnolix.temlibrary.config.Ntpt3Config;

public class TemLibrary {
    /** The library's "not initialised" result. */
    private static final int NOT_INITIALIZED = -122;

    private static final TemLibrary INSTANCE = new TemLibrary();

    public static TemLibrary getInstance() {
        return INSTANCE;
    }

    public int init(String deviceName, String url, Ntpt3Config config) {
        return NOT_INITIALIZED;
    }

    public int initReaderContext(String readerId) {
        return NOT_INITIALIZED;
    }

    public int exportReaderLog(String readerId) {
        return NOT_INITIALIZED;
    }

    public String getRKIFileName(String readerId) {
        return null;
    }

    public String getUpdateFilePath(String readerId) {
        return null;
    }

    public Boolean isUpdateAvailable(String readerId) {
        return false;
    }

    public int performCall(int callType) {
        return NOT_INITIALIZED;
    }

    public int saveStateJson(String deviceId) {
        return NOT_INITIALIZED;
    }
}
