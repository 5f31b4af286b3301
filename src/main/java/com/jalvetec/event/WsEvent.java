/*
 * Holds one event as a serializable value that WsEventFilter reads to decide whether a client sees
 * it. The three nested types carry the event's type, acknowledgment and source, and each builds
 * its own text, which the event's toString joins. The filter's source match runs against
 * EventSource's text, so changing that format changes which events a source filter takes. Times
 * stay strings and are parsed with dateForamtter only when they are compared.
 */
package com.jalvetec.event;

import com.jalvetec.util.ID;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * An event of the event manager: its database ID, time, severity, type, source
 * and acknowledgment. Dates are strings in the format of dateForamtter.
 */
public class WsEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A single instance used by every caller, including WsEventFilter, which parses both event and
	 * filter dates with it; a string in another layout fails to parse there, and the filter then
	 * drops the event.
	 */
	public static SimpleDateFormat dateForamtter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ID id;
	/**
	 * Compared only after parsing, so events are ordered by instant and not by string order.
	 */
	private String timeDate;
	private int severity;
	private Acknowledgment ackStatus;
	private EventType type;
	private EventSource source;

	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	public String getTimeDate() {
		return timeDate;
	}

	public void setTimeDate(String timeDate) {
		this.timeDate = timeDate;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public Acknowledgment getAckStatus() {
		return ackStatus;
	}

	public void setAckStatus(Acknowledgment ackStatus) {
		this.ackStatus = ackStatus;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public EventSource getSource() {
		return source;
	}

	public void setSource(EventSource source) {
		this.source = source;
	}

	public String toString() {
		// Each part prints with its own toString; a null type or source prints as "null".
		return id + " " + timeDate + " severity " + severity + " " + type + " from " + source;
	}

	/** The type of an event (a row of the event types table) and its description. */
	public static class EventType implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The numeric code that WsEventFilter compares with its eventType.
		 */
		private int type;
		private String description;

		public EventType(int type, String description) {
			this.type = type;
			this.description = description;
		}

		public int getType() {
			return type;
		}

		public String getDescription() {
			return description;
		}

		public String toString() {
			return type + " " + description;
		}
	}

	/** Who acknowledged an event and when. */
	public static class Acknowledgment implements Serializable {
		private static final long serialVersionUID = 1L;

		private String userName;
		private String date;
		/**
		 * WsEventFilter counts an event with no Acknowledgment as not acknowledged, the same as
		 * one whose flag is false.
		 */
		private boolean acknowledged;

		public Acknowledgment(String userName, String date, boolean acknowledged) {
			this.userName = userName;
			this.date = date;
			this.acknowledged = acknowledged;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public boolean isAcknowledged() {
			return acknowledged;
		}
	}

	/**
	 * Where an event comes from: a path of names, or a device name, and the IP
	 * address, written as path\to\device[ip].
	 */
	public static class EventSource implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts empty rather than null so that String.join yields "" when no path was set;
		 * setting it to null makes toString throw, since String.join rejects a null array.
		 */
		private String[] sourcePath = new String[0];
		private String deviceName = "";
		private String ip;

		public void setSourcePath(String[] sourcePath) {
			this.sourcePath = sourcePath;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String toString() {
			// With path {"site","rack"}, device "sw1" and ip "x", this gives "site\rack\sw1[x]".
			// With no path the device name stands alone, with no leading separator. With a null ip
			// the brackets are left off.
			String path = String.join("\\", sourcePath);
			if (deviceName != null && deviceName.length() > 0) {
				path += (path.length() > 0 ? "\\" : "") + deviceName;
			}
			return ip == null ? path : path + "[" + ip + "]";
		}
	}
}
