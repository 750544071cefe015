package com.velriria.multimodal_dialog.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool of daemon worker threads for short tasks off the caller's thread.
 */
public class ThreadPoolUtil {
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "tysdk-sub-" + THREAD_ID.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnSubThread(Runnable task) {
        EXECUTOR.execute(task);
    }
}
