package com.jalvetec.net.http.server;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * Answers the pending request <requestID>: returnValue is what the client's
 * sendImmediately returns.
 */
public interface WsRequeststHandler {
	void requestHandled(WsHttpServerUpdateable source, String requestID, ID sessionID, ID targetAppID,
			OpCode opcode, Object returnValue);
}
