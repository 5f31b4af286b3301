/*
 * Checks the storage handler against the test database. The Part table is dropped and recreated,
 * and a listener records each notification as "type key". The test then adds, re-adds, updates and
 * deletes one object. The expected list holds exactly one Add, one Update and one Delete, so each
 * refused call must return false and send nothing to the listener.
 */
package com.jalvetec.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.sql.WsDatabaseStorageManagerTest.Part;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WsAbstractStorageHandlerTest {

	/**
	 * Gives the abstract handler a constructor that uses the test database's driver, URL and
	 * credentials.
	 */
	static class PartStore extends WsAbstractStorageHandler {
		PartStore() throws Exception {
			super(TestDatabase.DRIVER, TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		}
	}

	@Test
	void changesAreStoredAndHeard() throws Exception {
		// Dropping the table first leaves it empty, so the first add of key "k" cannot clash with
		// a row left by an earlier run.
		TestDatabase.execute("DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$Part`");
		Connection c = TestDatabase.manager().openConnection();
		new WsDatabaseStorageManager().createTable(c, Part.class);
		c.close();

		PartStore store = new PartStore();
		List<String> heard = new ArrayList<String>();
		store.addStorageListener(new StorageListener() {
			public <T extends WsStorageObject> void storageNotification(EventType type, T obj) {
				heard.add(type + " " + obj.getKey());
			}
		});

		Part part = new Part();
		part.setKey("k");
		part.setLabel("one");
		assertTrue(store.addObject(part));
		assertFalse(store.addObject(part), "a failed add is not heard");
		part.setLabel("two");
		assertTrue(store.updateObject(part));
		assertTrue(store.deleteObject(part));
		assertFalse(store.deleteObject(part));

		assertEquals(List.of(EventType.Add + " k", EventType.Update + " k", EventType.Delete + " k"), heard);
	}
}
