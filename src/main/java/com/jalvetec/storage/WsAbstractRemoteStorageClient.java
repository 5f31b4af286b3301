/*
 * Client side of remote storage over an HTTP client. On construction it subscribes to the client's
 * responses and sends REGISTER, so the server starts pushing changes. Outgoing add, update and
 * delete calls wrap the object in a Payload with the matching StorageCommand and report whether
 * the reply carried Success status. Incoming ADD, UPDATE and DELETE payloads are forwarded to
 * every registered StorageListener.
 */
package com.jalvetec.storage;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.Payload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class WsAbstractRemoteStorageClient implements WsHttpClientUpdateable {

	protected WsHttpClient httpClient;
	protected List<StorageListener> listeners = new ArrayList<StorageListener>();

	/**
	 * The client must be registered for responses before REGISTER is sent, so that pushed changes
	 * can arrive.
	 */
	public WsAbstractRemoteStorageClient(WsHttpClient httpClient) {
		this.httpClient = httpClient;
		this.httpClient.register(this);
		register();
	}

	/**
	 * Uses the registration opcode; the reply is not examined.
	 */
	public void register() {
		Payload p = new Payload();
		p.setCommand(StorageCommand.REGISTER);
		httpClient.sendImmediately(getAppID(), getRemoteAppID(), getRegistrationOpCode(), p);
	}

	public void unregister() {
		Payload p = new Payload();
		p.setCommand(StorageCommand.UNREGISTER);
		httpClient.sendImmediately(getAppID(), getRemoteAppID(), getRegistrationOpCode(), p);
	}

	public abstract ID getRemoteAppID();

	protected abstract OpCode getRegistrationOpCode();

	/**
	 * Only Payload data is handled; REGISTER, UNREGISTER, GET and an unset command fall to the
	 * default branch and are ignored.
	 */
	@Override
	public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data)
			throws Exception {
		if (data instanceof Payload) {
			Payload p = (Payload) data;
			StorageCommand command = (StorageCommand) p.getCommand();
			switch (command) {
				case ADD:
					fireStorageEvent(EventType.Add, (WsStorageObject) p.getData());
					break;
				case UPDATE:
					fireStorageEvent(EventType.Update, (WsStorageObject) p.getData());
					break;
				case DELETE:
					fireStorageEvent(EventType.Delete, (WsStorageObject) p.getData());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps the event type to its command; any other event type leaves the command unset.
	 */
	protected <T extends WsStorageObject> Payload createPayload(EventType type, T t) {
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
		return p;
	}

	public <T extends WsStorageObject> boolean addObject(T t, OpCode opcode) {
		return storageOperation(EventType.Add, t, opcode);
	}

	public <T extends WsStorageObject> boolean updateObject(T t, OpCode opcode) {
		return storageOperation(EventType.Update, t, opcode);
	}

	public <T extends WsStorageObject> boolean deleteObject(T t, OpCode opcode) {
		return storageOperation(EventType.Delete, t, opcode);
	}

	/**
	 * Returns true only when the reply is a Payload whose status is Success; a reply of any other
	 * kind counts as failure.
	 */
	protected <T extends WsStorageObject> boolean storageOperation(EventType type, T t,
			OpCode opcode) {

		Payload p = createPayload(type, t);
		Object result = httpClient.sendImmediately(getAppID(), getRemoteAppID(), opcode, p);
		if (result instanceof Payload) {
			p = (Payload) result;
			if (p.getStatus() == Payload.Status.Success) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void addStorageListener(StorageListener l) {
		listeners.add(l);
	}

	public void removeStorageListener(StorageListener l) {
		listeners.remove(l);
	}

	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	protected <T extends WsStorageObject> void fireStorageEvent(EventType type, T t) {
		for (StorageListener l : listeners) {
			l.storageNotification(type, t);
		}
	}
}
