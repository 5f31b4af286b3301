/*
 * Sends traps from the trap generator to an snmptrapd on a free port and checks what it receives.
 * The test fills the varbind table, sends one trap and a burst, and expects the same trap line
 * four times. It then checks that incomplete rows are reported in the message label instead of
 * being sent. The finally block disposes the generator and stops the daemon even when an assertion
 * fails.
 */
package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import com.jalvetec.net.snmp.NetSnmp;

class WsTrapGeneratorTest {

	@Test
	void sendsAndBurstsTrapsWithTheVarbindsOfTheTable() throws Exception {
		int port = NetSnmp.freePort();
		NetSnmp snmptrapd = NetSnmp.snmptrapd(port);
		WsTrapGenerator generator = new WsTrapGenerator(NetSnmp.loopbackAddress());
		try {
			generator.destAddress.setText("127.0.0.1");
			generator.destPort.setText(String.valueOf(port));
			generator.trapOID.setText("1.3.6.1.4.1.99999.0.3");
			// Columns are OID, type and value, one varbind per row.
			TableModel varBinds = generator.varBinds.getModel();
			Object[][] rows = { { "1.3.6.1.4.1.99999.1.1", WsTrapGenerator.Types.Integer, "42" },
				{ "1.3.6.1.4.1.99999.1.2", WsTrapGenerator.Types.DisplayString, "port 3 down" },
				{ "1.3.6.1.4.1.99999.1.5", WsTrapGenerator.Types.IpAddress, "127.0.0.1" } };
			for (int row = 0; row < rows.length; row++)
				for (int column = 0; column < 3; column++)
					varBinds.setValueAt(rows[row][column], row, column);

			generator.sendTrap(false);
			assertEquals("Trap sent to udp:127.0.0.1/" + port, generator.message.getText());
			// Three more traps, making four with the single send, as the wait below expects.
			generator.burst(3, 10);

			// The line to match holds the trap OID and then the three varbinds in table order,
			// separated by tabs.
			assertTrue(snmptrapd.waitFor(".1.3.6.1.6.3.1.1.4.1.0 = OID: .1.3.6.1.4.1.99999.0.3\t"
				+ ".1.3.6.1.4.1.99999.1.1 = INTEGER: 42\t.1.3.6.1.4.1.99999.1.2 = STRING: \"port 3 down\"\t"
				+ ".1.3.6.1.4.1.99999.1.5 = IpAddress: 127.0.0.1", 4, 3000), snmptrapd.output());

			// a row without a type, then an Integer row without a value, is shown and not sent
			varBinds.setValueAt("1.3.6.1.4.1.99999.1.6", 3, 0);
			generator.sendTrap(false);
			// Rows are counted from one here, so row 4 is table row 3.
			assertEquals("Failed to send trap: row 4 needs a type and a valid value", generator.message.getText());
			// An Integer type without a value fails with the same message, so a missing value is
			// caught as well as a missing type.
			varBinds.setValueAt(WsTrapGenerator.Types.Integer, 3, 1);
			generator.message.setText("");
			generator.sendTrap(false);
			assertEquals("Failed to send trap: row 4 needs a type and a valid value", generator.message.getText());
		} finally {
			generator.dispose();
			snmptrapd.stop();
		}
	}
}
