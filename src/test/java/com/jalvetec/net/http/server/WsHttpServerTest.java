/*
 * Tests the HTTP server end to end on a loopback port: before each test a fresh server is started
 * with one application that echoes requests, and it is stopped after the test. Real WsHttpClient
 * sessions log in, send requests and receive pushes, and Listener gathers the pushes and errors of
 * its client in arrival order. The tests cover request replies and failures, the refusal of calls
 * without a session, delivery of messages to one session or to all, and the login checker's
 * control over sessions.
 */
package com.jalvetec.net.http.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class WsHttpServerTest {
	static final ID SERVER_APP = new ID(1), CLIENT_APP = new ID(2);

	/** Hears the pushes and the errors of its client. */
	static class Listener implements WsHttpClientUpdateable {
		BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();

		public ID getAppID() {
			return CLIENT_APP;
		}

		public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) {
			heard.add(sourceAppID + " " + opcode + " " + data);
		}

		public void onError(WsHttpClient client, Object data) {
			heard.add(data);
		}

		Object next() throws InterruptedException {
			return heard.poll(5, TimeUnit.SECONDS);
		}
	}

	WsHttpServer server;

	@BeforeEach
	void start() throws IOException {
		server = new WsHttpServer("localhost", 0);
		// Echoes opcode, data and sender, and throws for the data boom, so that the client can see
		// what a failing handler produces.
		server.register(new WsHttpServerUpdateable() {
			public ID getAppID() {
				return SERVER_APP;
			}

			public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID,
					OpCode opcode, Object data) throws Exception {
				if ("boom".equals(data))
					throw new IllegalStateException("boom");
				handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, opcode + " " + data + " from " + sourceAppID);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	WsHttpClient login(String user) throws IOException {
		return new WsHttpClient("http://localhost:" + server.getPort(), user, "secret");
	}

	@Test
	void requestsAreAnsweredAndFailuresComeBackAsErrors() throws Exception {
		WsHttpClient client = login("ann");
		// The reply text shows the opcode, the data and the sending application ID 2.
		assertEquals("Echo hi from 2", client.sendImmediately(CLIENT_APP, SERVER_APP, new OpCode("Echo"), "hi"));
		Object error = client.sendImmediately(CLIENT_APP, SERVER_APP, new OpCode("Echo"), "boom");
		assertInstanceOf(ErrorMessage.class, error);
		assertTrue(error.toString().contains("boom"));
		// A request to an application ID that nobody registered also comes back as an ErrorMessage
		// rather than as an exception.
		assertInstanceOf(ErrorMessage.class, client.sendImmediately(CLIENT_APP, new ID(99), new OpCode("Echo"), "hi"));
		client.logout();
	}

	/** A browser's GET, without a session or a body. */
	@Test
	void aCallWithoutASessionIsRefusedBeforeItsBodyIsRead() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/poll").openConnection();
		// The refusal arrives as HTTP 403 with a serialized error object in the body, read here
		// through the error stream.
		assertEquals(HttpURLConnection.HTTP_FORBIDDEN, c.getResponseCode());
		assertEquals("No such session", new ObjectInputStream(c.getErrorStream()).readObject().toString());
	}

	@Test
	void messagesReachTheirSessionOrEverySession() throws Exception {
		WsHttpClient ann = login("ann"), bob = login("bob");
		Listener annHears = new Listener(), bobHears = new Listener();
		ann.register(annHears);
		bob.register(bobHears);

		// Addressed to a single session ID, so only that client hears it; the listener sees source
		// ID 1, the server application.
		WsMessagesManagerImpl.getInstance().addMessage(CLIENT_APP, SERVER_APP, ann.getSessionID(), new OpCode("Push"), "one");
		assertEquals("1 Push one", annHears.next());
		// Without a session ID the message goes to every session.
		WsMessagesManagerImpl.getInstance().addMessage(CLIENT_APP, SERVER_APP, new OpCode("Push"), "all");
		assertEquals("1 Push all", annHears.next());
		assertEquals("1 Push all", bobHears.next(), "bob got only the message to all");
		ann.logout();
		bob.logout();
	}

	@Test
	void theLoginCheckerDecidesAndHearsTheEndOfASession() throws Exception {
		BlockingQueue<ID> ended = new LinkedBlockingQueue<ID>();
		server.setLoginChecker(new WsLoginChecker() {
			public boolean checkLogin(String username, String password, ID sessionID) {
				return username.equals("ann");
			}

			public void sessionEnded(ID sessionID) {
				ended.add(sessionID);
			}
		});
		// A refused login makes the client constructor throw an IOException.
		assertThrows(IOException.class, () -> login("bob"));
		WsHttpClient ann = login("ann");
		Listener annHears = new Listener();
		ann.register(annHears);

		// Ending the session must reach the checker's sessionEnded with the same ID; after that
		// the pending poll and any later request each fail, and each failure is reported to the
		// listener.
		server.endSession(ann.getSessionID());
		assertEquals(ann.getSessionID(), ended.poll(5, TimeUnit.SECONDS));
		assertInstanceOf(ErrorMessage.class, annHears.next(), "the poll of an ended session fails");
		assertInstanceOf(ErrorMessage.class, ann.sendImmediately(CLIENT_APP, SERVER_APP, new OpCode("Echo"), "hi"));
		assertInstanceOf(ErrorMessage.class, annHears.next());
	}
}
