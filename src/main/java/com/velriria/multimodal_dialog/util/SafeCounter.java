package com.velriria.multimodal_dialog.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter that may be raised and lowered from different threads.
 */
public class SafeCounter {
    private final AtomicInteger count = new AtomicInteger();

    public int increment() {
        return count.incrementAndGet();
    }

    public int decrement() {
        return count.decrementAndGet();
    }

    public int getCount() {
        return count.get();
    }
}
