/*
 * Keeps items in first-in, first-out order in a list, adding at the end and removing from the
 * front, with an optional cap on length.
 */
package com.jalvetec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple Queue.
 * 
 *
 */
public class WsQueue<T> {
	private List<T> queue = new ArrayList<T>();
	private int maxLength = -1;
	
	public WsQueue(){}
	
	public WsQueue(int maxLength){
		this.maxLength = maxLength;
	}
	
	public void enqueue(T o){
		// A maxLength of -1 means no cap; once the cap is reached, further items are dropped
		// without notice.
		if (maxLength != -1){
			if (queue.size() < maxLength){
				queue.add(queue.size(), o);
			}
		} else {
			queue.add(queue.size(), o);
		}
	}

	public Object dequeu(){
		// On an empty queue, ArrayList.remove(0) throws IndexOutOfBoundsException.
		return queue.remove(0);
	}
	
	public int size(){
		return queue.size();
	}
	
	public List<T> list(){
		return new ArrayList<T>(queue);
	}
	
	public void clear(){
        synchronized (queue) { queue.clear(); } 
	}
}
