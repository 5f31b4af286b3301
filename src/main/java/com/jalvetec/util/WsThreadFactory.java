/*
 * Creates threads that share one name prefix, one priority and one thread group, numbering them in
 * creation order; the one- and two-argument constructors make a new group named after the prefix.
 */
package com.jalvetec.util;

import java.util.concurrent.ThreadFactory;

public class WsThreadFactory implements ThreadFactory {
	private Integer threadCounter = 0;
	private String commonName = null;
	private int priority = Thread.NORM_PRIORITY;
	private ThreadGroup tGroup = null;
	
	public WsThreadFactory(String commonName){
		this(commonName, Thread.NORM_PRIORITY, new ThreadGroup(commonName));
	}

	public WsThreadFactory(String commonName, int priority){
		this(commonName, priority, new ThreadGroup(commonName));
	}

	public WsThreadFactory(String commonName, int priority, ThreadGroup tGroup){
		this.commonName = commonName;
		this.priority = priority;
		this.tGroup = tGroup;
	}
	
	public Thread newThread(Runnable r){
		Thread thread = null;
		int number;
		
		// The counter is bumped under the lock so two callers never get the same number; the first
		// thread is named with the prefix followed by "- 1".
		synchronized (this){
			number = ++threadCounter;
		}

		// If the Thread constructor throws, null is returned; if only setPriority throws, the
		// thread is returned with its default priority.
		try {
			thread = new Thread(tGroup, r, commonName + "- " + number);
			thread.setPriority(priority);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return thread;
	}
}
