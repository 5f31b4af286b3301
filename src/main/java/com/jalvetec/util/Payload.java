package com.jalvetec.util;

import java.io.Serializable;

/**
 * The envelope of a command sent between applications: the command, its data,
 * a description and the status of its handling.
 */
public class Payload implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		Success, Failure
	}

	private Command command;
	private Serializable data;
	private String description;
	private Status status;

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
