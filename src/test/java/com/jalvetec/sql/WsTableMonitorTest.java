/*
 * Checks WsTableMonitor, which measures tables either by row count or by size against rising
 * levels and tells its listeners the highest level each table passed. The first test waits for
 * reports from the monitor's own schedule. The second calls monitor() directly to show that a
 * failing table still lets the others be checked and then throws.
 */
package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class WsTableMonitorTest {

	@Test
	void reportsTheHighestLevelPassedByCountAndBySize() throws Exception {
		// Three rows of 200 characters each. The size test expects a reported size above 600.
		TestDatabase.execute("DROP TABLE IF EXISTS monitored", "CREATE TABLE monitored (v VARCHAR(200)) ENGINE=MyISAM",
				"INSERT INTO monitored VALUES (REPEAT('x',200)),(REPEAT('x',200)),(REPEAT('x',200))");
		BlockingQueue<String> violations = new ArrayBlockingQueue<String>(100);
		WsTableMonitor monitor = new WsTableMonitor(100, TestDatabase.manager());
		monitor.addMonitoredTableListener((table, limit, size) -> violations.offer(table + " " + limit + " " + size));
		// With 3 rows and levels 1, 2 and 5, the count passes 1 and 2 but not 5, so the report
		// names level 2 with size 3.
		monitor.addMonitoredTable("monitored", WsTableMonitor.BY_COUNT, 1, 2, 5);
		assertEquals("monitored 2 3", violations.poll(5, TimeUnit.SECONDS));

		monitor = new WsTableMonitor(100, TestDatabase.manager());
		monitor.addMonitoredTableListener((table, limit, size) -> violations.offer(table + " " + limit + " " + size));
		// With levels 100, 1000000 and 2000000, only 100 is passed. Reports from the first
		// monitor, which is still running, are skipped until one names level 100.
		monitor.addMonitoredTable("monitored", WsTableMonitor.BY_SIZE, 100, 1000000, 2000000);
		violations.clear();
		String violation;
		do {
			violation = violations.poll(5, TimeUnit.SECONDS);
			assertNotNull(violation, "no size violation reported");
		} while (!violation.startsWith("monitored 100 "));
		assertTrue(Integer.parseInt(violation.split(" ")[2]) > 600);
	}

	@Test
	void aFailingTableLeavesTheOthersCheckedAndIsThrown() throws Exception {
		TestDatabase.execute("DROP TABLE IF EXISTS counted", "CREATE TABLE counted (v INT)", "INSERT INTO counted VALUES (1),(2)");
		List<String> violations = new Vector<String>();
		// The large interval leaves the direct monitor() call below as the only check that
		// reports.
		WsTableMonitor monitor = new WsTableMonitor(3600000, TestDatabase.manager());
		monitor.addMonitoredTableListener((table, limit, size) -> violations.add(table + " " + limit + " " + size));
		monitor.addMonitoredTable("nosuchtable", WsTableMonitor.BY_COUNT, 1, 2, 3);
		monitor.addMonitoredTable("counted", WsTableMonitor.BY_COUNT, 1, 5, 9);
		// "nosuchtable" makes the check throw an SQLException. "counted", with 2 rows, still
		// passes level 1 but not 5 and is reported as "counted 1 2".
		assertThrows(SQLException.class, monitor::monitor);
		assertEquals(List.of("counted 1 2"), violations);
	}
}
