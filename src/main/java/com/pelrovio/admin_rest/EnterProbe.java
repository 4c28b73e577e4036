package com.pelrovio.admin_rest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs at most one bounded reachability probe at a time and settles each
 * attempt exactly once. If an attempt timed out and its probe later reports
 * the host reachable, that is delivered as a late-reachable callback.
 */
final class EnterProbe {
    /**
     * Together, the connect and read timeouts of 4000 ms each can take up to this whole budget.
     */
    static final long TOTAL_TIMEOUT_MS = 8000;
    /** Connect timeout of the HTTP probe. */
    static final int CONNECT_TIMEOUT_MS = 4000;
    /** Read timeout of the HTTP probe. */
    static final int READ_TIMEOUT_MS = 4000;

    enum Outcome { REACHABLE, UNREACHABLE, TIMEOUT, SUPERSEDED }

    /** Injected outcome source (one blocking probe attempt on a worker). */
    interface Probe {
        /** true = the host proved itself alive under this bounded attempt. */
        boolean reachable(String target) throws Exception;
    }

    /** Runs the blocking probe off the calling thread. */
    interface Worker { void start(Runnable blocking); }

    /** Posts the deadline and outcome continuations and supplies the clock. */
    interface Scheduler {
        void postDelayed(Runnable task, long delayMs);
        void post(Runnable task);
        void cancel(Runnable task);
        long now();
    }

    interface Listener {
        /** Delivered exactly once per attempt. */
        void settled(Attempt attempt, Outcome outcome);
        /** The probe of a timed-out attempt later found the host reachable. */
        void lateReachable(Attempt attempt);
    }

    private final Probe probe;
    private final Worker worker;
    private final Scheduler scheduler;
    private final long timeoutMs;
    private int lastId;
    private Attempt current;
    private Attempt timedOut;

    EnterProbe(Probe probe, Worker worker, Scheduler scheduler, long timeoutMs) {
        this.probe = probe;
        this.worker = worker;
        this.scheduler = scheduler;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Begins a probe; returns false while another one is pending.
     * The blocking probe runs on the worker; its outcome and the deadline both
     * settle through the scheduler. A worker that fails to start settles the
     * attempt UNREACHABLE at once.
     */
    boolean start(final String url, Listener listener) {
        // Callers must wait for the pending attempt to settle; nothing is queued.
        if (current != null) return false;
        timedOut = null;
        final Attempt attempt = new Attempt(++lastId, url, listener);
        current = attempt;
        // The deadline is posted before the worker starts, so a worker that finishes at once still
        // races a deadline that is already armed.
        scheduler.postDelayed(attempt.deadline, timeoutMs);
        try {
            worker.start(new Runnable() {
                @Override public void run() {
                    final Outcome outcome = runProbe(url);
                    // The result is handed back to the scheduler thread, so settle() and the
                    // fields it reads are only touched there.
                    scheduler.post(new Runnable() {
                        @Override public void run() { settle(attempt, outcome); }
                    });
                }
            });
        } catch (Throwable workerFailed) {
            settle(attempt, Outcome.UNREACHABLE);
        }
        return true;
    }

    /** Abandons the pending attempt; no late-reachable report follows. */
    void cancel() {
        // Cleared before settling, so a probe still running after an earlier timeout can no longer
        // report lateReachable.
        timedOut = null;
        Attempt attempt = current;
        if (attempt != null) settle(attempt, Outcome.SUPERSEDED);
    }

    boolean inFlight() { return current != null; }

    private Outcome runProbe(String url) {
        try {
            return probe.reachable(url) ? Outcome.REACHABLE : Outcome.UNREACHABLE;
        } catch (Throwable connectFailure) {
            return Outcome.UNREACHABLE;
        }
    }

    /**
     * An outcome for anything other than the current attempt is stale. Only the last timed-out
     * attempt may still report, once, and only REACHABLE causes a callback.
     */
    private void settle(Attempt attempt, Outcome outcome) {
        if (attempt != current) {
            // A stale outcome only matters for the attempt that last timed out,
            // and only once.
            if (attempt == timedOut) {
                timedOut = null;
                if (outcome == Outcome.REACHABLE) attempt.listener.lateReachable(attempt);
            }
            return; // any other stale outcome is dropped
        }
        // Clearing current first means a deadline or probe result that arrives later is treated as
        // stale.
        current = null;
        scheduler.cancel(attempt.deadline);
        // Remembering the timed-out attempt lets its worker's late result raise lateReachable.
        // start() or cancel() clears it.
        if (outcome == Outcome.TIMEOUT) timedOut = attempt; // a late REACHABLE may still follow
        attempt.listener.settled(attempt, outcome);
    }

    /**
     * Blocking HTTP GET; any status below 500 counts as reachable.
     * Throws what the request throws.
     */
    static boolean httpProbe(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            return reachableStatus(connection.getResponseCode()); // error status is data, not exception
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** True only when unreachable, not recovered and still eligible. */
    static boolean enterAfterTimeout(boolean unreachable, boolean recovered, boolean eligible) {
        return unreachable && !recovered && eligible;
    }

    /** Any positive status below 500 is a live transport. */
    static boolean reachableStatus(int status) {
        // Examples: 404 counts as reachable, 503 does not, and -1 (no valid HTTP response) does
        // not.
        return status > 0 && status < 500;
    }

    final class Attempt {
        final int id;
        final String url;
        private final Listener listener;
        private final long startedAt;

        /** Settles the attempt as TIMEOUT when the budget runs out. */
        private final Runnable deadline = new Runnable() {
            @Override public void run() { settle(Attempt.this, Outcome.TIMEOUT); }
        };

        private Attempt(int id, String url, Listener listener) {
            this.id = id;
            this.url = url;
            this.listener = listener;
            this.startedAt = scheduler.now();
        }

        /** Time since start, by the scheduler's clock. */
        long elapsedMs() { return scheduler.now() - startedAt; }
    }
}
