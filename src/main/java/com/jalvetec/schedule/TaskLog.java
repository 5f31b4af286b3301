/*
 * Records one run of a task as a storable row: times, status, error text and progress, each marked
 * @SaveToDatabase. key and parentKey carry no mark and are reached through their accessors.
 * Identity rests on key alone, so two logs are equal exactly when their keys match, whatever their
 * fields hold.
 */
package com.jalvetec.schedule;

import com.jalvetec.sql.SaveToDatabase;
import com.jalvetec.sql.WsStorageObjectAdapter;
import com.jalvetec.util.UniqueIDGenerator;

import java.io.Serializable;

/**
 * The log of one run of a task, stored in table TaskLog: its key is unique
 * per run and its parent key is the name of the task.
 */
public class TaskLog extends WsStorageObjectAdapter
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Drawn from UniqueIDGenerator when the object is built; changing it with setKey while the log
	 * sits in a HashSet or serves as a map key strands it there, since hashCode reads only this
	 * field.
	 */
	private String key = String.valueOf(UniqueIDGenerator.generateIntBasedID());

	private String parentKey = "";

	@SaveToDatabase
	String name;
	@SaveToDatabase
	long startTime;
	@SaveToDatabase
	long endTime;
	/**
	 * IDLE until a run sets another status.
	 */
	@SaveToDatabase
	TaskStatus status = TaskStatus.IDLE;
	@SaveToDatabase
	String error;
	@SaveToDatabase
	int progress;
	@SaveToDatabase
	String progressMessage;

	public TaskLog() {

	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProgressMessage() {
		return progressMessage;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	/**
	 * Matches equals by hashing only the key; a key set to null makes this throw.
	 */
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/**
	 * Times, status and progress are ignored, so an updated copy of the same run equals the stored
	 * one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TaskLog))
			return false;
		return key.equals(((TaskLog) obj).key);
	}
}
