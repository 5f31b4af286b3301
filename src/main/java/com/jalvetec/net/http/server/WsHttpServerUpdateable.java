package com.jalvetec.net.http.server;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * A server application: the server hands it every request sent to its
 * application ID. It answers each through the handler's requestHandled.
 */
public interface WsHttpServerUpdateable {
	ID getAppID();

	void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID,
			OpCode opcode, Object data) throws Exception;
}
