/*
 * Holds one user account for the storage manager: the key and parent key fields meet the
 * WsStorageObject contract, and the ID, username, password and profile ID carry the row. Equality
 * and hash both go through String.valueOf of the username, so two objects with the same name are
 * equal whatever their IDs. A null username compares as the text "null".
 */
package com.jalvetec.security;

import com.jalvetec.sql.WsStorageObjectAdapter;
import com.jalvetec.util.ID;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * A user account: a row of users (ID, Username, Password, Profile). Users are
 * equal by username.
 */
public class WsUserDetails extends WsStorageObjectAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The date format of the database; also a valid Oracle date format. */
	public static final SimpleDateFormat DATABASE_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

	private String key;
	/**
	 * Starts as an empty string rather than null, so a new object reports an empty parent key
	 * until setParentKey is called.
	 */
	private String parentKey = "";
	private ID userID;
	private String username;
	private String password;
	private ID profileID;

	/**
	 * The username is set only here, so the value that equals and hashCode use stays fixed for the
	 * object's life; password and profile ID start null.
	 */
	public WsUserDetails(ID userID, String username) {
		this.userID = userID;
		this.username = username;
	}

	public ID getUserID() {
		return userID;
	}

	public void setUserID(ID userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ID getProfileID() {
		return profileID;
	}

	public void setProfileID(ID profileID) {
		this.profileID = profileID;
	}

	public boolean equals(Object o) {
		return o instanceof WsUserDetails && String.valueOf(username).equals(String.valueOf(((WsUserDetails) o).username));
	}

	public int hashCode() {
		return String.valueOf(username).hashCode();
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
}
