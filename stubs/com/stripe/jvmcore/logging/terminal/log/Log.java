// Stand-in for the payment-terminal SDK's jvmcore logger (no registry serves it): keeps lines in memory.
package com.stripe.jvmcore.logging.terminal.log;

import com.stripe.jvmcore.loggingmodels.ApplicationTrace;
import com.stripe.jvmcore.loggingmodels.ApplicationTraceResult;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class Log {
    private final List<String> lines = new ArrayList<>();

    private Log() {
    }

    /**
     * Ignores owner and returns a fresh logger on each call, so no two callers share lines.
     */
    public static Log getLogger(Class<?> owner) {
        return new Log();
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }

    public synchronized void i(String message, Pair<String, String>... pairs) {
        StringBuilder line = new StringBuilder(message);
        for (Pair<String, String> pair : pairs) {
            line.append(' ').append(pair.getFirst()).append('=').append(pair.getSecond());
        }
        lines.add(line.toString());
    }

    public synchronized void i(String message) {
        lines.add(message);
    }

    /**
     * Empty, because nothing is buffered here.
     */
    public void flushPending() {
    }

    public synchronized void startOperation(ApplicationTrace trace, String key) {
        lines.add("start " + key + " " + trace);
    }

    public synchronized void endOperation(ApplicationTraceResult result, String key) {
        lines.add("end " + key + " " + result);
    }
}
