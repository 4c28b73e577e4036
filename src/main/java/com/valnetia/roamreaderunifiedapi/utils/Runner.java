package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One serial background thread for the SDK: opens, commands and closes run in the order given.
 */
public class Runner {
    private static final Runner INSTANCE = new Runner();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RUA-Runner");
        thread.setDaemon(true);
        return thread;
    });

    private Runner() {
    }

    public static Runner getInstance() {
        return INSTANCE;
    }

    public void run(Runnable runnable) {
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LogUtils.write("Runner", e);
            }
        });
    }
}
