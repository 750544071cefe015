package app.dispatch;

/**
 * The state a finished task leaves behind: while it is active, its queue keeps the task reachable
 * by key.
 */
public interface TaskState {
    boolean isActive();
}
