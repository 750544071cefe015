// Stand-in for Guava's SettableFuture (minified to B_2): a future that can also take its outcome
// from another future.
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;

public final class B_2 extends u_2 {

    /** Completes this future with source's outcome once source is done. */
    public void setFuture(u_2 source) {
        source.addListener(() -> {
            try {
                set(source.get());
            } catch (ExecutionException e) {
                setException(e.getCause());
            }
        });
    }
}
