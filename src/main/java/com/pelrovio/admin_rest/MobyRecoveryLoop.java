/*
 * Schedules a recovery action through an injected scheduler. Each call to nudge replaces any
 * pending run, and each completed run queues the next one 5000 ms later. A generation counter
 * makes older queued runs return without acting.
 */
package com.pelrovio.admin_rest;

/** Runs recovery repeatedly, every 5 s after each run, until stopped; generations stop stale chains. */
final class MobyRecoveryLoop {
    interface Scheduler { void post(Runnable task, long delayMs); void cancel(Runnable task); }

    private final Scheduler scheduler;
    private final Runnable recover;
    private boolean active;
    private long generation;
    private Runnable pending;

    MobyRecoveryLoop(Scheduler scheduler, Runnable recover) {
        this.scheduler = scheduler;
        this.recover = recover;
    }

    /**
     * Calling start while already active does nothing, so no second chain starts.
     */
    void start() { if (!active) { active = true; nudge(0); } }
    void stop() {
        // Incrementing the generation invalidates a run currently inside recover.run(), so it will
        // not reschedule.
        active = false; generation++;
        if (pending != null) scheduler.cancel(pending);
        pending = null;
    }

    void nudge(long delayMs) {
        if (!active) return;
        if (pending != null) scheduler.cancel(pending);
        // Each scheduled run captures its own token and runs only if no later nudge or stop has
        // happened.
        final long token = ++generation;
        pending = () -> {
            if (!active || token != generation) return;
            pending = null;
            recover.run();
            // If recover itself called nudge or stop, the generation has moved on. This chain then
            // ends instead of doubling the schedule.
            if (active && token == generation) nudge(5000);
        };
        scheduler.post(pending, delayMs);
    }
}
