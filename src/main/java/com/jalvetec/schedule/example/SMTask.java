/*
 * A sample task whose exec runs five two-second sleeps and, after each one, raises the current
 * task log's progress by 20 (20, 40, 60, 80, 100) with a step message. After each step it fires an
 * Update storage event through the Scheduler singleton so that listeners can show the new
 * progress. An interrupt during any sleep restores the thread's interrupt flag and returns
 * ABORTED; otherwise exec returns SUCCESSFUL.
 */
package com.jalvetec.schedule.example;

import com.jalvetec.schedule.Scheduler;
import com.jalvetec.schedule.Task;
import com.jalvetec.schedule.TaskException;
import com.jalvetec.schedule.TaskStatus;
import com.jalvetec.util.EventType;

import java.util.Properties;

public class SMTask extends Task {

	/**
	 * The schedule values go to the superclass constructor, and the properties are then attached
	 * through getDetails().
	 */
	public SMTask(Properties prop, String name, String description,
			int runOnce, long period, long nextTime) {
		super(name, description, runOnce, period, nextTime);

		getDetails().setTaskProperties(prop);
	}

	public SMTask() {
		super();
	}

	public TaskStatus exec() throws TaskException {

		try {
			Thread.sleep(2000);

			getCurrentTaskLog().setProgress(20);
			getCurrentTaskLog().setProgressMessage("Doing 1");
			// The event goes out only after both progress fields are set, so a listener reading
			// the log sees a matching value and message.
			Scheduler.getInstance().fireStorageEvent(EventType.Update,
					getCurrentTaskLog());

			Thread.sleep(2000);

			getCurrentTaskLog().setProgress(40);
			getCurrentTaskLog().setProgressMessage("Doing 2");
			Scheduler.getInstance().fireStorageEvent(EventType.Update,
					getCurrentTaskLog());

			Thread.sleep(2000);

			getCurrentTaskLog().setProgress(60);
			getCurrentTaskLog().setProgressMessage("Doing 3");
			Scheduler.getInstance().fireStorageEvent(EventType.Update,
					getCurrentTaskLog());

			Thread.sleep(2000);

			getCurrentTaskLog().setProgress(80);
			getCurrentTaskLog().setProgressMessage("Doing 4");
			Scheduler.getInstance().fireStorageEvent(EventType.Update,
					getCurrentTaskLog());

			
			Thread.sleep(2000);

			getCurrentTaskLog().setProgress(100);
			getCurrentTaskLog().setProgressMessage("Done");
			Scheduler.getInstance().fireStorageEvent(EventType.Update,
					getCurrentTaskLog());

		} catch (InterruptedException e) {
			// interrupted before it was done
			Thread.currentThread().interrupt();
			// Progress stays at the last step reported; for example, an interrupt during the third
			// sleep leaves the log at 40 and "Doing 2".
			return TaskStatus.ABORTED;
		}

		return TaskStatus.SUCCESSFUL;
	}

	@Override
	public String getClassName() {
		// This uses the runtime class, so a subclass reports its own name.
		return getClass().getName();
	}

	@Override
	public void abort(Properties data) {

	}

	@Override
	public void abort() {

	}

	@Override
	public void retry(Properties data) {

	}

	@Override
	public void retry() {

	}

}
