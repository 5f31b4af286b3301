package com.jalvetec.util;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for handling the tasks that cannot currently be executed by the
 * pool executor and needs to be held back. The tasks held are executed only when there are
 * available slots in the pool executor.
 * 
 *
 */
class WsRejectedExecutionHandler implements RejectedExecutionHandler {
	/**
	 * Polling follows PrioritizedRunnable ordering. Plain runnables are wrapped with a rising
	 * number before they are added.
	 */
	private java.util.Queue<Runnable> waitingTasks = new PriorityBlockingQueue<Runnable>();  
    private volatile WsThreadPoolExecutor executor_ = null;
	private Logger logger_ = Logger.getLogger(getClass().getPackage().getName());
	private int counter = 0;

	public WsRejectedExecutionHandler(){
		new Thread("WsThreadPoolExecutor"){
			{
				// it only hands the held tasks on, so it does not keep the program alive
				setDaemon(true);
			}
			public void run(){
				// until the executor is shut down, after which it refuses every task
				while (executor_ == null || !executor_.isShutdown()){
					if (executor_ != null){
						// Held tasks are handed back while the executor's own running-task count
						// is below its maximum pool size. Stops as soon as none are held.
						while (executor_.getActiveThreadsCount() < executor_.getMaximumPoolSize()){ 
							if (!waitingTasks.isEmpty()){
								executor_.execute(waitingTasks.poll());
							} else {
								break;
							}
						}
					}
					
					// Pauses between passes so the loop does not spin.
					WsUtils.sleep(5);  
				}
			}
		}.start();
	}
	
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor){
		if (logger_.isLoggable(Level.FINE) == true){
			logger_.fine("Handling rejected runnable");
			logger_.fine("");
		}
		// The executor only becomes known when it first rejects a task. Until then the thread
		// holds nothing.
		if (executor_ == null){
			executor_ = (WsThreadPoolExecutor) executor;
		}
		if (!(r instanceof PrioritizedRunnable)){
			r = new PrioritizedRunnable(incrementCounter(), r);
		}
		
		waitingTasks.add(r);
	}
	
	/**
	 * Synchronized so that tasks rejected concurrently get distinct numbers, starting at 1.
	 */
	private synchronized int incrementCounter(){
		counter++;
		
		return counter;
	}
}
