/*
 * Callback contract for hearing that profiles were added, removed or updated.
 */
package com.jalvetec.ui.admin;

import com.jalvetec.security.WsProfile;

public interface WsProfilesListener {
	void profileAdded(WsProfile profile);
	void profileRemoved(WsProfile profile);
	void profileUpdated(WsProfile profile);
}
