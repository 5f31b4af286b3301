package com.jalvetec.security;

import com.jalvetec.util.ID;

/**
 * Hears the logins and logouts of the security manager.
 */
public interface SecurityListener {
	void userLoggedIn(String username, ID sessionID);

	void userLoggedOut(String username, ID sessionID);
}
