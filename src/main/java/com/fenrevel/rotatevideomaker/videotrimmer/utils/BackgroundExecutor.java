/*
 * Submits tasks to a shared cached thread pool and keeps a list of the tasks not yet finished, so
 * cancelAll can find them by id. Each task removes itself from the list when its run ends.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Runs tasks off the UI thread and cancels them by id.
public final class BackgroundExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final List<Task> TASKS = new ArrayList<Task>();

    private BackgroundExecutor() {
    }

    /**
     * The class lock is held while submitting, so a task that starts at once cannot remove itself
     * before its future is set, and cancelAll never sees a null future.
     */
    public static synchronized void execute(Task task) {
        TASKS.add(task);
        task.future = EXECUTOR.submit(task);
    }

    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.id.equals(id)) {
                // A task not yet started never runs. A running one is interrupted only when
                // mayInterruptIfRunning is true.
                task.future.cancel(mayInterruptIfRunning);
                it.remove();
            }
        }
    }

    public abstract static class Task implements Runnable {

        private final String id;
        private Future<?> future;

        protected Task(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                execute();
            } finally {
                // The finally block runs even if execute throws, so failing tasks also leave the
                // list.
                synchronized (BackgroundExecutor.class) {
                    TASKS.remove(this);
                }
            }
        }

        public abstract void execute();
    }
}
