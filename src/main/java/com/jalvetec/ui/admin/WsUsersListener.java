/*
 * Callbacks for changes to user accounts and to login sessions; a logout is identified only by its
 * session ID.
 */
package com.jalvetec.ui.admin;

import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.util.ID;

public interface WsUsersListener {
	void userAdded(WsUserDetails userDetails);
	void userRemoved(WsUserDetails userDetails);
	void userUpdated(WsUserDetails userDetails);
	void userLoggedIn(WsLiveUser user);
	void userLoggedOut(ID sessionID);
}
