/*
 * JUnit checks of ThreadPool as an executor: how execute and submit deliver results and
 * exceptions, that a worker survives a throwing task, cancellation and timed get, and the two
 * kinds of shutdown. The shared blocker counts started down and then waits on release, so a test
 * can keep a one-thread pool busy, queue tasks behind it and free it when it chooses. JUnit makes
 * a new instance per test, so each test gets fresh latches.
 */
package com.brarofen.base.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPoolTest {
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private final Runnable blocker = () -> {
		started.countDown();
		try {
			release.await();
		} catch (InterruptedException e) {
		}
	};

	@Test
	public void executeRunsTasksAndFuturesCarryResultsAndExceptions() throws Exception {
		ThreadPool pool = new ThreadPool(2, 1000, "test");
		CountDownLatch ran = new CountDownLatch(1);
		pool.execute(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals("done", pool.submit(() -> "done").get(5, TimeUnit.SECONDS));
		// submit with a result yields that value, 7 here; a plain Runnable's Future yields null.
		assertEquals(Integer.valueOf(7), pool.submit(() -> { }, 7).get(5, TimeUnit.SECONDS));
		Future<?> plain = pool.submit(() -> { });
		assertNull(plain.get(5, TimeUnit.SECONDS));
		assertTrue(plain.isDone());
		Callable<String> failing = () -> {
			throw new IOException("boom");
		};
		try {
			pool.submit(failing).get(5, TimeUnit.SECONDS);
			fail("no exception");
		} catch (ExecutionException e) {
			// A checked exception from a Callable arrives as the cause of an ExecutionException.
			assertEquals("boom", e.getCause().getMessage());
		}
		Runnable throwing = () -> {
			throw new IllegalStateException("bad");
		};
		// Both Runnable forms of submit report a runtime exception the same way.
		for (Future<?> failed : Arrays.asList(pool.submit(throwing), pool.submit(throwing, 7))) {
			try {
				failed.get(5, TimeUnit.SECONDS);
				fail("no exception");
			} catch (ExecutionException e) {
				assertEquals("bad", e.getCause().getMessage());
			}
		}
		pool.shutdown();
	}

	@Test
	public void aThrowingTaskLeavesItsWorkerToRunTheRestAndTerminate() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1000, "test");
		CountDownLatch ran = new CountDownLatch(1);
		pool.execute(() -> {
			throw new IllegalStateException("boom");
		});
		// With one thread this completes only if the pool still has a worker after the throw.
		assertEquals("next", pool.submit(() -> "next").get(5, TimeUnit.SECONDS));
		pool.execute(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void aTaskQueuedWhileTheLastWorkerTimesOutStillRuns() throws Exception {
		CountDownLatch late = new CountDownLatch(1);
		ThreadPool[] pool = new ThreadPool[1];
		// The task comes just as the idle worker's poll has found nothing: execute still counts it.
		pool[0] = new ThreadPool(1, new LinkedBlockingQueue<Runnable>() {
			@Override
			public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
				// Fires on every empty poll until late has run, calling execute from inside the
				// worker that is about to time out.
				Runnable task = super.poll(timeout, unit);
				if (task == null && late.getCount() > 0) {
					pool[0].execute(late::countDown);
				}
				return task;
			}
		}, 50, "test");
		// This first task starts the worker whose later empty poll triggers the late execute.
		pool[0].execute(() -> { });
		assertTrue(late.await(5, TimeUnit.SECONDS));
		pool[0].shutdown();
	}

	@Test
	public void timedGetTimesOutAndACancelledRunningTaskIsDone() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1000, "test");
		// release is never counted down in this test, so the task is still running at the timed
		// get and at cancel.
		Future<?> running = pool.submit(blocker);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		try {
			running.get(100, TimeUnit.MILLISECONDS);
			fail("no time-out");
		} catch (TimeoutException e) {
		}
		// A running task's cancel returns true, and its Future counts as cancelled and done at
		// once.
		assertTrue(running.cancel(true));
		assertCancelled(running);
		pool.shutdown();
	}

	private static void assertCancelled(Future<?> future) throws Exception {
		assertTrue(future.isCancelled());
		assertTrue(future.isDone());
		try {
			future.get(5, TimeUnit.SECONDS);
			fail("no cancellation");
		} catch (CancellationException e) {
		}
	}

	@Test
	public void cancelRemovesAQueuedTask() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1000, "test");
		AtomicBoolean ran = new AtomicBoolean();
		pool.execute(blocker);
		Future<?> queued = pool.submit(() -> ran.set(true));
		// blocker holds the only worker, so this task is still queued when cancelled.
		assertTrue(queued.cancel(false));
		assertCancelled(queued);
		release.countDown();
		// Once this later task has finished, the cancelled one is checked as never run.
		pool.submit(() -> { }).get(5, TimeUnit.SECONDS);
		assertFalse(ran.get());
		pool.shutdown();
	}

	@Test
	public void shutdownStillRunsQueuedTasksRejectsNewOnesAndTerminates() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1000, "test");
		AtomicBoolean ran = new AtomicBoolean();
		pool.execute(blocker);
		pool.execute(() -> ran.set(true));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		pool.shutdown();
		assertTrue(pool.isShutdown());
		try {
			pool.submit(() -> "late");
			fail("accepted after shutdown");
		} catch (RejectedExecutionException e) {
		}
		// Queued work still runs after shutdown, so termination waits for blocker and 100 ms gives
		// false.
		assertFalse(pool.awaitTermination(100, TimeUnit.MILLISECONDS));
		release.countDown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		assertTrue(pool.isTerminated());
		assertTrue(ran.get());
	}

	@Test
	public void shutdownNowReturnsTheTasksNotYetRun() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1000, "test");
		AtomicBoolean ran = new AtomicBoolean();
		Runnable first = () -> ran.set(true), second = () -> ran.set(true);
		pool.execute(blocker);
		pool.execute(first);
		pool.execute(second);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// shutdownNow returns the queued Runnables in submission order, compared by identity; the
		// running blocker is not among them.
		assertEquals(Arrays.asList(first, second), pool.shutdownNow());
		// Terminating although release is never counted down requires shutdownNow to stop the
		// running blocker.
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		assertFalse(ran.get());
	}
}
