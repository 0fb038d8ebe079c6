/*
 * Runs a three-step task on one shared daemon worker thread and the main looper. execute moves the
 * status from PENDING to RUNNING and calls onPreExecute on the calling thread. It then queues
 * doInBackground on the worker and posts the result back to the main thread, where onPostExecute
 * runs unless the task was cancelled and the status becomes FINISHED. Because the worker is
 * single-threaded, tasks of every subclass queue behind one another.
 */
package com.fennolor.art.studio.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which run on the
 * main thread. Tasks run one after another. The status stays RUNNING until the post step is done;
 * after cancel the post step is skipped.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * The worker thread is a daemon, so it does not hold off JVM shutdown while tasks are queued.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundTask");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These fields are volatile because the worker, the main thread and callers of cancel may
     * touch them from different threads.
     */
    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second call throws, whether the first run is still going or has finished.
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can run only once");
        }
        status = Status.RUNNING;
        onPreExecute();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling only skips this post step; doInBackground still runs to the
                        // end.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = Status.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    /** Starts the task; the same as execute. */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> init(Params... params) {
        return execute(params);
    }

    /**
     * This returns false only after the post step has run; a cancel while PENDING or RUNNING
     * returns true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (status == Status.FINISHED) {
            return false;
        }
        cancelled = true;
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final Status getStatus() {
        return status;
    }
}
