/*
 * Runs tasks on a pool whose SynchronousQueue holds nothing, so each task goes straight to a
 * thread and is rejected once maximumPoolSize threads are busy. The WsRejectedExecutionHandler
 * holds rejected tasks and resubmits them while the running-task count kept here by beforeExecute
 * and afterExecute is below the maximum.
 */
package com.jalvetec.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WsThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Counts tasks that are running: it rises before each task runs and falls after it ends.
	 */
	private int activeCount_;
	
	public WsThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new SynchronousQueue<Runnable>(), new WsRejectedExecutionHandler());
	}

	public WsThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new SynchronousQueue<Runnable>(), threadFactory, new WsRejectedExecutionHandler());
	}

	public int getActiveThreadsCount(){
		return activeCount_;
	}
	
	protected synchronized void afterExecute(Runnable r, Throwable t){
		activeCount_--;
	}
	
	protected synchronized void beforeExecute(Thread t, Runnable r){
		activeCount_++;
	}

	public static void main(String[] args){
		// Submits 1000 one-second tasks to a pool of at most 100 threads, so most are rejected at
		// first and held by the handler until threads free up.
		WsThreadPoolExecutor executor = new WsThreadPoolExecutor(1, 100, 10, TimeUnit.SECONDS, new WsThreadFactory("Tal"));
		
		for (int i = 0; i < 1000; i++){
			DemoTask t = new DemoTask();
			t.i = i;
			executor.execute(t);
		}
	}
	
	static class DemoTask implements Runnable {
		int i;
		
		public void run(){
			WsUtils.sleep(1000);
			System.out.println("Completed " + i);
			System.out.flush();
		}
		
		public String toString(){
			return "" + i;
		}
	}
}
