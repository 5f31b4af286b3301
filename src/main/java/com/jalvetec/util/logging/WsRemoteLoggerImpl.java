/*
 * Logging handler that forwards each published record to registered applications through the
 * messages manager, and answers HTTP requests by invoking its own methods by name. A remote caller
 * can thus run register or unregister. After that, publish queues a logAdded message with the
 * record for every registered application, using its stored session.
 */
package com.jalvetec.util.logging;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.reflect.ReflectUtils;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class WsRemoteLoggerImpl extends Handler implements
		WsHttpServerUpdateable, WsRemoteLogger {

	public static final ID APP_ID = new ID(
		"com.jalvetec.util.logging.WsRemoteLoggerImpl");

	/**
	 * Keyed by application ID, so each application holds one session; registering again replaces
	 * it.
	 */
	private Map<ID, ID>/* <AppID,SessionID> */listeners = new HashMap<ID, ID>();

	@SuppressWarnings("unchecked")
	public void onHttpRequest(WsRequeststHandler handler, String requestID,
			ID sessionID, ID sourceAppID, OpCode opcode, Object data)
			throws Exception {
		Vector<Object> params = null;
		Object retVal = null;

		// The Vector's first element is removed and used as the method name, leaving the rest as
		// arguments, so the caller's Vector is changed. Any other data yields a null result.
		if (data != null && data instanceof Vector) {
			params = (Vector<Object>) data;
			retVal = ReflectUtils
				.invokeMethod(this, (String) params.remove(0), params);
		}

		handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode,
			retVal);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvetec.net.http.server.WsHttpServerUpdateable#getAppID()
	 */
	@Override
	public ID getAppID() {
		return APP_ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvetec.util.logging.WsRemoteLogger#register(com.jalvetec.util
	 * .ID, com.jalvetec.util.ID)
	 */
	@Override
	public void register(ID appID, ID sessionID) {
		listeners.put(appID, sessionID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvetec.util.logging.WsRemoteLogger#unregister(com.jalvetec.util
	 * .ID, com.jalvetec.util.ID)
	 */
	@Override
	public void unregister(ID appID, ID sessionID) {
		// Removal is by application ID alone; sessionID is not consulted.
		listeners.remove(appID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public void close() throws SecurityException {
		System.out.println();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush() {
		System.out.println();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {
		System.out.println("publish");
		Iterator<ID> iter = listeners.keySet().iterator();

		while (iter.hasNext()) {
			ID appID = iter.next();
			ID sessionID = listeners.get(appID);

			// Method name first and record second, the same name-then-arguments layout that
			// onHttpRequest expects.
			Vector<Object> params = new Vector<Object>();
			params.add("logAdded");
			params.add(record);
			WsMessagesManagerImpl.getInstance().addMessage(appID, getAppID(),
				sessionID, new OpCode(), params);
		}
	}

}
