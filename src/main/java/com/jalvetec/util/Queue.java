package com.jalvetec.util;

import java.util.LinkedList;

/**
 * A thread safe FIFO queue; get() returns null when it is empty.
 */
public class Queue {
	private LinkedList<Object> list = new LinkedList<Object>();

	public synchronized void put(Object o) {
		list.addLast(o);
	}

	public synchronized Object get() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized void clear() {
		list.clear();
	}
}
