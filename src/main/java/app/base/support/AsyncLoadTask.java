/*
 * Runs a load in the background and hands its result back to the main thread. execute marks the
 * task running and calls onPreExecute on the calling thread, then submits doInBackground to a
 * shared cached pool. The result is posted to the main looper, where onPostExecute runs unless the
 * task was cancelled, and the status then becomes finished. Cancelling only sets a flag, so
 * doInBackground still runs to its end.
 */
package app.base.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread; onPreExecute and onPostExecute run on the main thread.
 * A cancelled task skips onPostExecute.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * One pool for all tasks; being cached, it starts threads as needed and reuses idle ones.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the calling thread, the worker and the main thread all read or write these.
     */
    public volatile TaskStatus status = TaskStatus.PENDING;
    public volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag: the argument is not read, true is always returned, and running work
        // is not stopped.
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final AsyncLoadTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may cancel the task, and then no background work is submitted.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the result arrives, so a cancel made
                        // during the background work still suppresses onPostExecute.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
