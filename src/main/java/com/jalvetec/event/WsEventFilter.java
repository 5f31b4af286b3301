package com.jalvetec.event;

import java.io.Serializable;
import java.text.ParseException;

/**
 * The events a client views: each criterion left at -1 (or null) takes every
 * event. A source filter of type 2 takes the whole source, any other type a
 * part of it; the case does not matter, as in the database. The start index
 * and page size choose a page of the events, newest first.
 */
public class WsEventFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private int startID = -1;
	private int endID = -1;
	private String startDate;
	private String endDate;
	private int startSeverity = -1;
	private int endSeverity = -1;
	private int acknowledged = -1;
	private int eventType = -1;
	private String sourcePath;
	private int sourceFilterType;
	private int startIndex = -1;
	private int pageSize = -1;

	/* filter (WsEvent event) true when the event meets the criteria that the
	 * event manager's query applies. */
	public boolean filter(WsEvent event) {
		int id = ((Number) event.getId().getId()).intValue();
		if ((startID != -1 && id < startID) || (endID != -1 && id > endID)) {
			return false;
		}
		try {
			if ((startDate != null && time(event.getTimeDate()) < time(startDate))
					|| (endDate != null && time(event.getTimeDate()) > time(endDate))) {
				return false;
			}
		} catch (IllegalArgumentException ex) {
			return false; // a date that does not parse takes no event
		}
		if ((startSeverity != -1 && event.getSeverity() < startSeverity)
				|| (endSeverity != -1 && event.getSeverity() > endSeverity)) {
			return false;
		}
		boolean acked = event.getAckStatus() != null && event.getAckStatus().isAcknowledged();
		if (acknowledged != -1 && acked != (acknowledged == 1)) {
			return false;
		}
		if (eventType != -1 && event.getType().getType() != eventType) {
			return false;
		}
		if (sourcePath != null) {
			String source = event.getSource().toString().toLowerCase();
			return sourceFilterType == 2 ? source.equals(sourcePath.toLowerCase())
					: source.contains(sourcePath.toLowerCase());
		}
		return true;
	}

	private static long time(String date) {
		try {
			return WsEvent.dateForamtter.parse(date).getTime();
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	public int getStartID() {
		return startID;
	}

	public void setStartID(int startID) {
		this.startID = startID;
	}

	public int getEndID() {
		return endID;
	}

	public void setEndID(int endID) {
		this.endID = endID;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getStartSeverity() {
		return startSeverity;
	}

	public void setStartSeverity(int startSeverity) {
		this.startSeverity = startSeverity;
	}

	public int getEndSeverity() {
		return endSeverity;
	}

	public void setEndSeverity(int endSeverity) {
		this.endSeverity = endSeverity;
	}

	/** -1 every event, 1 the acknowledged ones, 0 the others. */
	public int getAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(int acknowledged) {
		this.acknowledged = acknowledged;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public int getSourceFilterType() {
		return sourceFilterType;
	}

	public void setSourceFilterType(int sourceFilterType) {
		this.sourceFilterType = sourceFilterType;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
