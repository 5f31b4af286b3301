package com.jalvetec.net.http.mail;

import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mailbox of the server: a queue of messages per live session, which the
 * session's client takes at its next poll.
 */
public class WsMessagesManagerImpl {
	private static WsMessagesManagerImpl instance = new WsMessagesManagerImpl();

	private Map<ID, List<WsMessage>> queues = new HashMap<ID, List<WsMessage>>();

	public static WsMessagesManagerImpl getInstance() {
		return instance;
	}

	public synchronized void addSession(ID sessionID) {
		queues.put(sessionID, new ArrayList<WsMessage>());
	}

	public synchronized void removeSession(ID sessionID) {
		queues.remove(sessionID);
	}

	/* queues a message for one session; a session that has ended gets none */
	public synchronized void addMessage(ID targetAppID, ID sourceAppID, ID sessionID, OpCode opcode, Object data) {
		List<WsMessage> queue = queues.get(sessionID);
		if (queue != null) {
			queue.add(new WsMessage(targetAppID, sourceAppID, opcode, data));
		}
	}

	/* queues a message for every session */
	public synchronized void addMessage(ID targetAppID, ID sourceAppID, OpCode opcode, Object data) {
		for (ID sessionID : queues.keySet()) {
			addMessage(targetAppID, sourceAppID, sessionID, opcode, data);
		}
	}

	/* takes the session's queued messages */
	public synchronized List<WsMessage> getMessages(ID sessionID) {
		List<WsMessage> queue = queues.get(sessionID);
		if (queue != null) {
			queues.put(sessionID, new ArrayList<WsMessage>());
		}
		return queue;
	}
}
