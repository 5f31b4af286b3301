package com.jalvetec.util;

/**
 * The kind of a storage change.
 */
public enum EventType {
	Add, Update, Delete
}
