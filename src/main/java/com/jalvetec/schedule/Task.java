package com.jalvetec.schedule;

import com.jalvetec.util.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base class for tasks that are run by the Scheduler.
 */
public abstract class Task 
    implements Runnable
{
	/** Key to identify if the task is a Dependent task */
	public static String PARENT_TASK = "parentTask";
	
		
	/**
	 * Exceptions collected during one run; init() clears them at the start of each run, and
	 * setErrors() joins their messages into lastError.
	 */
	private ArrayList<TaskException> errors_exceptions=new ArrayList<TaskException>();

	protected TaskDetails details;
	
	protected TaskLog currentTaskLog=null;
	
	protected Logger logger;
	
	

    /**
	* Task Constructor
	*    <b> Period </b>
	*    <p>The time to wait between two runs of a recurring task.</p>
	*    <b> Next Time</b>
	*    <p>This tells the system when the task exactly is to be invoked</p>
    * @param name - Task name
    * @param description - Task description
    * @param runOnce - Whether to run once or make it recuring for future use.
    * @param period - The number of miliseconds that the system will await.
    * @param nextTime - Time to run the service (miliseconds).
    */
   public Task(String name,String description,int runOnce, long period,long nextTime){
    	// Concatenating with an empty string turns the Package object into its text, which becomes
    	// the logger name.
    	logger=Logger.getLogger(getClass().getPackage()+"");
    	this.details=new TaskDetails(getClass().getName(),name,description,runOnce,period,nextTime);
    }

	/**
	 * A default Constructor for this task
	 */
	public Task(){
		// This leaves details null, so setDetails() must be called before run(), getName(),
		// hashCode() or equals(), or they throw NullPointerException.
		logger=Logger.getLogger(getClass().getPackage()+"");
	}
	
	/**
	 * When task started, this will be triggered, clears the collected exceptions
	 */
	protected void init(){
		errors_exceptions.clear();
	}
	
	
	
	/**
	 * Returns the exceptions collected while running this task
	 * @return exceptions
	 */
	public ArrayList<TaskException> getCurrentExceptions(){
		return this.errors_exceptions;
	}
	
	/**
	 * Update the monitor of this Task
	 * @param mon - the Task Log.
	 */
	private void updateMonitor(TaskLog mon){
		try{
			Scheduler.getInstance().updateObject(mon);
			
		
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Triggered before the current task running
	 *
	 */
	protected void beforeRunning(){
		
	}
	
	
	/**
	 * Triggered after the current task running ended
	 * 
	 */
	protected void afterRunning(){
		
	}
	
	
	private void addMonitor(TaskLog mon){
		Scheduler.getInstance().addObject(mon);
	}
	
	
	/**
	 * Runs the task: creates and updates its task log, executes the task,
	 * stores the result and afterwards starts the tasks depending on it
	 * if it was successful.
	 */
	public void run()
	{
		beforeRunning();
		
		// A task already marked RUNNING is refused. The refusal is stored as lastError, but no
		// task log is created, taskFinished() is not called and no dependents start. The list is
		// not cleared first, so the previous run's exceptions appear in lastError too.
		if(details.status==TaskStatus.RUNNING){
			errors_exceptions.add(new TaskException("Could not run task because this task is already running."));
			
			setErrors();
			updateTask();
			return;
		}
		
		/* Initiating the Task Log of the current task, once it is known not to be running */ 
		 currentTaskLog=new TaskLog();
		
		// Logs are keyed by the task name, which is what TaskDetails.deleteExtendedData() looks up
		// to remove them.
		currentTaskLog.setParentKey(details.getKey());
		currentTaskLog.setName(details.getName());
		currentTaskLog.setStartTime(System.currentTimeMillis());
		
		/* Adding to the object system */
		addMonitor(currentTaskLog);
		
		/* Executing the task with proper Logging and monitoring */
		TaskStatus status=null;
		try{ 
			init();
			// RUNNING is stored before exec() so that the stored record shows the task as running
			// while it executes and a second run() is refused.
			details.setStatus(TaskStatus.RUNNING);
			currentTaskLog.setStatus(TaskStatus.RUNNING);
			
			updateMonitor(currentTaskLog);
			updateTask();
			details.setLastStarted(System.currentTimeMillis());
			status=exec();
			
			currentTaskLog.setStatus(status);
		
			// Both branches set lastCompleted, so it is updated whenever exec() returns, whatever
			// the status. It is not updated when exec() throws.
			if((status!=TaskStatus.SUCCESSFUL) && (status!=TaskStatus.ABORTED))
				{
				details.setLastCompleted(System.currentTimeMillis());
 				}
				else
				{
				details.setLastCompleted(System.currentTimeMillis());
				}
		}
		catch(TaskException ex){
			
			// Only TaskException goes into the collected list and so into lastError. Other
			// exceptions are recorded on the task log alone.
			status=TaskStatus.FAILED;

			errors_exceptions.add(ex);
			currentTaskLog.setStatus(TaskStatus.FAILED);
			currentTaskLog.setError(ex.getMessage());
		}
		catch(Exception ex){
			status=TaskStatus.FAILED;
			
			currentTaskLog.setStatus(TaskStatus.FAILED);
			currentTaskLog.setError(ex.getMessage());
		}
		finally{
			currentTaskLog.setEndTime(System.currentTimeMillis());
			// Stored status is exec()'s result, or FAILED if exec() threw.
			details.setStatus(status);
			// Recomputed after every run, failed ones included; a run-once task gets -1.
			details.setNextTime( calculateNextRun());
			setErrors();

			updateMonitor(currentTaskLog);
			updateTask();
			Scheduler.getInstance().fireStorageEvent(EventType.Update, getCurrentTaskLog());
		}
	
		// Reached only after the finished state has been stored and the update event fired.
		Scheduler.getInstance().taskFinished(this);
		
		
		// Dependents start only on SUCCESSFUL, not on FINISHED or ABORTED. They are looked up by
		// this task's name, each handed to runTask() in list order.
		if(status==TaskStatus.SUCCESSFUL){
			List<Task> dependedTasks = Scheduler.getInstance().getDependentTasks(getName());
			for (int tasksIndex = 0; tasksIndex < dependedTasks.size();tasksIndex++) {
				Task childTask = dependedTasks.get(tasksIndex);
				Scheduler.getInstance().runTask(childTask);
			}
		}		
		
		afterRunning();
	}
	
	
	/**
	 * Stores the messages of the collected exceptions as the last error of the task.
	 */
	private void setErrors(){
		// Two exceptions "a" and "b" give "a : b : ". No exceptions give "", which overwrites any
		// earlier lastError.
		String errors="";
		for(int i=0;i<errors_exceptions.size();i++){
			errors+=errors_exceptions.get(i).getMessage()+" : ";
			
		}
		details.setLastError(errors);
	}
	
	
	public void updateTask() {
		Scheduler.getInstance().updateObject(details);
	}
	
	/**
	 * Calculates the next time to run the tasks with other conditions
	 * like if this must run once or not.
	 * @return the next run time, or -1 if the task runs only once
	 */
	private long  calculateNextRun(){
		if(details.scheduleOnce==TaskDetails.SCHEDULE_ONCE )
			return -1L;
		
		// Measured from the end of this run. Example: period 60000 finishing at t gives t + 60000.
		return System.currentTimeMillis()+details.getPeriod();
	}
	
	
	/**
	 * In here we'll put our service tasks.
	 * @throws TaskException
	 */
	public abstract TaskStatus exec()throws TaskException;
	
	
	protected void afterAdd(){
		
	}
	
	
	protected void afterEdit(){
		
	}
	
	
	
	/**
	 * Hash uses only the task name, matching equals().
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details.name == null) ? 0 : details.name.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equal only when the runtime class is the same and the names match; other details are
		// ignored.
		if (getClass() != obj.getClass())
			return false;
		Task other = (Task) obj;
		if (details.name == null) {
			if (other.details.name != null)
				return false;
		} else if (!details.name.equals(other.details.name))
			return false;
		return true;
	}
	
	
	public abstract String getClassName();

	public TaskLog getCurrentTaskLog() {
		return currentTaskLog;
	}

	
	public TaskDetails getDetails() {
		return details;
	}

	public void setDetails(TaskDetails details) {
		this.details = details;
	}
	
	/**
	 * Replaces the list that getCurrentExceptions() returns. That list is the live field, not a
	 * copy.
	 */
	public void setCurrentException(ArrayList<TaskException> currentExceptions){
		errors_exceptions=currentExceptions;
	}

	
	/**
	 * Aborts the task
	 * @param properties - properties for abort
	 */
	public abstract void abort(Properties properties);
	public abstract void abort();
	
	public abstract void retry(Properties properties);
	public abstract void retry();
	
	
	public String getName(){
		return details.getName();
	}
	
	//dependent task methods
	
	/**
	 * Checks if the current task is executed after some other task
	 * is finished.
	 * @return true if current task has parent task that should finish
	 * before current task starts running
	 */
	public boolean isDependent() {
		// Unlike TaskDetails.getDependency(), getDependency() here returns null rather than "None"
		// when no parent is set.
		if (details.getTaskProperties().containsKey(PARENT_TASK) && details.getTaskProperties().getProperty(PARENT_TASK) != null)
			return true;
		
		return false;
	}


	/**
	 * Returns Name of parent task 
	 * @return Name of parent task that should be finished before current task is started
	 * or null if this task is independent or doesn't have parent 
	 */
	public String getDependency() {
		return details.getTaskProperties().getProperty(PARENT_TASK);
	}

	public void setDependency(String parentTask) {
		details.setDependency(parentTask);
	}
	
}
