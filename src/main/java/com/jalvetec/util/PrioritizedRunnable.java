package com.jalvetec.util;

/**
 * A task held back by the pool executor; the lower priority runs first.
 */
public class PrioritizedRunnable implements Runnable, Comparable<PrioritizedRunnable> {
	private int priority;
	private Runnable task;

	public PrioritizedRunnable(int priority, Runnable task) {
		this.priority = priority;
		this.task = task;
	}

	public void run() {
		task.run();
	}

	public int compareTo(PrioritizedRunnable o) {
		return Integer.compare(priority, o.priority);
	}
}
