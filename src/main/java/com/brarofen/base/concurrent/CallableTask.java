/*
 * Runs a Callable on a pool worker and completes its TaskFuture: the returned value goes to
 * setResult and any thrown Exception to setError, so a waiting get returns the value or throws
 * ExecutionException.
 */
package com.brarofen.base.concurrent;

import com.brarofen.base.concurrent.ThreadPool.TaskFuture;

import java.util.concurrent.Callable;

class CallableTask<T> implements Runnable {
    final Callable<T> callable;
    final TaskFuture<T> future;
    final ThreadPool pool;

    CallableTask(ThreadPool pool, Callable<T> callable,
                 TaskFuture<T> future) {
        super();
        this.pool = pool;
        this.callable = callable;
        this.future = future;
    }

    public void run() {
        try {
            T result = callable.call();
            future.setResult(result);
        } catch (Exception e) {
            future.setError(e);
        }
    }

}
