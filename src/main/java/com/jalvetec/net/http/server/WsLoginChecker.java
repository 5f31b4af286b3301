package com.jalvetec.net.http.server;

import com.jalvetec.util.ID;

/**
 * Decides which logins the server accepts, and hears when a session ends.
 */
public interface WsLoginChecker {
	/** Returns true to open the session <sessionID> for this user. */
	boolean checkLogin(String username, String password, ID sessionID);

	void sessionEnded(ID sessionID);
}
