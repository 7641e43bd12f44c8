/*
 * Runs a Runnable for submit(Runnable, T) and, when it returns, completes the TaskFuture with the
 * fixed value given at construction; an Exception thrown by the run becomes the future's error
 * instead.
 */
package com.brarofen.base.concurrent;

import com.brarofen.base.concurrent.ThreadPool.TaskFuture;

class RunnableWithResult<T> implements Runnable {
    final Runnable runnable;
    final Object result;
    final ThreadPool pool;
    final TaskFuture<T> future;

    RunnableWithResult(ThreadPool pool,
                       final Runnable runnableTask, final TaskFuture<T> result,
                       final T t) {
        super();
        this.pool = pool;
        this.runnable = runnableTask;
        this.future = result;
        this.result = t;
    }

    public void run() {
        try {
            runnable.run();
            // result is held as Object, so this cast is unchecked; the constructor only accepts a
            // T for it.
            future.setResult((T) result);
        } catch (Exception e) {
            future.setError(e);
        }
    }
}
