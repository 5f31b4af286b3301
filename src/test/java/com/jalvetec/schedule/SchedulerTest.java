/*
 * Exercises the shared Scheduler: due times, periods, run-once tasks and reruns, failures,
 * dependencies, a run refused while another is active, and reloading from storage. Job counts its
 * runs per name in a static map and throws when its properties hold "fail". The tests observe the
 * scheduler through those counts, the task logs and each task's details. The task tables are
 * dropped once before the singleton is fetched, and all tasks are deleted after each test. Each
 * test uses its own task names because the run counts are never cleared.
 */
package com.jalvetec.schedule;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SchedulerTest {

	/** Counts its runs; fails with the message of its property "fail". */
	public static class Job extends Task {
		/**
		 * Keyed by task name, and concurrent because exec runs off the test thread while the tests
		 * read the counts.
		 */
		static final Map<String, Integer> runs = new ConcurrentHashMap<String, Integer>();

		public Job() {
		}

		Job(String name, int runOnce, long period, long nextTime) {
			super(name, "test job", runOnce, period, nextTime);
		}

		public TaskStatus exec() throws TaskException {
			// The run is counted before the "fail" property is read, so a failing run still
			// counts.
			runs.merge(getName(), 1, Integer::sum);
			String failure = getDetails().getTaskProperties().getProperty("fail");
			if (failure != null)
				throw new TaskException(failure);
			return TaskStatus.SUCCESSFUL;
		}

		public String getClassName() { return getClass().getName(); }
		public void abort(Properties properties) {}
		public void abort() {}
		public void retry(Properties properties) {}
		public void retry() {}
	}

	static Scheduler scheduler;

	@BeforeAll
	static void start() throws Exception {
		// Dropping the tables before the singleton is first fetched means no tasks or logs stored
		// by an earlier run are loaded.
		TestDatabase.execute("DROP TABLE IF EXISTS TaskDetails", "DROP TABLE IF EXISTS TaskLog",
				"DROP TABLE IF EXISTS taskprops");
		scheduler = Scheduler.getInstance();
	}

	@AfterEach
	void deleteTasks() {
		// All tests share one scheduler, so each test's tasks are removed before the next test
		// adds its own.
		for (Task task : scheduler.getAllTasks())
			scheduler.deleteTask(task);
	}

	static int runs(Task task) {
		return Job.runs.getOrDefault(task.getName(), 0);
	}

	/**
	 * Checks every 50 ms and fails the test once 10 seconds pass without the condition holding.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * A log belongs to a task when its parent key equals the task's name; a null status keeps logs
	 * of every status.
	 */
	static List<TaskLog> logs(Task task, TaskStatus status) {
		List<TaskLog> logs = new ArrayList<TaskLog>();
		for (TaskLog log : scheduler.getAllTaskLogs())
			if (log.getParentKey().equals(task.getName()) && (status == null || log.getStatus() == status))
				logs.add(log);
		return logs;
	}

	@Test
	void runsWhenDueAndAgainAfterItsPeriod() throws Exception {
		// Recurring with a 300 ms period and first due 700 ms from now. At 300 ms it must not have
		// run yet, and its second successful log must start at least 300 ms after the first one
		// ended.
		Job job = new Job("recurring", 0, 300, System.currentTimeMillis() + 700);
		scheduler.addTask(job);
		Thread.sleep(300);
		assertEquals(0, runs(job), "ran before it was due");

		waitFor(() -> logs(job, TaskStatus.SUCCESSFUL).size() >= 2);
		List<TaskLog> logs = logs(job, TaskStatus.SUCCESSFUL);
		for (TaskLog log : logs) {
			assertEquals("recurring", log.getName());
			assertTrue(log.getStartTime() > 0 && log.getEndTime() >= log.getStartTime());
		}
		assertTrue(logs.get(1).getStartTime() >= logs.get(0).getEndTime() + 300, "ran before its period passed");
	}

	@Test
	void runOnceTaskRunsAgainOnlyWhenReRunAndDeleteTakesItsLogs() throws Exception {
		Job job = new Job("once", TaskDetails.SCHEDULE_ONCE, 0, System.currentTimeMillis());
		scheduler.addTask(job);
		waitFor(() -> job.getDetails().getStatus() == TaskStatus.SUCCESSFUL);
		// After its single run the next time becomes -1, and the extra 1.5 seconds show that it is
		// not run again.
		assertEquals(-1, job.getDetails().getNextTime());
		Thread.sleep(1500);
		assertEquals(1, runs(job));

		// Setting the next time to 0 and storing the update makes the task due once more, giving a
		// second run and a second log.
		job.getDetails().setNextTime(0L);
		scheduler.updateTask(job);
		waitFor(() -> runs(job) == 2);
		waitFor(() -> logs(job, TaskStatus.SUCCESSFUL).size() == 2);

		// Deleting the task is expected to remove its logs of every status too.
		scheduler.deleteTask(job);
		assertEquals(0, logs(job, null).size());
		assertFalse(scheduler.getAllTasks().contains(job));
	}

	@Test
	void failingTaskEndsFailedWithItsMessage() throws Exception {
		Job job = new Job("failing", TaskDetails.SCHEDULE_ONCE, 0, System.currentTimeMillis());
		job.getDetails().getTaskProperties().setProperty("fail", "disk full");
		scheduler.addTask(job);
		waitFor(() -> logs(job, TaskStatus.FAILED).size() == 1);
		assertEquals("disk full", logs(job, TaskStatus.FAILED).get(0).getError());
		assertEquals(TaskStatus.FAILED, job.getDetails().getStatus());
		// The log keeps the bare message, while the details' last error has " : " appended.
		assertEquals("disk full : ", job.getDetails().getLastError());
	}

	@Test
	void dependentTaskRunsOnlyAfterItsParentSucceeds() throws Exception {
		long now = System.currentTimeMillis();
		Job parent = new Job("parent", TaskDetails.SCHEDULE_ONCE, 0, now);
		Job child = new Job("child", TaskDetails.SCHEDULE_ONCE, 0, now);
		child.setDependency("parent");
		Job failing = new Job("failingParent", TaskDetails.SCHEDULE_ONCE, 0, now);
		failing.getDetails().getTaskProperties().setProperty("fail", "no");
		Job orphan = new Job("orphan", TaskDetails.SCHEDULE_ONCE, 0, now);
		orphan.setDependency("failingParent");
		// The dependents are added first; with no parent present, neither may run within 300 ms.
		scheduler.addTask(child);
		scheduler.addTask(orphan);
		Thread.sleep(300);
		assertEquals(0, runs(child) + runs(orphan), "a dependent task ran before its parent");

		scheduler.addTask(parent);
		scheduler.addTask(failing);
		// The child runs once its parent has succeeded, and no earlier than the parent completed.
		// The orphan's parent fails, so the orphan still has no run 300 ms later.
		waitFor(() -> runs(child) == 1 && failing.getDetails().getStatus() == TaskStatus.FAILED);
		assertTrue(child.getDetails().getLastStarted() >= parent.getDetails().getLastCompleted());
		Thread.sleep(300);
		assertEquals(0, runs(orphan));
	}

	@Test
	void aRunRefusedWhileTheTaskRunsLeavesTheRunningLogToIt() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// With a next time of -1 the scheduler does not start the task itself. The test runs it by
		// hand on two threads, and the first one blocks at the latch.
		Job job = new Job("twice", TaskDetails.SCHEDULE_ONCE, 0, -1) {
			public TaskStatus exec() throws TaskException {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.exec();
			}
		};
		scheduler.addTask(job);
		Thread first = new Thread(job);
		first.start();
		waitFor(() -> logs(job, TaskStatus.RUNNING).size() == 1);
		// This second run happens while the first still holds a RUNNING log. If it reached exec it
		// would block on the unreleased latch, so it must return without running. It also leaves
		// that log to the first run, giving one SUCCESSFUL log and no RUNNING one.
		job.run();
		release.countDown();
		first.join();
		assertEquals(0, logs(job, TaskStatus.RUNNING).size());
		assertEquals(1, logs(job, TaskStatus.SUCCESSFUL).size());
	}

	@Test
	void propertiesSurviveAReload() throws Exception {
		Job job = new Job("stored", 0, 1000, -1);
		job.getDetails().getTaskProperties().setProperty("colour", "blue");
		scheduler.addTask(job);
		// Stored as RUNNING. On reload a new Job is built from the stored class name, with its
		// properties and period, and its status is set to STOPPED.
		job.getDetails().setStatus(TaskStatus.RUNNING);
		scheduler.updateTask(job);

		scheduler.loadTasks();
		// Tasks are deleted after each test, so the reloaded task is the only one.
		Task loaded = scheduler.getAllTasks().get(0);
		assertNotSame(job, loaded);
		assertEquals(Job.class, loaded.getClass());
		assertEquals("blue", loaded.getDetails().getTaskProperties().getProperty("colour"));
		assertEquals(1000, loaded.getDetails().getPeriod());
		assertEquals(TaskStatus.STOPPED, loaded.getDetails().getStatus(), "a task stored as running is stopped");
	}
}
