/*
 * Runs the example topology server behind a local HTTP server, with the test database and a
 * loopback SNMP agent, and drives it the way clients would. Listener queues each push as "opcode
 * data", and Server queues the device name and OID keys of each finished health check. The tests
 * wait on these queues with 5-second timeouts. The static agent, server and topology are shared by
 * all three tests, so each test removes the objects it added and restores any property it changed.
 */
package com.jalvetec.topology;

import static com.jalvetec.topology.WsAbstractHttpTopologyManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.net.snmp.NetSnmp;
import com.jalvetec.topology.example.TopologyExample;
import com.jalvetec.topology.example.TopologyExample.Device;
import com.jalvetec.topology.example.TopologyExample.Folder;
import com.jalvetec.topology.example.TopologyExample.SnmpDevice;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class WsAbstractHttpTopologyManagerTest {
	/**
	 * Standard MIB-II system OIDs for uptime, name and description. They appear as the keys of the
	 * maps that health checks record.
	 */
	static final String SYS_UP_TIME = ".1.3.6.1.2.1.1.3.0", SYS_NAME = ".1.3.6.1.2.1.1.5.0", SYS_DESCR = ".1.3.6.1.2.1.1.1.0";

	/** A topology client that hears the pushes. */
	static class Listener implements WsHttpClientUpdateable {
		/**
		 * Pushes arrive on client threads, and a blocking queue lets the test thread wait for them
		 * in order.
		 */
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

		public ID getAppID() {
			return WsTopologyClient.APP_ID;
		}

		public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) {
			heard.add(opcode + " " + data);
		}

		public void onError(WsHttpClient client, Object data) {
		}

		/**
		 * Returns null after 5 seconds with nothing heard, so an assertEquals against an expected
		 * push fails instead of hanging.
		 */
		String next() throws InterruptedException {
			return heard.poll(5, TimeUnit.SECONDS);
		}
	}

	/** The example's topology server; it keeps the values of each health check. */
	static class Server extends TopologyExample.TopologyServer {
		/**
		 * Each entry reads "name [key, key]". The keys come from a HashMap whose order can vary,
		 * which is why sorted is applied before comparing.
		 */
		BlockingQueue<String> checks = new LinkedBlockingQueue<String>();

		Server() throws Exception {
			super(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		}

		@Override
		protected void statusRequestEnded(ISnmpDevice device, Map<?, ?> vb) {
			checks.add(device.getName() + " " + vb.keySet());
			super.statusRequestEnded(device, vb);
		}
	}

	static NetSnmp snmpd;
	static String agent = NetSnmp.loopbackAddress();
	static WsHttpServer server;
	static Server topology;

	@BeforeAll
	static void start() throws Exception {
		// Set before the server is built. They give a 100 ms check interval, a 300 ms SNMP timeout
		// and no retries, which keeps the waits below within their 5-second limits.
		System.setProperty("networkHealthCheckInterval", "100");
		System.setProperty("statusSnmpTimeout", "300");
		System.setProperty("statusSnmpRetries", "0");
		snmpd = NetSnmp.snmpd(agent, 161);
		// Recreates the topology tables, so none of the IDs that the tests use are already taken.
		WsDatabaseTopologyManagerTest.freshTables();
		topology = new Server();
		// Port 0 lets the system pick a free port, which login reads back through getPort.
		server = new WsHttpServer("localhost", 0);
		server.register(topology);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		snmpd.stop();
		// Clears the short-interval properties so that later test classes do not inherit them.
		for (String key : List.of("networkHealthCheckInterval", "statusSnmpTimeout", "statusSnmpRetries"))
			System.clearProperty(key);
	}

	/**
	 * Each call opens a separate session as "ann". Its listener registers under the topology
	 * client's app ID to receive pushes.
	 */
	static WsHttpClient login(Listener listener) throws Exception {
		WsHttpClient client = new WsHttpClient("http://localhost:" + server.getPort(), "ann", "");
		client.register(listener);
		return client;
	}

	@Test
	void requestsChangeTheTopologyAndArePushedToTheClients() throws Exception {
		// Bob's client is kept only for its listener and every request goes through ann, so bob
		// hearing a change shows that it reaches other sessions.
		Listener annHears = new Listener(), bobHears = new Listener();
		WsHttpClient ann = login(annHears);
		login(bobHears);
		Folder lab = new Folder(new ID(10), TopologyExample.ROOT, "Lab");
		Device printer = new Device(2, new ID(11), new ID(10), "printer", "127.0.0.11", 0);
		Device scanner = new Device(2, new ID(12), new ID(10), "scanner", "127.0.0.12", 0);
		for (ITopologyObject o : List.of(lab, printer, scanner)) {
			// A successful add returns null and is pushed to both sessions, including the one that
			// sent it.
			assertNull(ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_ADD_ELEMENT, o));
			assertEquals("Add Element " + o, annHears.next());
			assertEquals("Add Element " + o, bobHears.next());
		}
		// With null data, GET_ELEMENT returns all objects as a Vector. With an IpAddress key it
		// returns that device, and with a Name key a Boolean: true for scanner, false for fax.
		assertTrue(((Vector<?>) ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_GET_ELEMENT, null)).containsAll(List.of(lab, printer, scanner)));
		assertEquals("printer", ((IDevice) ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_GET_ELEMENT,
				Map.of(Keys.IpAddress, "127.0.0.11"))).getName());
		assertEquals(true, ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_GET_ELEMENT, Map.of(Keys.Name, "scanner")));
		assertEquals(false, ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_GET_ELEMENT, Map.of(Keys.Name, "fax")));

		// a failed change is not pushed
		ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_ADD_ELEMENT, new Folder(new ID(10), TopologyExample.ROOT, "Lab 2"));
		// The "Lab 2" folder above reuses ID 10, so its add is refused. If it were pushed, bob's
		// next push would be an Add rather than this Update. The copier keeps the printer's ID 11
		// and address, and the push prints it as "name (id)".
		Device copier = new Device(2, new ID(11), new ID(10), "copier", "127.0.0.11", 0);
		ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_UPDATE_ELEMENT, copier);
		assertEquals("Update Element copier (11)", bobHears.next());
		Device fax = new Device(2, new ID(12), new ID(10), "fax", "127.0.0.12", 0);
		// A Vector updates each element and pushes one event per element, in Vector order: Lab,
		// then fax.
		ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_UPDATE_ELEMENT, new Vector<ITopologyObject>(List.of(lab, fax)));
		assertEquals("Update Element Lab (10)", bobHears.next());
		assertEquals("Update Element fax (12)", bobHears.next());
		// The server's in-memory device at that address now carries the updated name.
		assertEquals("copier", topology.getDevice("127.0.0.11").getName());

		// Removal takes either a Vector of IDs or a single object.
		ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_REMOVE_ELEMENT, new Vector<ID>(List.of(new ID(12))));
		assertEquals("Remove Element fax (12)", bobHears.next());
		// Removing folder 10 also removes device 11 inside it, so the lookup by its address
		// afterwards returns null.
		ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_REMOVE_ELEMENT, lab);
		assertEquals("Remove Element Lab (10)", bobHears.next());
		assertNull(topology.getTopololgyObject(new ID(11)), "the folder's device went with it");
		assertNull(ann.sendImmediately(WsTopologyClient.APP_ID, APP_ID, OPCODE_GET_ELEMENT, Map.of(Keys.IpAddress, "127.0.0.11")));
	}

	@Test
	void theHealthCheckPollsEachSnmpDeviceAndMarksASilentOne() throws Exception {
		// A second loopback address with no agent behind it, so the checks' requests to it time
		// out.
		String silent = NetSnmp.loopbackAddress();
		// Both devices start as STATUS_NA, on SNMP port 161 with read and write communities
		// "public" and "private".
		topology.addTopologyObject(new SnmpDevice(2, new ID(20), TopologyExample.ROOT, "agent", agent, STATUS_NA, 161, "public", "private"));
		topology.addTopologyObject(new SnmpDevice(2, new ID(21), TopologyExample.ROOT, "silent", silent, STATUS_NA, 161, "public", "private"));
		// The first check recorded is the agent's, with the two starting OIDs, uptime and name.
		assertEquals("agent [" + SYS_UP_TIME + ", " + SYS_NAME + "]", sorted(topology.checks.poll(5, TimeUnit.SECONDS)));
		// the thread goes on when the list was empty
		topology.removeStatusOID(SYS_UP_TIME);
		topology.removeStatusOID(SYS_NAME);
		topology.addStatusOID(SYS_DESCR);
		// Skips any checks made with the old OID list until one shows SYS_DESCR alone. A poll that
		// times out yields null and fails the assertion.
		for (String check = ""; !check.equals("agent [" + SYS_DESCR + "]"); check = topology.checks.poll(5, TimeUnit.SECONDS))
			assertNotNull(check, "the added OID is polled");
		topology.addStatusOID(SYS_UP_TIME);
		// Reads the stored statuses every 50 ms for up to 5 seconds, until the silent device is
		// STATUS_TIMEOUT and the agent is STATUS_NORMAL. The failure message shows both statuses,
		// where -2 means no row.
		for (long end = System.currentTimeMillis() + 5000; status(21) != STATUS_TIMEOUT || status(20) != STATUS_NORMAL; Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "agent " + status(20) + ", silent " + status(21));
		assertEquals(STATUS_TIMEOUT, topology.getDevice(silent).getStatus());
		// The silent device's checks never reach statusRequestEnded, so no recorded check names
		// it.
		assertFalse(topology.checks.toString().contains("silent"), topology.checks.toString());
		// Restores the starting OID list of uptime and name, and removes both devices so the other
		// tests do not poll them.
		topology.removeStatusOID(SYS_DESCR);
		topology.addStatusOID(SYS_NAME);
		topology.removeTopologyObject(topology.getDevice(agent));
		topology.removeTopologyObject(topology.getDevice(silent));
	}

	@Test
	void theHealthCheckGoesOnWhileTheTopologyChanges() throws Exception {
		// A Vector, because log records can be published on the health-check thread while the test
		// thread reads the list.
		List<String> failures = new Vector<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { failures.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		// Any record logged to KeepAliveLogger during the changes counts as a failure.
		Logger.getLogger("KeepAliveLogger").addHandler(handler);
		// a large topology, so that each check takes a while
		synchronized (topology) {
			// Puts 20000 spare devices straight into the topology map, holding the topology's lock
			// and bypassing the database and listeners. They have negative IDs under parent -1, so
			// they only lengthen each check.
			for (int i = 1; i <= 20000; i++)
				topology.topology.put(new ID(-i), new Device(2, new ID(-i), new ID(-1), "spare", "", 0));
		}
		// An interval of 0 runs checks back to back while 100 devices are added and then removed.
		System.setProperty("networkHealthCheckInterval", "0");
		try {
			for (int i = 1; i <= 100; i++)
				topology.addTopologyObject(new Device(2, new ID(100 + i), TopologyExample.ROOT, "d" + i, "127.1.0." + i, 0));
			for (int i = 1; i <= 100; i++)
				topology.removeTopologyObject(topology.getTopololgyObject(new ID(100 + i)));
		} finally {
			// The finally block restores the interval, detaches the handler and removes the spares
			// even if a change throws, since later tests share the server.
			System.setProperty("networkHealthCheckInterval", "100");
			Logger.getLogger("KeepAliveLogger").removeHandler(handler);
			synchronized (topology) {
				// Every spare has an ID below zero and every object added by the tests has one
				// above, so the test-created objects stay.
				topology.topology.keySet().removeIf(id -> ((Integer) id.getId()) < 0);
			}
		}
		// An empty list means nothing was logged during the changes.
		assertEquals(List.of(), failures);
	}

	/** The map's keys in order (the map is a HashMap). */
	static String sorted(String check) {
		// Example: "agent [.1.3.6.1.2.1.1.5.0, .1.3.6.1.2.1.1.3.0]" splits into the name and the
		// two OIDs, and split drops the empty string after "]". Sorting from index 1 puts
		// ".1.3.6.1.2.1.1.3.0" first and leaves the name in front.
		String[] parts = check.split(" \\[|, |\\]");
		java.util.Arrays.sort(parts, 1, parts.length);
		return parts[0] + " [" + String.join(", ", java.util.Arrays.copyOfRange(parts, 1, parts.length)) + "]";
	}

	/** The status of the device in the database. */
	static int status(int id) throws Exception {
		// Reads the database rather than memory, so it shows what the health check stored.
		Connection c = TestDatabase.manager().openConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT Status FROM topology WHERE ID=" + id);
		int status = rs.next() ? rs.getInt(1) : -2;
		c.close();
		return status;
	}
}
