package com.jalvetec.schedule;

public enum TaskStatus
{
	SUCCESSFUL,
	FAILED,
	RUNNING,
	STOPPED,
	IDLE,
	ABORTED,
	FINISHED;
	
	
	
	
	/**
	 * Traslates a given user friendly name to the task  status
	 * @param displayName in a user friendly name
	 * @return the coded status of the represented diplay name
	 */
	public static TaskStatus getByDisplayName(String displayName){
		// Matching is exact and case-sensitive. Any unknown name, including "Idle", maps to IDLE,
		// and a null argument throws NullPointerException.
		if(displayName.equals("Successful"))
			return TaskStatus.SUCCESSFUL;
		else if(displayName.equals("Failed"))
			return TaskStatus.FAILED;
		else if(displayName.equals("Running"))
			return TaskStatus.RUNNING;
		else if(displayName.equals("Aborted"))
			return TaskStatus.ABORTED;
		else if(displayName.equals("Stopped"))
			return TaskStatus.STOPPED;
		else if(displayName.equals("Finished"))
			return TaskStatus.FINISHED;
		else
			return TaskStatus.IDLE;
	}
	
	
	
	
	/**
	 * Returns a user friendly name as a displayed representation
	 * @return a user friendly name of the current status
	 */
	public String getDisplayName(){
		switch(this){
		case SUCCESSFUL:
			return "Successful";
		case FAILED:
			return "Failed";
		case RUNNING:
			return "Running";
		case STOPPED:
			return "Stopped";
		case ABORTED:
			return "Aborted";
		case FINISHED:
			return "Finished";
		case IDLE:
			return "Idle";
		default:
			return "Idle";
		}
	}
	
	/**
	 * Returns a user friendly name of that current task status
	 * @return the displayble name of the current status
	 */
	public String toString(){
		// toString() gives the display name, so valueOf() cannot parse its output; use name() or
		// getByDisplayName() instead.
		return getDisplayName();
	}
}
