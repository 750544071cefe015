// Stand-in for a serial executor: tasks run one after another on the underlying executor, each
// scheduling the next when it ends, even when it throws.
package sequencing;

import app.dispatch.CallbackRunner;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class TaskSequencer implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public TaskSequencer(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new CallbackRunner(this, 17, task));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
