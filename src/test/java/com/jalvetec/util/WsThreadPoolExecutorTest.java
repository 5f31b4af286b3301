package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class WsThreadPoolExecutorTest {

	@Test
	void holdsBackTheTasksPastItsMaximum() throws Exception {
		WsThreadPoolExecutor executor = new WsThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, new WsThreadFactory("test"));
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(8);
		for (int i = 0; i < 8; i++)
			executor.execute(() -> {
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				WsUtils.sleep(100);
				running.decrementAndGet();
				done.countDown();
			});
		assertTrue(done.await(10, TimeUnit.SECONDS), "every task ran");
		assertEquals(2, most.get());
	}
}
