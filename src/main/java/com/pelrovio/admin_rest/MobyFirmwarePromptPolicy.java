/*
 * Remembers which offers were declined, keyed by reader identity plus package version, config and
 * hash. A key in the set is never offered again while this object lives.
 */
package com.pelrovio.admin_rest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Per-run ignore suppression. A different reader or changed bytes produce a different key. */
final class MobyFirmwarePromptPolicy {
    /**
     * The set lives in memory only and is not persisted.
     */
    private final Set<List<String>> ignored = new HashSet<>();

    static List<String> key(MobyFirmwarePolicy.Info reader, String version, String configVersion, String sha256) {
        // Arrays.asList compares and hashes element by element, so equal values make equal keys in
        // the HashSet.
        return Arrays.asList(reader.serial, reader.hardware, reader.kind, version, configVersion, sha256);
    }

    boolean shouldOffer(List<String> key, boolean connected, boolean operationActive, boolean foreground) {
        return key != null && connected && !operationActive && foreground && !ignored.contains(key);
    }

    void ignore(List<String> key) { if (key != null) ignored.add(key); }
}
