package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

public class WsTimeBasedTableCleanerTest {

	@Test
	void mainExportsAndDeletesTheOldRows() throws Exception {
		Connection c = WsDatabaseManager.openConnection("com.mysql.jdbc.Driver", "jdbc:mysql://localhost/exampledb",
				"root", "password");
		Statement s = c.createStatement();
		s.execute("DROP TABLE IF EXISTS etherhaulmodulationstats");
		s.execute("CREATE TABLE etherhaulmodulationstats (ID INT, DATESAMPLED DATETIME)");
		s.execute("INSERT INTO etherhaulmodulationstats VALUES (1, NOW() - INTERVAL 10 DAY), (2, NOW())");
		File[] before = new File("backup").listFiles();

		WsTimeBasedTableCleaner.main(new String[0]);

		int rows = 2;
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
		String[] lines = new String(Files.readAllBytes(csv.toPath())).split("\r\n");
		assertEquals("ID,DATESAMPLED", lines[0]);
		assertTrue(lines[1].startsWith("1,"));
		assertEquals(2, lines.length);
		csv.delete();
	}
}
