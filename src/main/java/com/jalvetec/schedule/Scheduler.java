package com.jalvetec.schedule;

import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.storage.WsAbstractStorageHandler;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.WsThreadFactory;
import com.jalvetec.util.WsThreadPoolExecutor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Keeps the tasks and the logs of their runs in the database (tables
 * TaskDetails, TaskLog and taskprops, created when missing) and runs each
 * task on a thread of its own when it is due: its next time is reached and it
 * is not running. A dependent task is run by its parent when the parent ends
 * successfully. The database comes from the settings database.driver,
 * database.url, database.user and database.password.
 */
public class Scheduler extends WsAbstractStorageHandler
	implements Runnable
{
	/** How often the due tasks are looked for (ms) */
	private static final long CHECK_INTERVAL = 1000L;

	private static Scheduler instance = null;

	private Map<String, Task> tasks = Collections.synchronizedMap(new LinkedHashMap<String, Task>());

	private Set<Task> runningTasks = Collections.synchronizedSet(new HashSet<Task>());

	private WsThreadPoolExecutor executor = new WsThreadPoolExecutor(1, 100, 60, TimeUnit.SECONDS,
			new WsThreadFactory("Scheduler"));

	private Scheduler(String driver, String url, String user, String password) throws SQLException {
		super(driver, url, user, password);
		Connection c = databaseManager.openConnection();
		try {
			storageManager.createTable(c, TaskDetails.class);
			storageManager.createTable(c, TaskLog.class);
			storageManager.createPropertiesTable(c, "taskprops");
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		loadTasks();

		Thread checker = new Thread(this, "Scheduler");
		checker.setDaemon(true);
		checker.start();
	}

	public static synchronized Scheduler getInstance() {
		if (instance == null) {
			AppConfig config = AppConfig.getInstance();
			try {
				instance = new Scheduler(config.getString("database.driver", "com.mysql.jdbc.Driver"),
						config.getString("database.url", "jdbc:mysql://localhost:3306/jalvetec"),
						config.getString("database.user", "jalvetec"),
						config.getString("database.password", "jalvetec"));
			} catch (SQLException e) {
				throw new IllegalStateException("The scheduler could not open its database: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	/**
	 * Re-creates the stored tasks from their class names. A task stored as
	 * running was stopped with the program that ran it.
	 */
	void loadTasks() {
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			for (TaskDetails details : storageManager.getObjects(c, TaskDetails.class, new Properties())) {
				try {
					Task task = (Task) Class.forName(details.getClassName()).getDeclaredConstructor().newInstance();
					if (details.getStatus() == TaskStatus.RUNNING)
						details.setStatus(TaskStatus.STOPPED);
					task.setDetails(details);
					tasks.put(task.getName(), task);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Could not re-create task " + details.getName(), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
	}

	/**
	 * Runs the tasks whose next time is reached; a dependent task runs only
	 * after its parent.
	 */
	public void run() {
		while (true) {
			long now = System.currentTimeMillis();
			for (Task task : getAllTasks()) {
				long nextTime = task.getDetails().getNextTime();
				if (nextTime != -1 && nextTime <= now && !task.isDependent())
					runTask(task);
			}
			synchronized (this) {
				try {
					wait(CHECK_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private synchronized void checkNow() {
		notifyAll();
	}

	public boolean addTask(Task task) {
		if (!addObject(task.getDetails()))
			return false;
		tasks.put(task.getName(), task);
		task.afterAdd();
		checkNow();
		return true;
	}

	public void updateTask(Task task) {
		updateObject(task.getDetails());
		task.afterEdit();
		checkNow();
	}

	public void deleteTask(Task task) {
		tasks.remove(task.getName());
		deleteObject(task.getDetails());
	}

	public List<Task> getAllTasks() {
		synchronized (tasks) {
			return new ArrayList<Task>(tasks.values());
		}
	}

	public List<TaskLog> getAllTaskLogs() {
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			return storageManager.getObjects(c, TaskLog.class, new Properties());
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			return new ArrayList<TaskLog>();
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
	}

	/**
	 * Runs the task now on a thread of its own, unless it is running.
	 */
	public void runTask(Task task) {
		if (runningTasks.add(task))
			executor.execute(task);
	}

	public void taskFinished(Task task) {
		runningTasks.remove(task);
	}

	public List<Task> getDependentTasks(String parentTaskName) {
		List<Task> children = new ArrayList<Task>();
		for (Task task : getAllTasks()) {
			if (task.isDependent() && parentTaskName.equals(task.getDependency()))
				children.add(task);
		}
		return children;
	}
}
