package com.jalvetec.schedule;

/**
 * Thrown by a task that could not do its work; its message becomes the
 * error of the task's log and its last error.
 */
public class TaskException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}
}
