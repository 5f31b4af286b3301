/*
 * Runs trap scripts through the batch runner against an snmptrapd on a free port. The first test
 * runs the project's trap.txt with its port replaced, then checks the traps reported to the
 * listener and the varbinds the daemon logged, including one v1 trap. The second writes a short
 * script to check date-time encoding and a counter used twice. The third only requires that
 * loading two empty MIB modules throws nothing.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalvetec.net.snmp.NetSnmp;

class WsTrapBatchRunnerTest {

	@Test
	void replaysTheTrapScriptOfTheReadme(@TempDir Path dir) throws Exception {
		int port = NetSnmp.freePort();
		NetSnmp snmptrapd = NetSnmp.snmptrapd(port);
		Path script = dir.resolve("trap.txt");
		// The script names port 16200, and replacing it sends to this test's daemon instead.
		Files.writeString(script, Files.readString(Path.of("trap.txt")).replace("16200", String.valueOf(port)));
		List<String> sent = new ArrayList<String>();
		String address = NetSnmp.loopbackAddress();
		WsTrapBatchRunner runner = new WsTrapBatchRunner(address);
		// trapSent records each trap's OID in order, and command progress is ignored.
		runner.addTrapBatchListener(new WsTrapBatchListener() {
			public void trapSent(String hostname, int port, String trapOid) {
				sent.add(trapOid);
			}

			public void executingCommand(String command, int lineNumber) {
			}
		});
		try {
			runner.loadBatch(script.toString());
			runner.execute();

			// Three traps are sent, two with one OID and one with another.
			assertEquals(List.of("1.3.6.1.4.1.99999.0.1", "1.3.6.1.4.1.99999.0.1", "1.3.6.1.4.1.99999.0.2"), sent);
			assertTrue(snmptrapd.waitFor("TRAP, SNMP v1, community trap", 1, 3000), snmptrapd.output());
			String output = snmptrapd.output();
			assertEquals(2, snmptrapd.count(".1.3.6.1.6.3.1.1.4.1.0 = OID: .1.3.6.1.4.1.99999.0.1\t"
				+ ".1.3.6.1.4.1.99999.1.1 = INTEGER: 7\t.1.3.6.1.4.1.99999.1.2 = STRING: \"link down on port 3\""), output);
			// The counter varbind reads 1 in one trap and 2 in another, so it advances from trap
			// to trap.
			assertTrue(output.contains(".1.3.6.1.4.1.99999.1.3 = INTEGER: 1\t"), output);
			assertTrue(output.contains(".1.3.6.1.4.1.99999.1.3 = INTEGER: 2\t"), output);
			assertEquals(2, snmptrapd.count(".1.3.6.1.4.1.99999.1.5 = IpAddress: 127.0.0.1"), output);
			// the v1 trap: of the trap OID, from the runner's address, with the counter as it stands and a fixed DateAndTime only
			assertTrue(output.contains(address + " [" + address + "] (via "), output);
			// Trap OID .1.3.6.1.4.1.99999.0.2 appears as enterprise .1.3.6.1.4.1.99999 with
			// specific trap 2.
			assertTrue(output.contains("\t.1.3.6.1.4.1.99999 Enterprise Specific Trap (2) Uptime: "), output);
			assertTrue(output.contains("\n\t.1.3.6.1.4.1.99999.1.3 = INTEGER: 2\t"
				+ ".1.3.6.1.4.1.99999.1.4 = Hex-STRING: 07 E8 05 11 0C 1E 2D 00 2B 00 00"), output);
		} finally {
			snmptrapd.stop();
		}
	}

	@Test
	void writesTheDeciSecondsOfADateAndTimeAndAdvancesACounterByANumber(@TempDir Path dir) throws Exception {
		int port = NetSnmp.freePort();
		NetSnmp snmptrapd = NetSnmp.snmptrapd(port);
		// The script has a trapstart line, then address, port, version and trap OID, then one
		// varbind per line as OID, type and arguments, and a closing trapend.
		Path script = Files.writeString(dir.resolve("trap.txt"), "trapstart\n127.0.0.1\n" + port + "\nv2c\n1.3.6.1.4.1.99999.0.1\n"
			+ "1.3.6.1.4.1.99999.1.4 datetime 2024-5-17,12:30:45.900\n1.3.6.1.4.1.99999.1.3 counter hits 5\n1.3.6.1.4.1.99999.1.6 counter hits 5\ntrapend\n");
		WsTrapBatchRunner runner = new WsTrapBatchRunner(NetSnmp.loopbackAddress());
		try {
			runner.loadBatch(script.toString());
			runner.execute();
			// The counter named hits gives 5 at its first use and 10 at its second in the same
			// trap, advancing by the number given.
			assertTrue(snmptrapd.waitFor(" = Hex-STRING: 07 E8 05 11 0C 1E 2D 09 2B 00 00 \t.1.3.6.1.4.1.99999.1.3 = INTEGER: 5\t.1.3.6.1.4.1.99999.1.6 = INTEGER: 10",
				1, 3000), snmptrapd.output());
		} finally {
			snmptrapd.stop();
		}
	}

	@Test
	void loadsTheMibFilesItIsGiven(@TempDir Path dir) throws Exception {
		Path first = Files.writeString(dir.resolve("FIRST-MIB.txt"), "FIRST-MIB DEFINITIONS ::= BEGIN\nEND\n");
		Path second = Files.writeString(dir.resolve("SECOND-MIB.txt"), "SECOND-MIB DEFINITIONS ::= BEGIN\nEND\n");
		// Passes two minimal MIB modules; the test passes if loadMibs throws nothing.
		new WsTrapBatchRunner(NetSnmp.loopbackAddress()).loadMibs(first.toString(), second.toString());
	}
}
