/*
 * Runs a plain Runnable for submit(Runnable) and completes its TaskFuture with null when it
 * returns, or with the thrown Exception as the future's error.
 */
package com.brarofen.base.concurrent;

import com.brarofen.base.concurrent.ThreadPool.TaskFuture;

class RunnableTask implements Runnable {
    final Runnable runnable;
    final TaskFuture future;
    final ThreadPool pool;

    RunnableTask(ThreadPool pool,
                 Runnable runnableTask, TaskFuture result) {
        super();
        this.pool = pool;
        this.runnable = runnableTask;
        this.future = result;
    }

    public void run() {
        try {
            runnable.run();
            future.setResult(null);
        } catch (Exception e) {
            future.setError(e);
        }
    }
}
