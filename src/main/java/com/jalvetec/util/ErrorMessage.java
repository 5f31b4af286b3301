package com.jalvetec.util;

import java.io.Serializable;

/**
 * The reply of an operation that failed.
 */
public class ErrorMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String message;

	public ErrorMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return message;
	}
}
