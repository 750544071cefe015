// Stand-in for Guava's ListenableFuture/AbstractFuture (minified to u_2): a future that is set
// once, with a value or a failure, and runs its listeners when done.
package com.google.common.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class u_2 {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private Object value;
    private Throwable failure;

    public boolean set(Object value) {
        return complete(value, null);
    }

    public boolean setException(Throwable failure) {
        return complete(null, failure);
    }

    public synchronized Object get() throws ExecutionException {
        if (!done) {
            throw new IllegalStateException("Future not done");
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }

    /** Runs listener once the future is done, at once if it already is. */
    public void addListener(Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    private boolean complete(Object value, Throwable failure) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            this.value = value;
            this.failure = failure;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }
}
