/*
 * Holds the persisted state of one scheduled task: the @SaveToDatabase fields are stored as a row,
 * and taskProperties is stored separately under "taskprops" through the extended-data hooks. The
 * task name is also the storage key, which ties the row, its properties and its task logs
 * together. Task.run updates status, times, error and next time here. Task properties also carry
 * the maximum number of concurrent devices and the parent task name used for dependencies.
 */
package com.jalvetec.schedule;

import com.jalvetec.sql.SaveToDatabase;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsStorageObjectAdapter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class TaskDetails extends WsStorageObjectAdapter 
	implements Serializable
{
	public static final String PARENT_TASK = "parentTask";

	public static final String MAX_CONCURRENT_DEVICES = "tasksMaxConcurrentDevices";

	/**
	 * Used when no value is stored under MAX_CONCURRENT_DEVICES, so getMaxConcurrentDevices
	 * returns 10 for a new task.
	 */
	public static final int DEFAULT_MAX_CONCURRENT_DEVICES = 10;

	/**
	 * When scheduleOnce equals this value, Task.calculateNextRun gives -1 instead of now plus
	 * period.
	 */
	public final static int SCHEDULE_ONCE=1;

	/**
	 * Returned by getDependency when no parent is stored, where Task.getDependency returns null
	 * instead.
	 */
	public final static String NO_PARENT_TASK = "None";
	
	@SaveToDatabase
	String name;
	@SaveToDatabase
	String description;
	/**
	 * A newly built details object starts IDLE, so Task.run's already-running check passes on its
	 * first run.
	 */
	@SaveToDatabase
	TaskStatus status=TaskStatus.IDLE;
	@SaveToDatabase
	int scheduleOnce;
	@SaveToDatabase
	long  period;
	@SaveToDatabase
	long  nextTime;
	@SaveToDatabase
	String  lastError;
	@SaveToDatabase
	String className;
	@SaveToDatabase
	long lastCompleted;
	@SaveToDatabase
	long lastStarted;
	
	protected Properties taskProperties=new Properties();
	
	public TaskDetails(){
		
	}
	
	public TaskDetails(String classname, String name, String description, int runOnce, long period,long nextTime) {
		this.className = classname;
		this.scheduleOnce = runOnce;
		this.name = name;
		this.description = description;
		this.period = period;
		this.nextTime = nextTime;
	}
	
	
	public void setLastError(String lastError){
		this.lastError=lastError;
	}
	
	
	/**
	 * The name is the key, so setName and setKey change the same field and the key used for
	 * properties and log lookups.
	 */
	public String getKey() {
		return name;
	}


	/**
	 * Task details have no parent row, so the parent key is always empty and setParentKey discards
	 * its argument.
	 */
	public String getParentKey() {
		return "";
	}
	
	@Override
	public void setKey(String key) {
		this.name=key;
		
	}
	
	
	public void setParentKey(String parentKey) {
		
	}
	
	

	public long getNextTime() {
		return nextTime;
	}


	public long getPeriod() {
		return period;
	}
	
	public int getScheduleOnce() {
		return scheduleOnce;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}


	public String getName() {
		return name;
	}

	public String getLastError() {
		return lastError;
	}


	public void setNextTime(long nextTime) {
		this.nextTime = nextTime;
	}



	

	public void setPeriod(long period) {
		this.period = period;
	}


	public void setScheduleOnce(int scheduleOnce) {
		this.scheduleOnce = scheduleOnce;
	}


	public void setStatus(TaskStatus status) {
		this.status = status;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public void setName(String name) {
		this.name = name;
	}
	
	
	/*db stuff*/
	@Override
	public void addExtendedData(Connection db, WsDatabaseStorageManager dbmanager) {
		//save task properties
		dbmanager.addProperties(db,this.getClass(), getKey(), taskProperties, "taskprops");
	}
	
	@Override
	public void deleteExtendedData(Connection db, WsDatabaseStorageManager dbmanager) {
		dbmanager.deleteProperties(db,this.getClass(), getKey(), "taskprops");

		// Selects the logs whose PARENTKEY is this name, matching Task.run, which sets each log's
		// parent key from getKey().
		Properties p = new Properties();
		p.setProperty("PARENTKEY", getName());
		List<TaskLog> taskLogs = dbmanager.getObjects(db, TaskLog.class, p);
		for (TaskLog taskLog : taskLogs) {
			try{
				dbmanager.deleteObject(db, taskLog);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
				
	}
	
	@Override
	public void loadExtendedData(Connection db, WsDatabaseStorageManager dbmanager) {
		// Replaces the whole map, so properties set before loading are discarded.
		taskProperties = dbmanager.getProperties(db,this.getClass(), getKey(), "taskprops");
	}
	
	@Override
	public void updateExtendedData(Connection db, WsDatabaseStorageManager dbmanager) {
		dbmanager.updateProperties(db, this.getClass(), getKey(), taskProperties, "taskprops");
	}

	
	
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}


	public Properties getTaskProperties() {
		return taskProperties;
	}

	public void setTaskProperties(Properties taskProperties) {
		this.taskProperties = taskProperties;
	}


	public long getLastCompleted() {
		return lastCompleted;
	}

	public void setLastCompleted(long lastCompleted) {
		this.lastCompleted = lastCompleted;
	}

	public long getLastStarted() {
		return lastStarted;
	}

	public void setLastStarted(long lastStarted) {
		this.lastStarted = lastStarted;
	}

	public int getMaxConcurrentDevices() {
		if (getTaskProperties().containsKey(MAX_CONCURRENT_DEVICES) )
			return Integer.parseInt(getTaskProperties().getProperty(MAX_CONCURRENT_DEVICES));
		else
			return DEFAULT_MAX_CONCURRENT_DEVICES;
	}

	public void setMaxConcurrentDevices(int maxDevices) {
		getTaskProperties().setProperty(MAX_CONCURRENT_DEVICES,String.valueOf(maxDevices));
	}

	public boolean isDependent() {
		if (getTaskProperties().containsKey(PARENT_TASK) && getTaskProperties().getProperty(PARENT_TASK) != null)
			return true;
		
		return false;
	}


	public String getDependency() {
		if (getTaskProperties().containsKey(PARENT_TASK))
			return getTaskProperties().getProperty(PARENT_TASK);
		else
			return NO_PARENT_TASK;
	}

	public void setDependency(String taskDetailsName) {
		getTaskProperties().setProperty(PARENT_TASK,taskDetailsName);
	}
}
