/*
 * Checks WsTimeBasedTableCleaner, which exports rows older than a number of days to a CSV file and
 * then deletes them. One test runs main on a fixed database and table and watches for the old row
 * to disappear and a new CSV file to appear under "backup". The other uses a subclass that slows
 * the export, to show that deletion uses the cut-off taken for the export.
 */
package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

public class WsTimeBasedTableCleanerTest {

	@Test
	void mainExportsAndDeletesTheOldRows() throws Exception {
		// Prepares the database and table that main is expected to clean: one row 10 days old and
		// one from now.
		Connection c = WsDatabaseManager.openConnection("com.mysql.jdbc.Driver", "jdbc:mysql://localhost/exampledb",
				"root", "password");
		Statement s = c.createStatement();
		s.execute("DROP TABLE IF EXISTS etherhaulmodulationstats");
		s.execute("CREATE TABLE etherhaulmodulationstats (ID INT, DATESAMPLED DATETIME)");
		s.execute("INSERT INTO etherhaulmodulationstats VALUES (1, NOW() - INTERVAL 10 DAY), (2, NOW())");
		// Files already present are remembered, so only a newly written export is taken. The array
		// is null when "backup" does not exist.
		File[] before = new File("backup").listFiles();

		WsTimeBasedTableCleaner.main(new String[0]);

		int rows = 2;
		// Main's deletion shows up later, so the table is polled up to 100 times at 100 ms until
		// fewer than 2 rows remain. The row left must be ID 2.
		for (int i = 0; i < 100 && rows == 2; i++) {
			Thread.sleep(100);
			ResultSet rs = s.executeQuery("SELECT ID FROM etherhaulmodulationstats");
			for (rows = 0; rs.next(); rows++)
				assertEquals(2, rs.getInt(1));
		}
		assertEquals(1, rows);
		c.close();

		File csv = null;
		for (File f : new File("backup").listFiles())
			if (f.getName().startsWith("exampledb_etherhaulmodulationstats_")
					&& (before == null || !java.util.Arrays.asList(before).contains(f)))
				csv = f;
		assertNotNull(csv);
		// The CSV uses CRLF line ends: a header plus one line for the exported old row.
		String[] lines = new String(Files.readAllBytes(csv.toPath())).split("\r\n");
		assertEquals("ID,DATESAMPLED", lines[0]);
		assertTrue(lines[1].startsWith("1,"));
		assertEquals(2, lines.length);
		csv.delete();
	}

	@Test
	void deletesOnlyTheRowsOlderThanTheExportsCutOff() throws Exception {
		// Row 2 is 2 seconds short of 3 days old when inserted.
		TestDatabase.execute("DROP TABLE IF EXISTS aging", "CREATE TABLE aging (ID INT, SAMPLED DATETIME)",
				"INSERT INTO aging VALUES (1, NOW() - INTERVAL 10 DAY), (2, NOW() - INTERVAL 3 DAY + INTERVAL 2 SECOND)");
		File dir = Files.createTempDirectory("export").toFile();
		WsTimeBasedTableCleaner cleaner = new WsTimeBasedTableCleaner(TestDatabase.DRIVER, TestDatabase.url(),
				TestDatabase.user(), TestDatabase.password(), 3600000, dir.getPath()) {
			protected void export(String tableName, ResultSet result) throws Exception {
				super.export(tableName, result);
				Thread.sleep(3000); // row 2 passes the age of 3 days meanwhile
			}
		};
		// Rows whose SAMPLED value is older than 3 days are to be exported and deleted.
		cleaner.addTable("aging", "SAMPLED", 3);
		cleaner.monitor("aging");

		Connection c = TestDatabase.manager().openConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM aging");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
		rs.getStatement().close();
		c.close();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}
