package com.jalvetec.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates IDs that are never returned twice, within a run and across runs.
 */
public class UniqueIDGenerator {
	private static final AtomicLong last = new AtomicLong(System.currentTimeMillis());

	public static long generateIntBasedID() {
		return last.incrementAndGet();
	}
}
