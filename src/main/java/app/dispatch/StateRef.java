package app.dispatch;

/**
 * Holds the state of a task for its holder; the value is read each time the queue settles the task.
 */
public final class StateRef {
    private final TaskState value;

    public StateRef(TaskState value) {
        this.value = value;
    }

    public TaskState getValue() {
        return value;
    }
}
