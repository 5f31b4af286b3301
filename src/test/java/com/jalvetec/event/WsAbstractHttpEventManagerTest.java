/*
 * End-to-end tests of the event manager served over HTTP: real SNMP traps sent with the snmptrap
 * command reach an event server built on the example topology, become rows of the events table and
 * are pushed to viewers that asked for them. Each Viewer is an HTTP client session that queues
 * every push it hears, and next() takes them in arrival order. The tests rely on freshly created
 * tables, so event IDs start at 1, and on the server running before the viewers log in.
 */
package com.jalvetec.event;

import static com.jalvetec.event.WsAbstractHttpEventManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.net.snmp.NetSnmp;
import com.jalvetec.topology.WsDatabaseTopologyManager;
import com.jalvetec.topology.WsDatabaseTopologyManagerTest;
import com.jalvetec.topology.example.TopologyExample;
import com.jalvetec.topology.example.TopologyExample.Device;
import com.jalvetec.topology.example.TopologyExample.Folder;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.ReturnValue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class WsAbstractHttpEventManagerTest {
	static final ID VIEWER = new ID(4711);

	/** An event viewer: it hears the pushes of its session. */
	static class Viewer implements WsHttpClientUpdateable {
		BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
		WsHttpClient client;

		Viewer(WsHttpServer server, String user) throws Exception {
			client = new WsHttpClient("http://localhost:" + server.getPort(), user, "");
			client.register(this);
		}

		public ID getAppID() {
			return VIEWER;
		}

		public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) {
			heard.add(new Object[] { opcode, data });
		}

		public void onError(WsHttpClient client, Object data) {
		}

		Object send(OpCode opcode, Object data) {
			return client.sendImmediately(VIEWER, APP_ID, opcode, data);
		}

		/**
		 * Takes the oldest unread push; no push within five seconds, or one with another opcode,
		 * fails the test, so pushes must be read in the order they arrive.
		 */
		Object next(OpCode opcode) throws InterruptedException {
			Object[] message = heard.poll(5, TimeUnit.SECONDS);
			assertNotNull(message, "no " + opcode);
			assertEquals(opcode, message[0]);
			return message[1];
		}
	}

	/**
	 * Turns a reply, which must be a Vector of WsEvent, into their IDs as strings in reply order;
	 * any other reply fails with a ClassCastException.
	 */
	static List<String> ids(Object events) {
		List<String> ids = new ArrayList<String>();
		for (Object event : (Vector<?>) events)
			ids.add(((WsEvent) event).getId().toString());
		return ids;
	}

	/**
	 * Reads one events row straight from the database, joining acknowledgement status,
	 * acknowledgement time, user, description and source with spaces, so a null column prints as
	 * null.
	 */
	static String row(int id) throws Exception {
		Connection c = TestDatabase.manager().openConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT AckStatus, AckTimeDate, Username, Descr, Source FROM events WHERE ID=" + id);
		rs.next();
		String row = rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5);
		c.close();
		return row;
	}

	/** A started WsHttpServer with the example's event server, taking the traps of 127.0.0.1 on the port. */
	static WsHttpServer eventServer(WsDatabaseTopologyManager topology, int port) throws Exception {
		TopologyExample.EventServer events = new TopologyExample.EventServer(port, topology, TestDatabase.url(),
				TestDatabase.user(), TestDatabase.password());
		events.addTrapSource("127.0.0.1");
		WsHttpServer server = new WsHttpServer("localhost", 0);
		server.register(events);
		server.start();
		return server;
	}

	@Test
	void trapsBecomeEventsThatTheViewersSeeFilterAndAcknowledge() throws Exception {
		WsDatabaseTopologyManagerTest.freshTables();
		WsDatabaseTopologyManager topology = new WsDatabaseTopologyManager(new TopologyExample.Factory(), TestDatabase.DRIVER,
				TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		topology.addTopologyObject(new Folder(new ID(1), TopologyExample.ROOT, "Lab"));
		topology.addTopologyObject(new Device(2, new ID(2), new ID(1), "printer", "127.0.0.1", 0));
		int port = NetSnmp.freePort();
		WsHttpServer server = eventServer(topology, port);

		Viewer ann = new Viewer(server, "ann"), bob = new Viewer(server, "bob");
		// This first view returns no events and also subscribes the session, as the pushes this
		// viewer hears after the traps below show.
		assertEquals(List.of(), ids(ann.send(OPCODE_VIEW_EVENTS, null)));
		WsEventFilter alarms = new WsEventFilter();
		alarms.setEventType(2);
		// The second viewer's filter takes only event type 2, which none of these traps has, since
		// the types list holds only type 1.
		assertEquals(List.of(), ids(bob.send(OPCODE_SET_FILTER, alarms)));

		snmptrap(port, "1.3.6.1.4.1.99999.0.1");
		WsEvent event = (WsEvent) ann.next(OPCODE_ADD_EVENT);
		// The source is the folder path and the device name, followed by the device address in
		// brackets, matched from the trap's sender.
		assertEquals("1 Lab\\printer[127.0.0.1]", event.getId() + " " + event.getSource());
		assertEquals("0 null null Trap .1.3.6.1.4.1.99999.0.1 Lab\\printer[127.0.0.1]", row(1));
		snmptrap(port, "1.3.6.1.4.1.99999.0.2");
		snmptrap(port, "1.3.6.1.4.1.99999.0.3");
		ann.next(OPCODE_ADD_EVENT);
		ann.next(OPCODE_ADD_EVENT);
		assertTrue(bob.heard.isEmpty(), "bob's filter takes no trap");

		WsEventFilter page = new WsEventFilter();
		page.setStartIndex(0);
		page.setPageSize(2);
		// Pages run newest first: start 0 with page size 2 gives events 3 and 2, and start 2 gives
		// event 1; setting a filter also answers with the page it selects.
		assertEquals(List.of("3", "2"), ids(bob.send(OPCODE_VIEW_EVENTS, page)));
		page.setStartIndex(2);
		assertEquals(List.of("1"), ids(bob.send(OPCODE_SET_FILTER, page)));
		Vector<?> types = (Vector<?>) ann.send(OPCODE_GET_TYPES, null);
		assertEquals("[1 Trap]", types.toString());

		event.setAckStatus(new WsEvent.Acknowledgment("ann", "2024-05-17 12:30:45", true));
		Vector<WsEvent> acked = new Vector<WsEvent>(List.of(event));
		// The acknowledgement is written to the row with its user and time, and is pushed as an
		// ACK to the other viewer.
		assertEquals(List.of("1"), ids(ann.send(OPCODE_ACK_EVENT, acked)));
		assertEquals(List.of("1"), ids(bob.next(OPCODE_ACK_EVENT)));
		assertTrue(row(1).startsWith("1 2024-05-17 12:30:45 ann "), row(1));
		WsEventFilter ackedOnly = new WsEventFilter();
		ackedOnly.setAcknowledged(1);
		WsEvent read = (WsEvent) ((Vector<?>) ann.send(OPCODE_SET_FILTER, ackedOnly)).get(0);
		assertEquals("ann 2024-05-17 12:30:45", read.getAckStatus().getUserName() + " " + read.getAckStatus().getDate());
		assertEquals(List.of("1"), ids(ann.send(OPCODE_UNACK_EVENT, acked)));
		bob.next(OPCODE_UNACK_EVENT);
		assertTrue(row(1).startsWith("0 null ann "), row(1));

		// a viewer that stops viewing hears no more events
		assertEquals("OK", ((ReturnValue) ann.send(OPCODE_VIEW_EVENTS, null)).getValue());
		// The first viewer's second VIEW_EVENTS was answered with a plain OK rather than events;
		// an empty filter now lets the other viewer take every event, so only it hears trap 4.
		bob.send(OPCODE_SET_FILTER, new WsEventFilter());
		snmptrap(port, "1.3.6.1.4.1.99999.0.4");
		assertEquals("4", ((WsEvent) bob.next(OPCODE_ADD_EVENT)).getId().toString());
		assertTrue(ann.heard.isEmpty());
		server.stop();
	}

	@Test
	void aFilterWithABadDateTakesNoEventAndTheOthersGetTheirs() throws Exception {
		WsDatabaseTopologyManagerTest.freshTables();
		int port = NetSnmp.freePort();
		WsDatabaseTopologyManager topology = new WsDatabaseTopologyManager(new TopologyExample.Factory(), TestDatabase.DRIVER,
				TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		WsHttpServer server = eventServer(topology, port);
		Viewer ann = new Viewer(server, "ann"), bob = new Viewer(server, "bob");
		WsEventFilter yesterday = new WsEventFilter();
		yesterday.setEndDate("tomorrow");
		// A filter date that cannot be parsed is answered with the parse message instead of
		// events.
		assertEquals("Unparseable date: \"tomorrow\"", ann.send(OPCODE_SET_FILTER, yesterday).toString());
		yesterday.setEndDate(null);
		yesterday.setStartDate("yesterday");
		assertEquals("Unparseable date: \"yesterday\"", ann.send(OPCODE_SET_FILTER, yesterday).toString());
		// The other viewer's events must still arrive, showing that the failed filters did not
		// stop trap handling.
		bob.send(OPCODE_VIEW_EVENTS, null);
		snmptrap(port, "1.3.6.1.4.1.99999.0.1");
		snmptrap(port, "1.3.6.1.4.1.99999.0.2");
		bob.next(OPCODE_ADD_EVENT);
		assertEquals("2", ((WsEvent) bob.next(OPCODE_ADD_EVENT)).getId().toString(), "the trap listener lives on");
		assertTrue(ann.heard.isEmpty(), "the bad date takes no event");
		server.stop();
	}

	static void snmptrap(int port, String trapOID) throws Exception {
		// Sends an SNMPv2c trap with community trap; the empty -m loads no MIBs, the empty
		// argument after the receiver leaves the uptime to the tool, and a non-zero exit fails the
		// test.
		Process p = new ProcessBuilder("snmptrap", "-m", "", "-v", "2c", "-c", "trap", "127.0.0.1:" + port, "", trapOID)
				.inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
