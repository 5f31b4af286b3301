/*
 * Checks remote storage over HTTP. A WsHttpServer hosts NotesServer, and NotesClient instances
 * add, update and delete Note objects through it. Each change is written to the database and
 * announced to the other registered clients. An unregistered client hears nothing. When the
 * security manager runs on the server, a session's logout drops that client's registrations.
 */
package com.jalvetec.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.example.HttpExample.NotesClient;
import com.jalvetec.net.http.example.HttpExample.NotesServer;
import com.jalvetec.net.http.example.Note;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;
import com.jalvetec.util.OpCode;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class WsAbstractRemoteStorageTest {

	/**
	 * Reads the note straight from the database, bypassing the HTTP path, and returns its text, or
	 * null when the key is absent. The connection goes back to the pool even when the read throws.
	 */
	String stored(String key) throws Exception {
		Connection c = TestDatabase.manager().openConnection();
		try {
			Note note = new WsDatabaseStorageManager().getObject(c, Note.class, key, "");
			return note == null ? null : note.getText();
		} finally {
			c.close();
		}
	}

	@Test
	void changesOfOneClientReachTheDatabaseAndTheOtherClient() throws Exception {
		TestDatabase.execute("DROP TABLE IF EXISTS Note");
		// Port 0 lets the server take a free port, and getPort returns the one it took.
		WsHttpServer server = new WsHttpServer("localhost", 0);
		server.register(new NotesServer(TestDatabase.DRIVER, TestDatabase.url(), TestDatabase.user(), TestDatabase.password()));
		server.start();
		String url = "http://localhost:" + server.getPort();
		WsHttpClient annClient = new WsHttpClient(url, "ann", ""), bobClient = new WsHttpClient(url, "bob", "");
		NotesClient ann = new NotesClient(annClient), bob = new NotesClient(bobClient);
		BlockingQueue<String> bobHears = new LinkedBlockingQueue<String>();
		// Bob's listener turns each event into "type key text" for the assertions below.
		bob.addStorageListener(new StorageListener() {
			public <T extends WsStorageObject> void storageNotification(EventType type, T t) {
				bobHears.add(type + " " + t.getKey() + " " + ((Note) t).getText());
			}
		});

		Note note = new Note();
		note.setKey("n1");
		note.setText("one");
		assertTrue(ann.addObject(note, new OpCode("Add")));
		// Ann's add must reach Bob within 5 seconds.
		assertEquals("Add n1 one", bobHears.poll(5, TimeUnit.SECONDS));
		// The server refuses a second add of the same key.
		assertFalse(ann.addObject(note, new OpCode("Add")), "a second add of the key fails");
		note.setText("two");
		assertTrue(ann.updateObject(note, new OpCode("Update")));
		assertEquals("Update n1 two", bobHears.poll(5, TimeUnit.SECONDS));
		assertEquals("two", stored("n1"));
		assertTrue(ann.deleteObject(note, new OpCode("Delete")));
		assertEquals("Delete n1 two", bobHears.poll(5, TimeUnit.SECONDS));
		assertNull(stored("n1"));

		bob.unregister();
		assertTrue(ann.addObject(note, new OpCode("Add")));
		// After unregistering, Bob must hear nothing from the next add within 500 ms.
		assertNull(bobHears.poll(500, TimeUnit.MILLISECONDS), "an unregistered client hears nothing");
		annClient.logout();
		bobClient.logout();
		server.stop();
	}

	@Test
	void theServerDropsTheRegistrationsOfASessionThatLogsOut() throws Exception {
		WsHttpServer server = new WsHttpServer("localhost", 0);
		NotesServer notes = new NotesServer(TestDatabase.DRIVER, TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		server.register(notes);
		// The security manager runs on this server, and notes listens to it, which is how a logout
		// reaches notes.
		WsSecurityManagerImpl.getInstance().start(server);
		WsSecurityManagerImpl.getInstance().addSecurityListener(notes);
		server.start();
		WsHttpClient client = new WsHttpClient("http://localhost:" + server.getPort(), "admin", "admin");
		// Creating the client registers it with the server, so one storage client is then listed.
		new NotesClient(client);
		assertEquals(1, notes.storageClients.size());
		client.logout();
		assertEquals(0, notes.storageClients.size());
		server.stop();
	}
}
