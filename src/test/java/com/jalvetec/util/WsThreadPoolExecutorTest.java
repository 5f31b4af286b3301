/*
 * Checks that the executor runs at most its maximum number of tasks at once and holds the rest
 * back to run later. It also checks that a helper thread named WsThreadPoolExecutor, present after
 * construction, ends on shutdown. The second test submits from eight threads at once to see that
 * no task is lost.
 */
package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class WsThreadPoolExecutorTest {

	@Test
	void holdsBackTheTasksPastItsMaximum() throws Exception {
		// The thread set taken before construction lets the test single out the new helper thread
		// by name.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		WsThreadPoolExecutor executor = new WsThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, new WsThreadFactory("test"));
		Thread holder = Thread.getAllStackTraces().keySet().stream()
			.filter(thread -> !before.contains(thread) && thread.getName().equals("WsThreadPoolExecutor")).findFirst().get();
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(8);
		for (int i = 0; i < 8; i++)
			executor.execute(() -> {
				// most keeps the peak of tasks running together. With a maximum of 2 and every
				// task sleeping 100 ms, eight tasks must reach exactly 2.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				WsUtils.sleep(100);
				running.decrementAndGet();
				done.countDown();
			});
		assertTrue(done.await(10, TimeUnit.SECONDS), "every task ran");
		assertEquals(2, most.get());

		// the thread that holds the tasks back ends with the executor
		executor.shutdown();
		holder.join(1000);
		assertFalse(holder.isAlive());
	}

	@Test
	void holdsBackTasksSubmittedFromSeveralThreads() throws Exception {
		WsThreadPoolExecutor executor = new WsThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS);
		// 8 submitters × 2500 tasks = 20000 countdowns, and all must happen within 10 seconds.
		CountDownLatch done = new CountDownLatch(8 * 2500);
		Runnable submit = () -> {
			for (int i = 0; i < 2500; i++)
				executor.execute(done::countDown);
		};
		Thread[] submitters = new Thread[8];
		Arrays.setAll(submitters, i -> new Thread(submit));
		for (Thread submitter : submitters)
			submitter.start();
		assertTrue(done.await(10, TimeUnit.SECONDS), done.getCount() + " tasks did not run");
		executor.shutdown();
	}
}
