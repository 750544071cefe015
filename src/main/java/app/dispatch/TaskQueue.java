package app.dispatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Runs tasks on an executor and tracks them: active until they finish, then completed until their
 * state is no longer active; tasksByKey finds a task by its holder's key meanwhile. All three are
 * guarded by the queue itself.
 */
public final class TaskQueue {
    public final Set<PendingTask> active = new HashSet<>();
    public final Set<PendingTask> completed = new HashSet<>();
    public final Map<Object, PendingTask> tasksByKey = new HashMap<>();
    private final Executor executor;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    /** Registers a task for holder and runs its action on the executor. */
    public PendingTask submit(TaskHolder holder) {
        PendingTask task = new PendingTask(this);
        synchronized (this) {
            active.add(task);
            if (holder.key() != null) {
                tasksByKey.put(holder.key(), task);
            }
        }
        executor.execute(new CallbackRunner(task, 0, holder));
        return task;
    }

    /**
     * Settles a completed task: once its state is no longer active it leaves completed, and its
     * key, if it still maps to this task, is dropped.
     */
    public synchronized void process(PendingTask task) {
        TaskHolder holder = task.holder;
        StateRef stateRef = holder == null ? null : holder.stateRef;
        if (stateRef != null && stateRef.getValue().isActive()) {
            return;
        }
        completed.remove(task);
        if (holder != null && holder.key() != null) {
            tasksByKey.remove(holder.key(), task);
        }
    }
}
