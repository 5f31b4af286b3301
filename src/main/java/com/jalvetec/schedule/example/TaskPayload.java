/*
 * A payload that carries a task name through a plain getter and setter.
 */
package com.jalvetec.schedule.example;

import com.jalvetec.util.Payload;

public class TaskPayload extends Payload {

	String taskName;
	

	 
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
}
