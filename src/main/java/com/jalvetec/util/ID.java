package com.jalvetec.util;

import java.io.Serializable;

/**
 * An identifier of an application, a session or a database row. It wraps a
 * number or a string; two numeric IDs are equal when their values are equal,
 * whether built from an Integer or a Long.
 */
public class ID implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object id;

	public ID(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ID))
			return false;
		Object other = ((ID) o).id;
		if (id instanceof Number && other instanceof Number)
			return ((Number) id).longValue() == ((Number) other).longValue();
		return id == null ? other == null : id.equals(other);
	}

	public int hashCode() {
		if (id instanceof Number)
			return Long.hashCode(((Number) id).longValue());
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return String.valueOf(id);
	}
}
