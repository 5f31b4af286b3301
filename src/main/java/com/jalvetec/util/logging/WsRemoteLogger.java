/*
 * Adds or removes an application and session pair as a log recipient.
 */
package com.jalvetec.util.logging;

import com.jalvetec.util.ID;

public interface WsRemoteLogger {
	void register(ID appID, ID sessionID);

	void unregister(ID appID, ID sessionID);
}
