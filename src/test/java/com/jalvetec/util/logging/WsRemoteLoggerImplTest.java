/*
 * Checks that a record logged on the server side reaches an HTTP client. The remote logger is
 * registered with the HTTP server and also added as a handler of a named logger. A client to that
 * server is wrapped by a listener whose logAdded puts each record in a shared queue, which the
 * test polls for up to five seconds.
 */
package com.jalvetec.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.example.HttpExample.LogListener;
import com.jalvetec.net.http.server.WsHttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class WsRemoteLoggerImplTest {
	/**
	 * Static, so records delivered to the listener reach the test method.
	 */
	static BlockingQueue<LogRecord> heard = new LinkedBlockingQueue<LogRecord>();

	/** Public, as the reflective call of logAdded needs. */
	public static class Recorder extends LogListener {
		public Recorder(WsHttpClient client) {
			super(client);
		}

		public void logAdded(LogRecord record) {
			heard.add(record);
		}
	}

	@Test
	void aRegisteredClientGetsTheServersLogRecords() throws Exception {
		// Port 0 lets the server choose a free port, which getPort reads back.
		WsHttpServer server = new WsHttpServer("localhost", 0);
		WsRemoteLoggerImpl remoteLogger = new WsRemoteLoggerImpl();
		server.register(remoteLogger);
		Logger logger = Logger.getLogger("com.jalvetec.util.logging.test");
		logger.addHandler(remoteLogger);
		server.start();

		WsHttpClient client = new WsHttpClient("http://localhost:" + server.getPort(), "ann", "");
		// The listener is built on the client and no reference to it is kept.
		new Recorder(client);
		logger.warning("disk full");
		LogRecord record = heard.poll(5, TimeUnit.SECONDS);
		assertEquals(Level.WARNING, record.getLevel());
		assertEquals("disk full", record.getMessage());
		// Loggers by name are shared in the process, so the handler is removed to stop it
		// outliving the test.
		logger.removeHandler(remoteLogger);
		client.logout();
		server.stop();
	}
}
