/*
 * Two static predicates report whether a persisted value differs from the same key in a remote
 * JSON object.
 */
package com.pelrovio.admin_rest;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/** Pure comparison of persisted shell values with a fetched remote-config JSON. */
final class RemoteConfigChange {
    private RemoteConfigChange() {}

    static boolean stringChanged(Map<String, ?> saved, JSONObject remote, String key) {
        // A missing remote key reads as an empty string, so a saved null counts as changed.
        return !Objects.equals(saved.get(key), remote.optString(key, ""));
    }

    static boolean booleanChanged(Map<String, ?> saved, JSONObject remote, String key) {
        return !Objects.equals(saved.get(key), remote.optBoolean(key, false));
    }
}
