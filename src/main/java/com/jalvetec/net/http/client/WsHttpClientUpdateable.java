package com.jalvetec.net.http.client;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

/**
 * A client application: it gets the messages that server applications queue
 * for its application ID, and the errors of its client.
 */
public interface WsHttpClientUpdateable {
	ID getAppID();

	void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) throws Exception;

	void onError(WsHttpClient client, Object data);
}
