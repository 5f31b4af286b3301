/*
 * Tests the database-backed topology manager on freshly created tables. Each test builds a manager
 * on the example factory and changes folders and devices through it, then checks both the
 * in-memory map and the stored rows. The first test also loads a second manager from the database
 * to show that the rows carry type, status and community back. Recorder keeps the listener's
 * callbacks in the order they came.
 */
package com.jalvetec.topology;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.topology.example.TopologyExample;
import com.jalvetec.topology.example.TopologyExample.Device;
import com.jalvetec.topology.example.TopologyExample.Folder;
import com.jalvetec.topology.example.TopologyExample.SnmpDevice;
import com.jalvetec.util.ID;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WsDatabaseTopologyManagerTest {
	/** Writes down the listener events, one line each. */
	static class Recorder implements ITopologyListener {
		/**
		 * One "verb name" string per callback, in call order.
		 */
		List<String> events = new ArrayList<String>();

		public void topologyObjectAdded(ITopologyObject ob) {
			events.add("added " + ob.getName());
		}

		public void topologyObjectUpdated(ITopologyObject ob) {
			events.add("updated " + ob.getName());
		}

		public void topologyObjectRemoved(ITopologyObject ob) {
			events.add("removed " + ob.getName());
		}
	}

	static WsDatabaseTopologyManager manager() throws Exception {
		return new WsDatabaseTopologyManager(new TopologyExample.Factory(), TestDatabase.DRIVER, TestDatabase.url(),
				TestDatabase.user(), TestDatabase.password());
	}

	/** Creates the tables of dataschema.sql afresh. */
	public static void freshTables() throws Exception {
		// Drops all three tables in one statement, then lets the example recreate them.
		TestDatabase.execute("DROP TABLE IF EXISTS topology, events, eventtypes");
		TopologyExample.createTables(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
	}

	/**
	 * Counts the rows of the topology table on a connection of its own.
	 */
	static int rows() throws Exception {
		Connection c = TestDatabase.manager().openConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM topology");
		rs.next();
		int count = rs.getInt(1);
		c.close();
		return count;
	}

	@Test
	void keepsFoldersAndDevicesInTheDatabaseAndInMemory() throws Exception {
		freshTables();
		WsDatabaseTopologyManager topology = manager();
		Recorder recorder = new Recorder();
		topology.addTopologyListener(recorder);
		Folder network = new Folder(new ID(1), TopologyExample.ROOT, "Network");
		// Kept in a variable so the test can check that the later update with the same ID changed
		// this very instance.
		SnmpDevice router = new SnmpDevice(2, new ID(3), new ID(1), "router", "127.0.0.6", 0, 161, "public", "private");
		assertTrue(topology.addTopologyObject(network));
		assertTrue(topology.addTopologyObject(new Device(2, new ID(2), new ID(1), "printer", "127.0.0.5", 0)));
		assertTrue(topology.addTopologyObject(router));
		// A folder with an ID already in use is refused.
		assertFalse(topology.addTopologyObject(new Folder(new ID(1), TopologyExample.ROOT, "Again")), "the ID is taken");
		// Updates ID 3 to the name "core", status 19 and set community "secret". The update is
		// expected to change the router instance held in memory rather than replace it.
		assertTrue(topology.updateTopologyObject(new SnmpDevice(2, new ID(3), new ID(1), "core", "127.0.0.6", 19, 161, "public", "secret")));
		assertEquals("core", router.getName(), "the object in memory took the new values");

		// A second manager loaded from the database finds three objects of the right types. The
		// lookup for port 1161 returns null, so SNMP device lookups match the port as well as the
		// address.
		WsDatabaseTopologyManager loaded = manager();
		loaded.loadTopology();
		assertEquals(3, loaded.getTopology().size());
		assertInstanceOf(IFolder.class, loaded.getTopololgyObject(new ID(1)));
		assertFalse(loaded.getDevice("127.0.0.5") instanceof ISnmpDevice);
		assertEquals("printer", loaded.getDevice("127.0.0.5").getName());
		ISnmpDevice core = loaded.getSnmpDevice("127.0.0.6", 161);
		assertEquals("core 19 secret", core.getName() + " " + core.getStatus() + " " + core.getSetCommunity());
		assertNull(loaded.getSnmpDevice("127.0.0.6", 1161));

		// The recorder expects both devices removed before their folder: printer, then core, then
		// Network.
		assertTrue(topology.removeTopologyObject(network), "removes the folder and what it holds");
		// Removing or updating an object that is already gone returns false, and both the memory
		// map and the table are left empty.
		assertFalse(topology.removeTopologyObject(network));
		assertFalse(topology.updateTopologyObject(network));
		assertEquals(0, topology.getTopology().size());
		assertEquals(0, rows());
		assertEquals(List.of("added Network", "added printer", "added router", "updated core", "removed printer",
				"removed core", "removed Network"), recorder.events);
	}

	@Test
	void anElementMovedToAnotherFolderStaysWhenTheOldFolderIsRemoved() throws Exception {
		// The printer is moved by update from Spare (1) to Network (2). Removing Spare then must
		// not take it, which leaves Network and the printer as the two rows.
		freshTables();
		WsDatabaseTopologyManager topology = manager();
		Folder spare = new Folder(new ID(1), TopologyExample.ROOT, "Spare");
		topology.addTopologyObject(spare);
		topology.addTopologyObject(new Folder(new ID(2), TopologyExample.ROOT, "Network"));
		topology.addTopologyObject(new Device(2, new ID(3), new ID(1), "printer", "127.0.0.5", 0));
		assertTrue(topology.updateTopologyObject(new Device(2, new ID(3), new ID(2), "printer", "127.0.0.5", 0)));
		assertTrue(topology.removeTopologyObject(spare));
		assertEquals(new ID(2), topology.getDevice("127.0.0.5").getParentID());
		assertEquals(2, rows());
	}
}
