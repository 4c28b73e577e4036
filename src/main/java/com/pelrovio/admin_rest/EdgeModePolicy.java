/*
 * Decides between cloud and local edge modes: static checks read host status JSON, and an instance
 * counts consecutive ready observations to raise one reminder.
 */
package com.pelrovio.admin_rest;

import org.json.JSONObject;

final class EdgeModePolicy {
    static final long STABLE_MS = 3000;

    private int stable;
    private long firstReady;
    private boolean reminded;

    static boolean cloud(String mode, boolean pinned) {
        // True for "cloud", or for any mode other than "local" when not pinned.
        return "cloud".equals(mode) || (!pinned && !"local".equals(mode));
    }

    static boolean ready(JSONObject status) {
        return status != null && Boolean.TRUE.equals(status.opt("ready"));
    }

    static boolean safeToReturn(JSONObject status) {
        return ready(status) && Boolean.TRUE.equals(status.opt("safe_to_return"));
    }

    static EdgeHost confirmedHost(EdgeHost current, EdgeHost authenticated, boolean destinationPinned) {
        if (authenticated == null) return null;
        if (destinationPinned) return current == null ? authenticated : null;
        return authenticated.forRememberedTransport(current);
    }

    /**
     * Fires once, in cloud mode, after two consecutive ready observations with at least 3000 ms
     * since the streak began. For example, ready at 0, 1000 and 3500 ms gives true at 3500. It
     * stays silent until reset().
     */
    boolean observe(boolean likelyReady, boolean cloud, long now) {
        if (likelyReady && stable == 0) firstReady = now;
        stable = likelyReady ? Math.min(2, stable + 1) : 0;
        if (!cloud || stable != 2 || now - firstReady < STABLE_MS || reminded) return false;
        reminded = true;
        return true;
    }

    void reset() {
        stable = 0;
        reminded = false;
    }
}
