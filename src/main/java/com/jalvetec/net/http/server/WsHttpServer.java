package com.jalvetec.net.http.server;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.UniqueIDGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP server of the applications (WsHttpServerUpdateable) registered on
 * it. A client logs in (path "login", body {username, password}) and gets a
 * session ID, which it sends in the header "Session" of its next calls:
 * "request" (body {sourceAppID, targetAppID, opcode, data}) answers with what
 * the target application hands to requestHandled; "poll" answers with the
 * session's queued messages (WsMessagesManagerImpl); "logout" ends the
 * session. Bodies and answers are serialized objects; a refused call answers
 * with an ErrorMessage and an HTTP error status.
 */
public class WsHttpServer implements WsRequeststHandler {
	/**
	 * The request header that carries the session ID given by the login.
	 */
	public static final String SESSION_HEADER = "Session";

	private HttpServer server;
	/**
	 * A cached pool, because dispatch holds the exchange's thread until the application answers.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Map<ID, WsHttpServerUpdateable> updateables = new ConcurrentHashMap<ID, WsHttpServerUpdateable>();
	/**
	 * Keyed by the string form of the ID, since that is what the Session header carries.
	 */
	private Map<String, ID> sessions = new ConcurrentHashMap<String, ID>();
	private Map<ID, String> addresses = new ConcurrentHashMap<ID, String>();
	/**
	 * Requests handed to an application and not yet answered, by request ID. requestHandled
	 * completes them and removes them.
	 */
	private Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<String, CompletableFuture<Object>>();
	private WsLoginChecker loginChecker;
	private Logger logger = Logger.getLogger("com.jalvetec.net.http");

	/* listens on the settings http.server.host (default localhost) and http.server.port (default 8480) */
	public WsHttpServer() throws IOException {
		this(AppConfig.getInstance().getString("http.server.host", "localhost"),
				AppConfig.getInstance().getInt("http.server.port", 8480));
	}

	public WsHttpServer(String host, int port) throws IOException {
		// A backlog of 0 leaves the backlog to the system default.
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		// A delay of 0 stops at once. shutdown() still lets exchanges already running finish.
		server.stop(0);
		executor.shutdown();
	}

	public int getPort() {
		// With port 0 the system picks a free port; this gives the port actually bound.
		return server.getAddress().getPort();
	}

	public void register(WsHttpServerUpdateable app) {
		// An application with an ID already present replaces the earlier one.
		updateables.put(app.getAppID(), app);
	}

	/* without a login checker every login is accepted */
	public void setLoginChecker(WsLoginChecker loginChecker) {
		this.loginChecker = loginChecker;
	}

	/* the address the session's client logged in from */
	public String getClientAddress(ID sessionID) {
		return addresses.get(sessionID);
	}

	/* ends a session: its client's next call and poll are refused */
	public void endSession(ID sessionID) {
		// Only a session still present is cleaned up, so ending the same session twice does
		// nothing the second time.
		if (sessions.remove(sessionID.toString()) != null) {
			addresses.remove(sessionID);
			WsMessagesManagerImpl.getInstance().removeSession(sessionID);
			if (loginChecker != null) {
				loginChecker.sessionEnded(sessionID);
			}
		}
	}

	@Override
	public void requestHandled(WsHttpServerUpdateable source, String requestID, ID sessionID, ID targetAppID,
			OpCode opcode, Object returnValue) {
		// Removed before completing, so a second answer for the same request ID is dropped. An
		// unknown ID is ignored.
		CompletableFuture<Object> reply = pending.remove(requestID);
		if (reply != null) {
			reply.complete(returnValue);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = HttpURLConnection.HTTP_OK;
		Object reply = null;
		try {
			String path = exchange.getRequestURI().getPath();
			// outside the login, the body is read only in a session
			ID sessionID = path.endsWith("/login") ? null
					: sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst(SESSION_HEADER)));
			Object body = path.endsWith("/login") || sessionID != null
					? new ObjectInputStream(exchange.getRequestBody()).readObject() : null;
			if (path.endsWith("/login")) {
				sessionID = login((String[]) body);
			}
			// This is null after a refused login, or when the Session header is missing or names
			// no session. A missing header becomes the string "null" through String.valueOf.
			if (sessionID == null) {
				status = HttpURLConnection.HTTP_FORBIDDEN;
				reply = new ErrorMessage(path.endsWith("/login") ? "Login refused" : "No such session");
			} else if (path.endsWith("/login")) {
				// Kept for getClientAddress. The login answers with the session ID itself.
				addresses.put(sessionID, exchange.getRemoteAddress().getAddress().getHostAddress());
				reply = sessionID;
			} else if (path.endsWith("/request")) {
				reply = dispatch(sessionID, (Object[]) body);
			} else if (path.endsWith("/poll")) {
				reply = WsMessagesManagerImpl.getInstance().getMessages(sessionID);
			} else if (path.endsWith("/logout")) {
				// A logout answers null with status 200.
				endSession(sessionID);
			} else {
				status = HttpURLConnection.HTTP_NOT_FOUND;
				reply = new ErrorMessage("Unknown path " + path);
			}
		} catch (Exception e) {
			// Any failure, including a body of the wrong type, answers 500 with the exception's
			// text.
			logger.log(Level.WARNING, "Failed to handle " + exchange.getRequestURI(), e);
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			reply = new ErrorMessage(e.toString());
		}
		// The answer is serialized in full first, so its length is known for sendResponseHeaders.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(bytes).writeObject(reply);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to answer " + exchange.getRequestURI(), e);
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			// Drops the partly written bytes, so the ErrorMessage is the whole answer.
			bytes.reset();
			new ObjectOutputStream(bytes).writeObject(new ErrorMessage(e.toString()));
		}
		exchange.sendResponseHeaders(status, bytes.size());
		try (OutputStream out = exchange.getResponseBody()) {
			bytes.writeTo(out);
		}
	}

	private ID login(String[] user) {
		// The ID is made before the check, so the checker sees the ID the session will have.
		ID sessionID = new ID(UniqueIDGenerator.generateIntBasedID());
		// user is {username, password}. A shorter array throws, and the login then answers 500.
		if (loginChecker != null && !loginChecker.checkLogin(user[0], user[1], sessionID)) {
			return null;
		}
		// The message queue exists before the session can be found, so a call that finds the
		// session also finds its queue.
		WsMessagesManagerImpl.getInstance().addSession(sessionID);
		sessions.put(sessionID.toString(), sessionID);
		return sessionID;
	}

	/* hands the request {sourceAppID, targetAppID, opcode, data} to its application and waits for the answer */
	private Object dispatch(ID sessionID, Object[] request) throws Exception {
		// Wrong types in the request throw a ClassCastException, which handle answers with 500.
		ID sourceAppID = (ID) request[0];
		OpCode opcode = (OpCode) request[2];
		WsHttpServerUpdateable app = updateables.get(request[1]);
		if (app == null) {
			return new ErrorMessage("No application " + request[1]);
		}
		String requestID = String.valueOf(UniqueIDGenerator.generateIntBasedID());
		CompletableFuture<Object> reply = new CompletableFuture<Object>();
		// The future is put in pending before onHttpRequest, because the application may answer
		// from within that call.
		pending.put(requestID, reply);
		try {
			app.onHttpRequest(this, requestID, sessionID, sourceAppID, opcode, request[3]);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Application " + app.getAppID() + " failed on " + opcode, e);
			// An application that throws still completes the future, with the ErrorMessage.
			requestHandled(app, requestID, sessionID, sourceAppID, opcode, new ErrorMessage(e.toString()));
		}
		// Waits with no time limit for requestHandled with this request ID.
		return reply.get();
	}
}
