/*
 * Decides each recovery step from three observations while tracking whether recovery is pending
 * and how many writes were made. Attempts below zero are clamped to zero.
 */
package com.pelrovio.admin_rest;

final class WirelessDebugPolicy {
    enum Decision { WAIT, IDLE, WRITE, PAUSE, EXHAUSTED }

    private boolean recovering;
    private int attempts;

    WirelessDebugPolicy(boolean recovering, int attempts) {
        this.recovering = recovering;
        this.attempts = Math.max(0, attempts);
    }

    void disconnected() { recovering = true; }
    boolean pending() { return recovering; }
    int attempts() { return attempts; }

    /**
     * Checks run in order: unavailable pauses, untrusted Wi-Fi waits, debugging on resets and
     * idles. Debugging off without a lost network pauses. Otherwise it writes at most three times,
     * for example attempts 2 becomes 3 and WRITE, then the next call gives EXHAUSTED.
     */
    Decision evaluate(boolean available, boolean trustedWifi, boolean debugOn) {
        if (!available) return Decision.PAUSE;
        if (!trustedWifi) return Decision.WAIT;
        if (debugOn) {
            recovering = false;
            attempts = 0;
            return Decision.IDLE;
        }
        if (!recovering) return Decision.PAUSE;
        if (attempts >= 3) return Decision.EXHAUSTED;
        attempts++;
        return Decision.WRITE;
    }
}
