/*
 * Runs tasks on up to maxThreads worker threads that take them from one shared blocking queue, and
 * provides the submit, shutdown and termination parts of ExecutorService. execute queues a task
 * and starts a worker while fewer than maxThreads are alive; each worker polls the queue, waits up
 * to keepAliveMillis for more, and removes itself from the workers list when nothing comes. submit
 * wraps the task together with a TaskFuture that the wrapper completes and that cancel can pull
 * back out of the queue or interrupt. The workers list, guarded by its own monitor, both records
 * the live threads and carries the wake-up that awaitTermination waits for.
 */
package com.brarofen.base.concurrent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool implements ExecutorService {

    /**
     * Upper bound on live workers; execute starts no new one while the workers list already holds
     * this many.
     */
    private final int maxThreads;
    /**
     * Shared by all workers and supplied by the caller; if it is bounded and full, the add in
     * execute throws IllegalStateException, as BlockingQueue.add does.
     */
    private final BlockingQueue<Runnable> queue;
    /**
     * Changed under its own monitor in execute and at worker exit, and read under it by
     * removeTask, the shutdown methods and awaitTermination.
     */
    private final List<Worker> workers = new LinkedList<>();
    private final long keepAliveMillis;
    /**
     * volatile so workers and submitters see the flag without a lock; it is set by shutdown and
     * shutdownNow and never cleared.
     */
    private volatile boolean shutdown;
    private final String namePrefix;
    /**
     * Numbers named workers from 0 in start order, so with prefix "io" they are io-0, io-1 and so
     * on; a replacement worker reuses its predecessor's name and takes no number.
     */
    private final AtomicInteger threadCount = new AtomicInteger(0);

    public ThreadPool(int maxThreads, BlockingQueue<Runnable> queue,
                      long keepAliveMillis, String namePrefix) {
        super();
        this.maxThreads = maxThreads;
        this.queue = queue;
        this.keepAliveMillis = keepAliveMillis;
        this.namePrefix = namePrefix;
    }

    /**
     * Uses an unbounded LinkedBlockingQueue, so execute never meets a full queue.
     */
    public ThreadPool(int maxThreads, long keepAliveMillis, String namePrefix) {
        this(maxThreads, new LinkedBlockingQueue<Runnable>(), keepAliveMillis, namePrefix);
    }

    /**
     * Completed by setResult, setError or a successful cancel.
     */
    final class TaskFuture<T> implements Future<T> {

        /**
         * Assigned only in cancel, from what removeTask reports.
         */
        private boolean cancelled;
        /**
         * One count: the first of setResult, setError or a successful cancel releases all waiting
         * get calls, and isDone turns true.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * The wrapper queued for this future; removeTask looks for this exact object in the queue
         * and among the running workers. submit sets it before execute, so a cancel right after
         * submit can already find it.
         */
        private Runnable task;
        private T result;
        private Exception error;

        private TaskFuture() {
            super();
        }

        private void setTask(Runnable task) {
            this.task = task;
        }

        /**
         * A still-queued task is removed, and with mayInterruptIfRunning a running one has its
         * worker interrupted; both give true and release waiters. False, for example a task
         * already running with interrupting not allowed, leaves the future to complete normally.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            this.cancelled = removeTask(task, mayInterruptIfRunning);
            if (this.cancelled) {
                latch.countDown();
            }
            return this.cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isDone() {
            return latch.getCount() == 0;
        }

        public T get() throws InterruptedException, ExecutionException {
            latch.await();
            return outcome();
        }

        public T get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            // await returns false when time runs out first, so get(100, MILLISECONDS) on a task
            // still queued after 100 ms throws TimeoutException.
            if (!latch.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return outcome();
        }

        /** What a completed future answers: cancelled, failed, or its result. */
        private T outcome() throws ExecutionException {
            // Checked first, so a task cancelled by interrupt reports CancellationException even
            // if its wrapper later stored a result or an error.
            if (cancelled) {
                throw new CancellationException();
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
            return result;
        }

        /**
         * Called by the wrapper on the worker thread; the field is written before countDown, and
         * the latch makes it visible to a get that gets past await.
         */
        void setResult(T result) {
            this.result = result;
            latch.countDown();
        }

        void setError(Exception error) {
            this.error = error;
            latch.countDown();
        }
    }

    /**
     * A pool thread that keeps running queued tasks until a poll finds nothing or it is
     * interrupted while waiting.
     */
    private final class Worker extends Thread {

        /**
         * The task being run, or null while polling; removeTask and shutdown read it through
         * getTask to decide which worker to interrupt.
         */
        private Runnable currentTask;

        Worker() {
            super();
        }

        Worker(String name) {
            super(name);
        }

        private Runnable getTask() {
            return currentTask;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Clears an interrupt left from the previous task, such as one sent by
                    // cancel(true), so that it does not end the worker at the next poll.
                    Thread.interrupted();
                    // With keepAliveMillis <= 0 or after shutdown the poll does not wait, and the
                    // worker exits as soon as the queue is empty.
                    if (keepAliveMillis > 0 && !shutdown) {
                        currentTask = queue.poll(keepAliveMillis, TimeUnit.MILLISECONDS);
                    } else {
                        currentTask = queue.poll();
                    }
                    if (currentTask == null) {
                        break;
                    }
                    try {
                        currentTask.run();
                    } catch (RuntimeException e) {
                        // A throwing task ends only itself; the worker goes on with the queue.
                        e.printStackTrace();
                    }
                    // Cleared before polling again, so this idle worker is not matched to the
                    // finished task by removeTask and can be woken by shutdown.
                    currentTask = null;
                }
            } catch (InterruptedException e) {
                // Reached when shutdown or shutdownNow interrupts a waiting poll; the worker then
                // leaves through the block below.
                e.printStackTrace();
            }
            // The last worker to leave wakes threads blocked in awaitTermination. A task queued
            // while this worker was leaving, and so still counted by execute, gets a new worker.
            synchronized (workers) {
                workers.remove(this);
                if (!queue.isEmpty()) {
                    // The replacement keeps this worker's name.
                    Worker worker = new Worker(getName());
                    workers.add(worker);
                    worker.start();
                } else if (workers.isEmpty()) {
                    workers.notifyAll();
                }
            }
        }
    }

    /**
     * After shutdown the task is dropped without any error, unlike submit, which throws
     * RejectedExecutionException.
     */
    public void execute(final Runnable task) {
        if (!shutdown) {
            // The queue monitor keeps this add apart from the remove in removeTask and the drain
            // in shutdownNow, which take the same monitor.
            synchronized (queue) {
                queue.add(task);
            }
            synchronized (workers) {
                // A worker starts on each call while fewer than maxThreads exist, even if one is
                // idle: with maxThreads 2, three quick calls start two workers, and the third task
                // waits for whichever frees first.
                if (workers.size() < maxThreads) {
                    Worker worker;
                    if (namePrefix != null) {
                        worker = new Worker(namePrefix + '-' + threadCount.getAndIncrement());
                    } else {
                        worker = new Worker();
                    }
                    this.workers.add(worker);
                    worker.start();
                }
            }
        }
    }

    /**
     * Matches by identity, so for submitted work task must be the wrapper, not the caller's
     * Callable or Runnable. A running match is interrupted and reported as removed without waiting
     * for it to stop; otherwise the result is whether the queue still held it.
     */
    public boolean removeTask(Runnable task, boolean mayInterruptIfRunning) {
        if (mayInterruptIfRunning) {
            synchronized (workers) {
                for (Worker worker : workers) {
                    if (worker.getTask() == task) {
                        worker.interrupt();
                        return true;
                    }
                }
            }
        }
        synchronized (queue) {
            return queue.remove(task);
        }
    }

    public void shutdown() {
        // Queued tasks still run; only idle workers are woken, to leave. execute and submit then
        // ignore or reject tasks.
        shutdown = true;
        synchronized (workers) {
            for (Worker worker : workers) {
                // A worker in the middle of a task is left alone; its next poll no longer waits,
                // so it leaves once the queue is empty.
                if (worker.getTask() == null) {
                    worker.interrupt();
                }
            }
        }
    }

    /**
     * Returns the tasks that never started, in queue order, as the objects that were queued, which
     * for submitted work are the wrappers; every worker is interrupted, and a running task stops
     * only if it reacts to interruption.
     */
    public List<Runnable> shutdownNow() {
        shutdown = true;
        List<Runnable> result = new LinkedList<>();
        synchronized (queue) {
            queue.drainTo(result);
            queue.clear();
        }
        synchronized (workers) {
            for (Worker worker : workers) {
                worker.interrupt();
            }
        }
        return result;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * A pool that never started a worker counts as terminated as soon as shutdown is set.
     */
    public boolean isTerminated() {
        return shutdown && workers.isEmpty();
    }

    /**
     * Waits only for the workers list to empty, which can also happen without shutdown once idle
     * workers time out.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (workers) {
            // A 2-second timeout gives a deadline of now plus 2000 ms, and each wake-up recomputes
            // what is left; returning when time <= 0 means wait is never called with 0, which
            // would wait with no limit.
            long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
            while (!workers.isEmpty()) {
                long time = deadline - System.currentTimeMillis();
                if (time <= 0) {
                    return false;
                }
                workers.wait(time);
            }
            return true;
        }
    }

    /**
     * setTask runs before execute so the future can find its wrapper at once; once shutdown is
     * set, the task is refused.
     */
    public <T> Future<T> submit(final Callable<T> task) {
        if (!shutdown) {
            TaskFuture<T> result = new TaskFuture<T>();
            CallableTask callableTask = new CallableTask(this, task, result);
            result.setTask(callableTask);
            this.execute(callableTask);
            return result;
        }
        throw new RejectedExecutionException("This executive service is shut down already.");
    }

    public <T> Future<T> submit(Runnable runnableTask, T result) {
        if (!shutdown) {
            TaskFuture<T> futureResult = new TaskFuture<T>();
            RunnableWithResult task = new RunnableWithResult(this, runnableTask, futureResult,
                    result);
            futureResult.setTask(task);
            this.execute(task);
            return futureResult;
        }
        throw new RejectedExecutionException("This executive service is shut down already.");
    }

    public Future<?> submit(Runnable task) {
        if (!shutdown) {
            TaskFuture<Object> result = new TaskFuture<Object>();
            RunnableTask fixedTask = new RunnableTask(this, task, result);
            result.setTask(fixedTask);
            this.execute(fixedTask);
            return result;
        }
        throw new RejectedExecutionException("This executive service is shut down already.");
    }

    /**
     * None of the four bulk invoke methods is provided; each throws UnsupportedOperationException.
     */
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
            throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout,
                                         TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException,
            ExecutionException {
        throw new UnsupportedOperationException();
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException();
    }
}
