// Stand-in for the contactless kernel's data-object store (outside code, not served): one shared map.
package com.terminal.session;

import java.util.HashMap;
import java.util.Map;

public final class DataObjectStore {
    private static final DataObjectStore INSTANCE = new DataObjectStore();
    private final Map<String, byte[]> values = new HashMap<>();

    private DataObjectStore() {
    }

    public static DataObjectStore getInstance() {
        return INSTANCE;
    }

    public Map<String, byte[]> getValues() {
        return values;
    }
}
