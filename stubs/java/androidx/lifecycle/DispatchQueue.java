// Stand-in for androidx.lifecycle.DispatchQueue (lifecycle-common 2.6+, not in the 2.5.1 used here):
// a queue of runnables run in order; a(q, r) is its minified enqueue-and-drain lambda.
package androidx.lifecycle;

import java.util.ArrayDeque;
import java.util.Queue;

public final class DispatchQueue {
    private final Queue<Runnable> queue = new ArrayDeque<>();
    private boolean isDraining;

    /** Enqueues r and drains the queue; a runnable enqueued while draining runs after the current one. */
    public static void a(DispatchQueue q, Runnable r) {
        q.queue.add(r);
        q.drainQueue();
    }

    private void drainQueue() {
        if (isDraining) {
            return;
        }
        isDraining = true;
        try {
            Runnable next;
            while ((next = queue.poll()) != null) {
                next.run();
            }
        } finally {
            isDraining = false;
        }
    }
}
