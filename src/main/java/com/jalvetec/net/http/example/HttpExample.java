/*
 * Settings are read through AppConfig, with defaults when a key is missing. Both server
 * applications are registered and the remote logger is attached to the example's Logger before the
 * server starts. The client logs in once, and both client applications share that one
 * WsHttpClient. main then makes three storage calls and waits on a latch that the storage listener
 * counts down once per push, so the program ends after the third push or after ten seconds.
 */
package com.jalvetec.net.http.example;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.reflect.ReflectUtils;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.storage.StorageListener;
import com.jalvetec.storage.WsAbstractRemoteStorageClient;
import com.jalvetec.storage.WsAbstractRemoteStorageServer;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.EventType;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.UniqueIDGenerator;
import com.jalvetec.util.logging.WsRemoteLogListener;
import com.jalvetec.util.logging.WsRemoteLoggerImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts a WsHttpServer (settings http.server.host and http.server.port) with
 * a remote storage server of notes (in the database of the settings
 * database.url, database.user and database.password) and the remote logger;
 * then a client logs in, registers for the log, adds, updates and deletes a
 * note, and prints the storage pushes and the log records it gets.
 */
public class HttpExample {
	/**
	 * The MySQL JDBC driver class. Unlike the URL, user and password, it is fixed here rather than
	 * read from the settings.
	 */
	public static final String DRIVER = "com.mysql.jdbc.Driver";

	/** Keeps the notes in the table Note. */
	public static class NotesServer extends WsAbstractRemoteStorageServer {
		public static final ID APP_ID = new ID("com.jalvetec.net.http.example.NotesServer");

		public NotesServer(String driver, String url, String username, String password) throws SQLException {
			super(driver, url, username, password);
			// The connection comes from the inherited databaseManager and is closed in the finally
			// block, so it is released even when creating the table throws.
			Connection c = databaseManager.openConnection();
			try {
				storageManager.createTable(c, Note.class, true);
			} finally {
				WsDatabaseUtils.closeConnection(c);
			}
		}

		@Override
		public ID getAppID() {
			return APP_ID;
		}
	}

	public static class NotesClient extends WsAbstractRemoteStorageClient {
		public static final ID APP_ID = new ID("com.jalvetec.net.http.example.NotesClient");

		public NotesClient(WsHttpClient httpClient) {
			super(httpClient);
		}

		@Override
		public ID getAppID() {
			return APP_ID;
		}

		@Override
		public ID getRemoteAppID() {
			return NotesServer.APP_ID;
		}

		@Override
		protected OpCode getRegistrationOpCode() {
			return new OpCode("Register Notes");
		}

		@Override
		public void onError(WsHttpClient client, Object data) {
			System.out.println("Notes error: " + data);
		}
	}

	/** Registers with the remote logger and prints each record it gets. */
	public static class LogListener implements WsRemoteLogListener {
		public static final ID APP_ID = new ID("com.jalvetec.net.http.example.LogListener");

		public LogListener(WsHttpClient client) {
			// The listener registers with the client before it sends its request. That way,
			// messages queued for APP_ID are not dropped when they are delivered, and a failed
			// send reaches this onError.
			client.register(this);
			// The registration is a Vector in this order: the word "register", this listener's
			// application ID, then the client's session ID.
			Vector<Object> register = new Vector<Object>();
			register.add("register");
			register.add(APP_ID);
			register.add(client.getSessionID());
			client.sendImmediately(APP_ID, WsRemoteLoggerImpl.APP_ID, new OpCode(), register);
		}

		@Override
		public ID getAppID() {
			return APP_ID;
		}

		@Override
		public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) throws Exception {
			if (data instanceof Vector) {
				Vector<?> call = (Vector<?>) data;
				// Removing element 0 leaves only the arguments in the Vector, and that first
				// element is taken as the method name. Data that is not a Vector is ignored.
				ReflectUtils.invokeMethod(this, (String) call.remove(0), call);
			}
		}

		@Override
		public void onError(WsHttpClient client, Object data) {
			System.out.println("Log error: " + data);
		}

		@Override
		public void logAdded(LogRecord record) {
			System.out.println("Log record: " + record.getLevel() + " " + record.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		AppConfig config = AppConfig.getInstance();
		WsHttpServer server = new WsHttpServer();
		server.register(new NotesServer(DRIVER, config.getString("database.url", "jdbc:mysql://localhost:3306/jalvetec"),
				config.getString("database.user", "jalvetec"), config.getString("database.password", "jalvetec")));
		WsRemoteLoggerImpl remoteLogger = new WsRemoteLoggerImpl();
		server.register(remoteLogger);
		Logger logger = Logger.getLogger("com.jalvetec.net.http.example");
		logger.addHandler(remoteLogger);
		// Every application and the log handler are in place before the server starts, so the
		// first request already finds them.
		server.start();

		// The client is built only after start, because its constructor logs in at once. The port
		// comes from the running server rather than the settings, and the empty password is
		// accepted because no login checker is set.
		WsHttpClient client = new WsHttpClient("http://" + config.getString("http.server.host", "localhost") + ":"
				+ server.getPort(), "example", "");
		new LogListener(client);
		NotesClient notes = new NotesClient(client);
		// The count of three is one push each for the add, the update and the delete below.
		CountDownLatch pushes = new CountDownLatch(3);
		notes.addStorageListener(new StorageListener() {
			public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
				System.out.println("Pushed: " + type + " " + t.getKey() + " \"" + ((Note) t).getText() + "\"");
				pushes.countDown();
			}
		});

		Note note = new Note();
		// The key is "note-" followed by a generated ID, for example "note-42".
		note.setKey("note-" + UniqueIDGenerator.generateIntBasedID());
		note.setText("Hello");
		logger.info("The example stores, updates and deletes " + note.getKey());
		System.out.println("Added " + note.getKey() + ": " + notes.addObject(note, new OpCode("Add Note")));
		// The same Note object is changed and sent again, so the update and the delete use the key
		// the add stored.
		note.setText("Hello again");
		System.out.println("Updated: " + notes.updateObject(note, new OpCode("Update Note")));
		System.out.println("Deleted: " + notes.deleteObject(note, new OpCode("Delete Note")));

		// the log record was queued before the pushes, so it has come when they have
		pushes.await(10, TimeUnit.SECONDS);
		// The client logs out before the server stops, so the logout request still reaches a
		// running server. await returns after ten seconds even if fewer than three pushes came.
		client.logout();
		server.stop();
	}
}
