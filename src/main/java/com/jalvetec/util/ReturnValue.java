package com.jalvetec.util;

import java.io.Serializable;

/**
 * A value holder: a reply, or a value a listener passes out.
 */
public class ReturnValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object value;

	public ReturnValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
