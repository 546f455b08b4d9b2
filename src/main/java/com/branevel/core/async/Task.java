package com.branevel.core.async;

import com.branevel.core.util.IContext;
import com.branevel.core.util.Status;

/**
 * A unit of work run by {@link AsyncTaskQueue}; it times itself through the status changes the queue makes.
 */
public abstract class Task {
    private final int token;
    private final long createdAt = System.currentTimeMillis();
    private long startedAt;
    private long finishedAt;
    private Status status = Status.Initialize;
    protected IContext context;

    protected Task(int token) {
        this.token = token;
    }

    public final int getToken() {
        return token;
    }

    public final Status getTaskStatus() {
        return status;
    }

    public final void setTaskStatus(Status status) {
        this.status = status;
        if (status == Status.Running) {
            startedAt = System.currentTimeMillis();
        } else if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError) {
            finishedAt = System.currentTimeMillis();
        }
    }

    public final void setContext(IContext context) {
        this.context = context;
    }

    /** Milliseconds from creation to the end of the last run. */
    public final long getTotalTime() {
        return (finishedAt > 0 ? finishedAt : System.currentTimeMillis()) - createdAt;
    }

    /** Milliseconds the last run took. */
    public final long getExecutionTime() {
        return startedAt == 0 ? 0 : (finishedAt >= startedAt ? finishedAt : System.currentTimeMillis()) - startedAt;
    }

    public abstract Object execute() throws Exception;

    public abstract void onFinished(Object result);

    public abstract void onError(Throwable error);
}
