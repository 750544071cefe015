package app.dispatch;

/**
 * What a task runs (action), the key it is known by in its queue (may be null) and its state.
 */
public final class TaskHolder {
    public final Runnable action;
    public final StateRef stateRef;
    private final Object key;

    public TaskHolder(Object key, Runnable action, StateRef stateRef) {
        this.key = key;
        this.action = action;
        this.stateRef = stateRef;
    }

    public Object key() {
        return key;
    }
}
