package app.dispatch;

/**
 * A task of a TaskQueue. holder is set once its action has run; onFinished then reports the task
 * back to its queue.
 */
public final class PendingTask {
    public volatile TaskHolder holder;
    public final Runnable onFinished;

    PendingTask(TaskQueue queue) {
        this.onFinished = new CallbackRunner(queue, this);
    }
}
