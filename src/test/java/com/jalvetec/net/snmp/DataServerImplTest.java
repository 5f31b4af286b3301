/*
 * Tests DataServerImpl against a real local SNMP agent that is started once for the class, with a
 * fresh data server using a 300 ms timeout for each test. Recorder is the DataModel: it writes
 * each callback as one line beginning with the kind, the request ID and the address, and await
 * checks every 10 ms, for up to 3 s, until enough lines with a given prefix exist. The tests cover
 * one-time and periodic scalar polls, table walks, SETs and their communities, timeouts and slot
 * limits, clearing, community checks and trap delivery.
 */
package com.jalvetec.net.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OctetString;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

class DataServerImplTest {
	static final String SYS_DESCR = ".1.3.6.1.2.1.1.1.0", SYS_OBJECT_ID = ".1.3.6.1.2.1.1.2.0";
	static final String SYS_CONTACT = ".1.3.6.1.2.1.1.4.0", IF_NUMBER = ".1.3.6.1.2.1.2.1.0";
	// sysORID and sysORDescr of snmpd's sysORTable
	static final String[] SYS_OR_COLUMNS = { ".1.3.6.1.2.1.1.9.1.2", ".1.3.6.1.2.1.1.9.1.3" };

	/**
	 * Shared by all tests, since the agent runs for the whole class.
	 */
	static String agent;
	static NetSnmp snmpd;
	DataServerImpl dataServer;
	Recorder model = new Recorder();

	@BeforeAll
	static void startAgent() throws Exception {
		agent = NetSnmp.loopbackAddress();
		snmpd = NetSnmp.snmpd(agent, 161);
	}

	@AfterAll
	static void stopAgent() throws Exception {
		snmpd.stop();
	}

	@BeforeEach
	void startDataServer() throws Exception {
		// 300 ms timeout, no retries, 5 GETs and 1 SET under way at most
		dataServer = new DataServerImpl(0, 300, 5, 1);
	}

	@AfterEach
	void destroyDataServer() {
		dataServer.destroy();
	}

	static String[] a(String... values) {
		return values;
	}

	/**
	 * One varbind that sets the system contact to the given text as an octet string.
	 */
	static SnmpVarBind[] contact(String value) {
		return new SnmpVarBind[] { new SnmpVarBind(new SnmpOID(SYS_CONTACT), new SnmpVar(new OctetString(value))) };
	}

	@Test
	void pollsScalarsOnceAndRepeatedlyUntilDeleted() throws Exception {
		// ID 1, with 0 as its last argument, is polled once; ID 2, with 100, keeps being polled,
		// so three of its replies arrive within the wait.
		dataServer.addScalar(model, a(agent), a("public"), a(SYS_DESCR, SYS_OBJECT_ID), 1, 0);
		dataServer.addScalar(model, a(agent), new int[] { 161 }, a("public"), a(SYS_DESCR), 2, 100);

		model.await("scalar 2 " + agent + " .1.3.6.1.2.1.1.1.0=Linux", 3);
		String once = model.await("scalar 1 " + agent + " .1.3.6.1.2.1.1.1.0=Linux", 1);
		assertTrue(once.endsWith(" .1.3.6.1.2.1.1.2.0=.1.3.6.1.4.1.8072.3.2.10"), once);
		// Checked after three ID 2 replies, which gives a second ID 1 poll time to show up if
		// there were one.
		assertEquals(1, model.count("scalar 1 "));

		dataServer.deleteScalar(model, a(agent), 2);
		// Waits out any poll already under way before counting, then checks that no new ID 2 lines
		// appear.
		Thread.sleep(300);
		int polls = model.count("scalar 2 ");
		Thread.sleep(400);
		assertEquals(polls, model.count("scalar 2 "));
	}

	@Test
	void walksTableColumnsAsynchronouslyAndSynchronously() throws Exception {
		// the whole table in one update
		dataServer.addTable(model, a(agent), a("public"), SYS_OR_COLUMNS, 3, 0, 100, 0, 100, 1);
		// rows 3 and 4, one update each, polled synchronously (priority 3)
		dataServer.addTable(model, a(agent), new int[] { 161 }, a("public"), SYS_OR_COLUMNS, 4, 0, 2, 2, 1, 3);

		// Varbinds come row by row, both columns of row 1 first; the walk must reach row 10 of the
		// second column and stop before the next column.
		String table = model.await("table 3 " + agent + " .1.3.6.1.2.1.1.9.1.2.1=.1.3.6.1.6.3.10.3.1.1 .1.3.6.1.2.1.1.9.1.3.1=", 1);
		assertTrue(table.contains(" .1.3.6.1.2.1.1.9.1.3.10="), table);
		assertFalse(table.contains(".1.3.6.1.2.1.1.9.1.4."), table);
		model.await("table 4 " + agent + " .1.3.6.1.2.1.1.9.1.2.3=", 1);
		model.await("table 4 " + agent + " .1.3.6.1.2.1.1.9.1.2.4=", 1);
		// Gives any extra update time to appear before counting one update for ID 3 and two for ID
		// 4.
		Thread.sleep(200);
		assertEquals(1, model.count("table 3 "), model.events.toString());
		assertEquals(2, model.count("table 4 "), model.events.toString());
	}

	@Test
	void endsATableWalkAtTheEndOfTheAgentsView() throws Exception {
		// vacmViewTreeFamilyStatus, the last column of snmpd's view: SNMPv1 answers the GETNEXT past it with noSuchName
		dataServer.addTable(model, a(agent), a("public"), a(".1.3.6.1.6.3.16.1.5.2.1.6"), 11, 0, 100, 0, 100, 1);
		String table = model.await("table 11 " + agent + " ", 1);
		// The last value is the final row of the column, so the noSuchName reply ends the walk
		// with the rows already read.
		assertTrue(table.endsWith(".1.3.6.1.6.3.16.1.5.2.1.6.6.95.110.111.110.101.95.1.2=1"), table);
	}

	@Test
	void destroysWithoutPrintingExceptions() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard error during the shutdown; the previous stream is restored in finally,
		// even when an assertion fails.
		System.setErr(new PrintStream(printed, true));
		try {
			new DataServerImpl(0, 300, 5, 1).destroy();
			Thread.sleep(100);
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("RequestsManagerImpl"), printed.toString());
	}

	@Test
	void setsWithTheWriteCommunityOnly() throws Exception {
		// The write community succeeds; the read community fails with error status 2, and reading
		// back under ID 7 shows the value from the first SET stayed.
		dataServer.setScalar(model, a(agent), a("private"), contact("noc"), 5);
		dataServer.setScalar(model, a(agent), a("public"), contact("public"), 6);
		model.await("scalar 5 " + agent + " .1.3.6.1.2.1.1.4.0=noc", 1);
		// SNMPv1 noSuchName
		model.await("error 6 " + agent + " 2", 1);

		dataServer.addScalar(model, a(agent), a("public"), a(SYS_CONTACT), 7, 0);
		model.await("scalar 7 " + agent + " .1.3.6.1.2.1.1.4.0=noc", 1);
	}

	@Test
	void requestsToASilentDeviceTimeOutAndFreeTheirSlot() throws Exception {
		String silent = NetSnmp.loopbackAddress();
		// No agent was started on this second loopback address, so these requests end in timeouts
		// after 300 ms.
		dataServer.addScalar(model, a(silent), a("public"), a(SYS_DESCR), 8, 0);
		dataServer.setScalar(model, a(silent), a("private"), contact("lost"), 9);
		// a SET that cannot be sent ends as a timeout too
		dataServer.setScalar(model, a("nosuchhost.invalid"), a("private"), contact("unsent"), 15);
		dataServer.setScalar(model, a(agent), a("private"), contact("after timeout"), 10);

		// Each failed request must be reported with its own ID and address.
		model.await("timeout 8 " + silent, 1);
		model.await("timeout 9 " + silent, 1);
		model.await("timeout 15 nosuchhost.invalid", 1);
		String set = model.await("scalar 10 " + agent + " .1.3.6.1.2.1.1.4.0=after timeout", 1);
		// one SET at a time: the second waited for the first to time out
		assertTrue(model.events.indexOf("timeout 9 " + silent) < model.events.indexOf(set), model.events.toString());
	}

	@Test
	void pollsAPeriodicRequestDueWhileAllSlotsAreTakenOnceOneFrees() throws Exception {
		String silent = NetSnmp.loopbackAddress();
		// five one-time GETs to a silent device take the five slots for 300 ms
		dataServer.addScalar(model, a(silent, silent, silent, silent, silent), a("public", "public", "public", "public", "public"), a(SYS_DESCR), 16, 0);
		// This poll, with a one-minute interval, must still be sent once a slot frees at the first
		// timeout, not a minute later.
		dataServer.addScalar(model, a(agent), a("public"), a(SYS_DESCR), 17, 60000);
		model.await("scalar 17 " + agent, 1);
	}

	@Test
	void clearsAllRequestsWhilePolling() throws Exception {
		String silent = NetSnmp.loopbackAddress();
		// five GETs under way for 2 s take the five slots
		dataServer.addScalar(model, a(silent, silent, silent, silent, silent), new int[] { 161, 161, 161, 161, 161 },
			a("public", "public", "public", "public", "public"), a(SYS_DESCR), 2000, 0, 18, 0);
		// Gives the five GETs time to be sent before clearAll cancels them; the GET with ID 19
		// must still get its answer.
		Thread.sleep(100);
		dataServer.clearAll();
		dataServer.addScalar(model, a(agent), a("public"), a(SYS_DESCR), 19, 0);
		model.await("scalar 19 " + agent, 1);

		// a synchronous walk (priority 3) of the silent device holds the poll thread for 300 ms
		dataServer.addTable(model, a(silent), a("public"), SYS_OR_COLUMNS, 20, 0, 100, 0, 100, 3);
		// The walk is under way when clearAll runs, and the GET with ID 21 must still be polled
		// after it.
		Thread.sleep(100);
		dataServer.clearAll();
		dataServer.addScalar(model, a(agent), a("public"), a(SYS_DESCR), 21, 0);
		model.await("scalar 21 " + agent, 1);
	}

	@Test
	void checksTheCommunityAtTheDevice() {
		// A count above zero means the agent accepted the community; 0 means it refused it.
		assertTrue(dataServer.checkCommunity(agent, "public", IF_NUMBER) > 0);
		assertEquals(0, dataServer.checkCommunity(agent, "wrong", IF_NUMBER));
	}

	@Test
	void handsTrapsToTheRegisteredModels() throws Exception {
		int port = NetSnmp.freePort();
		// The trap port is read from this property while the models register, then the property is
		// cleared so that other tests keep the default.
		System.setProperty("trapListenerPort", String.valueOf(port));
		Recorder plain = new Recorder();
		Recorder extended = new ExtendedRecorder();
		dataServer.receiveTrap(plain, null);
		dataServer.receiveTrap(extended, null);
		System.clearProperty("trapListenerPort");

		String receiver = "127.0.0.1:" + port;
		snmptrap("-v", "2c", "-c", "trap", receiver, "", "1.3.6.1.4.1.99999.0.1", "1.3.6.1.4.1.99999.1.1", "i", "7");
		snmptrap("-v", "1", "-c", "trap", receiver, "1.3.6.1.4.1.99999", "127.0.0.1", "6", "5", "", "1.3.6.1.4.1.99999.1.1", "i", "8");
		// The extended model gets the v2c trap through onTrap, with uptime and trap OID first, and
		// the v1 trap through onTrapV1; the plain model gets the v1 trap through onTrap.
		assertTrue(extended.await("trap trap 127.0.0.1 .1.3.6.1.2.1.1.3.0=", 1).endsWith(" .1.3.6.1.6.3.1.1.4.1.0=.1.3.6.1.4.1.99999.0.1 .1.3.6.1.4.1.99999.1.1=7"));
		extended.await("trapV1 6 5 trap 127.0.0.1 .1.3.6.1.4.1.99999.1.1=8", 1);
		plain.await("trap trap 127.0.0.1 .1.3.6.1.4.1.99999.1.1=8", 1);

		// After stopTrap only the plain model hears the third trap, so the extended model keeps
		// its two lines.
		dataServer.stopTrap(extended, null);
		snmptrap("-v", "2c", "-c", "trap", receiver, "", "1.3.6.1.4.1.99999.0.3");
		plain.await("trap trap 127.0.0.1 ", 3);
		assertEquals(2, extended.events.size(), extended.events.toString());
	}

	/** Sends a trap with Debian's snmptrap. */
	static void snmptrap(String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(List.of("snmptrap", "-m", ""));
		command.addAll(List.of(arguments));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** A DataModel that writes down what it is handed, one line a call. */
	static class Recorder implements DataModel {
		/**
		 * A synchronized list, because callbacks may come from threads other than the test's.
		 */
		List<String> events = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Renders each varbind as a space, its OID, an equals sign and its value, for example "
		 * .1.3.6.1.2.1.1.4.0=noc".
		 */
		static String values(Vector<?> varBinds) {
			StringBuilder text = new StringBuilder();
			for (Object varBind : varBinds)
				text.append(' ').append(((SnmpVarBind) varBind).getObjectID()).append('=').append(((SnmpVarBind) varBind).getVariable());
			return text.toString();
		}

		public void onTrap(Vector varBinds, String community, String ip) {
			events.add("trap " + community + " " + ip + values(varBinds));
		}

		public void onUpdateTable(String ip, Vector varBinds, int id) {
			events.add("table " + id + " " + ip + values(varBinds));
		}

		public void onUpdateScalar(String ip, Vector varBinds, int id) {
			events.add("scalar " + id + " " + ip + values(varBinds));
		}

		public void onSNMPTimeout(String ip, int id) {
			events.add("timeout " + id + " " + ip);
		}

		public void onSNMPError(String ip, int error, int id, Vector varBinds) {
			events.add("error " + id + " " + ip + " " + error);
		}

		int count(String start) {
			// Locks the list while streaming it, because iterating a synchronized list is not
			// guarded by the list itself.
			synchronized (events) {
				return (int) events.stream().filter(event -> event.startsWith(start)).count();
			}
		}

		/** Waits up to 3 s for count events that start so; returns the first. */
		String await(String start, int count) throws InterruptedException {
			// Only the count is waited for; the line returned is the earliest match, which for
			// repeated polls is the oldest one.
			for (long end = System.currentTimeMillis() + 3000; count(start) < count; Thread.sleep(10))
				assertTrue(System.currentTimeMillis() < end, "no " + count + " x '" + start + "' in " + events);
			synchronized (events) {
				return events.stream().filter(event -> event.startsWith(start)).findFirst().get();
			}
		}
	}

	/**
	 * Also implements the extended model, so v1 traps arrive through onTrapV1 with their generic
	 * and specific fields.
	 */
	static class ExtendedRecorder extends Recorder implements DataModelExtended {
		public void onTrapV1(long generic, int specific, Vector varBinds, String community, String ip) {
			events.add("trapV1 " + generic + " " + specific + " " + community + " " + ip + values(varBinds));
		}
	}
}
