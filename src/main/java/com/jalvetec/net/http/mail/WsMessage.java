/*
 * Carries one message from a server application to a client application. WsMessagesManagerImpl
 * creates it in a session's queue, and WsHttpClient, after a poll, routes it by target ID and
 * passes source, opcode and data to the registered WsHttpClientUpdateable.
 */
package com.jalvetec.net.http.mail;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.Serializable;

/**
 * A message queued for a session, from a server application to a client one.
 */
public class WsMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The routing key on the client: a message whose target has no registered application there is
	 * dropped.
	 */
	private ID targetAppID;
	private ID sourceAppID;
	private OpCode opcode;
	private Object data;

	public WsMessage(ID targetAppID, ID sourceAppID, OpCode opcode, Object data) {
		this.targetAppID = targetAppID;
		this.sourceAppID = sourceAppID;
		this.opcode = opcode;
		this.data = data;
	}

	public ID getTargetAppID() {
		return targetAppID;
	}

	public ID getSourceAppID() {
		return sourceAppID;
	}

	public OpCode getOpcode() {
		return opcode;
	}

	public Object getData() {
		return data;
	}
}
