/*
 * Receives log records, and extends the HTTP client updateable contract.
 */
package com.jalvetec.util.logging;

import com.jalvetec.net.http.client.WsHttpClientUpdateable;

import java.util.logging.LogRecord;

public interface WsRemoteLogListener extends WsHttpClientUpdateable {

	void logAdded(LogRecord record);
	
}
