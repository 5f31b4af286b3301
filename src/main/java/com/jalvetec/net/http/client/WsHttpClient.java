package com.jalvetec.net.http.client;

import com.jalvetec.net.http.mail.WsMessage;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A session on a WsHttpServer. It logs in at construction, sends requests
 * and, every http.client.pollinterval ms (default 200), takes the messages
 * queued for its session and hands each to the registered application of its
 * target ID. A failed poll goes to every application's onError and ends the
 * polling.
 */
public class WsHttpClient {
	private String url;
	private String username;
	private ID sessionID;
	private Map<ID, WsHttpClientUpdateable> updateables = new ConcurrentHashMap<ID, WsHttpClientUpdateable>();
	private long pollInterval = AppConfig.getInstance().getLong("http.client.pollinterval", 200);
	private volatile boolean polling = true;
	private Thread poller = new Thread(this::poll, "WsHttpClient poll");
	private Logger logger = Logger.getLogger("com.jalvetec.net.http");

	/* logs in to the server at <url> (e.g. http://localhost:8480); a refused login throws an IOException */
	public WsHttpClient(String url, String username, String password) throws IOException {
		this.url = url.endsWith("/") ? url : url + "/";
		this.username = username;
		this.sessionID = (ID) post("login", new String[] { username, password });
		poller.setDaemon(true);
		poller.start();
	}

	public String getUsername() {
		return username;
	}

	public ID getSessionID() {
		return sessionID;
	}

	public void register(WsHttpClientUpdateable app) {
		updateables.put(app.getAppID(), app);
	}

	/* sends the request now and returns the answer; when it fails, the source application's onError gets the ErrorMessage that is returned */
	public Object sendImmediately(ID sourceAppID, ID targetAppID, OpCode opcode, Object data) {
		try {
			return post("request", new Object[] { sourceAppID, targetAppID, opcode, data });
		} catch (IOException e) {
			ErrorMessage error = new ErrorMessage(e.getMessage());
			WsHttpClientUpdateable app = updateables.get(sourceAppID);
			if (app != null) {
				app.onError(this, error);
			}
			return error;
		}
	}

	/* ends the session and the polling */
	public void logout() {
		polling = false;
		poller.interrupt();
		try {
			post("logout", null);
		} catch (IOException e) {
			logger.log(Level.FINE, "Logout failed", e);
		}
	}

	private Object post(String path, Object body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setDoOutput(true);
		if (sessionID != null) {
			c.setRequestProperty(WsHttpServer.SESSION_HEADER, sessionID.toString());
		}
		try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
			out.writeObject(body);
		}
		boolean ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
		try (ObjectInputStream in = new ObjectInputStream(ok ? c.getInputStream() : c.getErrorStream())) {
			Object reply = in.readObject();
			if (!ok) {
				throw new IOException(String.valueOf(reply));
			}
			return reply;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void poll() {
		while (polling) {
			try {
				Thread.sleep(pollInterval);
				for (WsMessage m : (List<WsMessage>) post("poll", null)) {
					deliver(m);
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				if (polling) {
					polling = false;
					for (WsHttpClientUpdateable app : updateables.values()) {
						app.onError(this, new ErrorMessage(e.getMessage()));
					}
				}
			}
		}
	}

	private void deliver(WsMessage m) {
		WsHttpClientUpdateable app = updateables.get(m.getTargetAppID());
		if (app == null) {
			return;
		}
		try {
			app.onHttpResponse(this, m.getSourceAppID(), m.getOpcode(), m.getData());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Application " + app.getAppID() + " failed on a message", e);
		}
	}
}
