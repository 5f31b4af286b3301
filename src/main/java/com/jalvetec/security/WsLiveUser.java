/*
 * Pairs a user name with one session ID. WsSecurityManagerImpl keys these by session, so a user
 * who logs in twice appears twice, and it pushes them to admin clients on login and logout.
 */
package com.jalvetec.security;

import com.jalvetec.util.ID;

import java.io.Serializable;

/**
 * A logged-in session of a user.
 */
public class WsLiveUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private ID session;

	public WsLiveUser(String username, ID session) {
		this.username = username;
		this.session = session;
	}

	public String getUsername() {
		return username;
	}

	public ID getSession() {
		return session;
	}

	public String toString() {
		return username + " (" + session + ")";
	}
}
