/*
 * Server side of remote storage, built on the database storage handler. Remote clients register by
 * session and application ID. Add, update and delete requests are run against storage, and the
 * outcome is written back into the same Payload before the handler is told the request is done.
 * The server listens to its own storage events and queues each change as a message for every
 * registered client. Clients are dropped on unregister or when their session logs out.
 */
package com.jalvetec.storage;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.security.SecurityListener;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WsAbstractRemoteStorageServer extends WsAbstractStorageHandler
		implements WsHttpServerUpdateable, SecurityListener, StorageListener {

	/**
	 * Registered clients, kept free of duplicates by register().
	 */
	protected List<RemoteStorageClient> storageClients = new ArrayList<RemoteStorageClient>();

	public WsAbstractRemoteStorageServer(String driver,
			String url,
			String username,
			String password) throws SQLException {

		super(driver, url, username, password);
		// Listening to itself makes every storage event fan out to remote clients through
		// storageNotification.
		addStorageListener(this);
	}

	@Override
	public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID,
			ID sourceAppID, OpCode opcode, Object data) throws Exception {

		// Data that is not a Payload skips the switch but is still passed to requestHandled below.
		if (data instanceof Payload) {
			Payload p = (Payload) data;
			StorageCommand command = (StorageCommand) p.getCommand();

			switch (command) {
				case REGISTER:
					register(sessionID, sourceAppID);
					break;
				case UNREGISTER:
					unregister(sessionID, sourceAppID);
					break;
				// The status is set on the request payload itself, and that object is what
				// requestHandled receives as the reply.
				case ADD:
					p.setStatus(addObject((WsStorageObject) p.getData()) ? Payload.Status.Success
							: Payload.Status.Failure);
					break;
				case UPDATE:
					p.setStatus(updateObject((WsStorageObject) p.getData()) ? Payload.Status.Success
							: Payload.Status.Failure);
					break;
				case DELETE:
					p.setStatus(deleteObject((WsStorageObject) p.getData()) ? Payload.Status.Success
							: Payload.Status.Failure);
					break;
				default:
					break;
			}

		}

		handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, data);
	}

	@Override
	public void userLoggedIn(String username, ID sessionID) {
		//NOP
	}

	@Override
	public void userLoggedOut(String username, ID sessionID) {
		// Removing through the iterator lets every entry for the logged-out session be dropped
		// during the loop.
		Iterator<RemoteStorageClient> iter = storageClients.iterator();
		while (iter.hasNext()) {
			if (iter.next().sessionId.equals(sessionID)) {
				iter.remove();
			}
		}
	}

	@Override
	public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
		Payload p = new Payload();
		p.setData((Serializable) t);
		p.setDescription(type.toString());
		p.setStatus(Payload.Status.Success);
		switch (type) {
			case Add:
				p.setCommand(StorageCommand.ADD);
				break;
			case Update:
				p.setCommand(StorageCommand.UPDATE);
				break;
			case Delete:
				p.setCommand(StorageCommand.DELETE);
				break;
		}
		// Every client receives the same Payload object, queued through the message manager
		// singleton with a new OpCode.
		for (int i = 0; i < storageClients.size(); i++) {
			RemoteStorageClient client = storageClients.get(i);
			WsMessagesManagerImpl.getInstance().addMessage(client.storageClientId, getAppID(),
					client.sessionId, new OpCode(), p);
		}
	}

	/**
	 * Duplicates are detected with RemoteStorageClient.equals, so the same session and app pair is
	 * stored once.
	 */
	public void register(ID sessionId, ID storageClientId) {
		RemoteStorageClient remoteStorageClient = new RemoteStorageClient(sessionId,
				storageClientId);
		if (!storageClients.contains(remoteStorageClient)) {
			storageClients.add(remoteStorageClient);
		}
	}

	public void unregister(ID sessionId, ID storageClientId) {
		// Removes at most one entry equal to the given pair.
		storageClients.remove(new RemoteStorageClient(sessionId, storageClientId));
	}

	/**
	 * Identity of a registered client; equality and hash use both IDs, and two null IDs count as
	 * equal.
	 */
	class RemoteStorageClient {
		ID sessionId;
		ID storageClientId;

		public RemoteStorageClient(ID sessionId, ID storageClientId) {
			this.sessionId = sessionId;
			this.storageClientId = storageClientId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
			result = prime * result + ((storageClientId == null) ? 0 : storageClientId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RemoteStorageClient other = (RemoteStorageClient) obj;
			if (sessionId == null) {
				if (other.sessionId != null)
					return false;
			} else if (!sessionId.equals(other.sessionId))
				return false;
			if (storageClientId == null) {
				if (other.storageClientId != null)
					return false;
			} else if (!storageClientId.equals(other.storageClientId))
				return false;
			return true;
		}

	}
}
