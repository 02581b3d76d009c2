package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task), which cannot be
 * had on these machines. It is an already finished task: it holds either its result or the
 * exception it failed with. Only the members the app calls are here.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result; throws when the task failed, as the real one does. */
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** The exception the task failed with, or null when it succeeded. */
    public Exception getException() {
        return exception;
    }
}
