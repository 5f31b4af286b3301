/*
 * Runs a full MySQL backup and restore, and restores that fail. The first test builds a database
 * from dataschema.sql plus an `order` table, fills it with many rows, two blobs, backslashes,
 * Unicode, an unsigned int, a wide decimal and binary columns, backs it up, drops the database and
 * restores it, then compares every value. The second test makes the restore fail in three ways: a
 * user who may not drop the database, a missing schema file, and a table the schema does not
 * create. A shared progress listener collects the message of every step that ends in failure.
 */
package com.jalvetec.sql.restore;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.sql.backup.WsDatabaseBackupHandler;
import com.jalvetec.util.WsProgressListener;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import test.DatabaseRestoreListenerImpl;

public class MySQLRestoreHandlerTest {
	/**
	 * Blobs go to keys 7 and 10040, one near the start and one near the end of the rows.
	 */
	static final int ROWS = 10050;
	static final String DIR = "target/backuptest";
	/** The tables of dataschema.sql and `order` on MyISAM, which does not sync each insert of the restore to disk. */
	static final String SCHEMA = DIR + "/schema.sql";
	/** A reserved word as table name; columns of most types, two of them blobs. */
	static final String ORDER = "CREATE TABLE `order` (OBJECTKEY CHAR(5) PRIMARY KEY, NAME VARCHAR(20), ADDRESS INT UNSIGNED,"
			+ " AMOUNT DECIMAL(30,10), RATE FLOAT, CODE VARBINARY(8), A BLOB, B BLOB);";

	/** Records the end of each step: false when a step failed. */
	List<String> failures = new ArrayList<String>();
	WsProgressListener progress = new WsProgressListener() {
		public void start(String message, int total) {
		}

		public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
		}

		// Only failed steps are recorded, so an empty list means every step succeeded.
		public void end(String message, boolean success) {
			if (!success)
				failures.add(message);
		}
	};

	@Test
	void backupAndRestoreBringBackTheRowsAndBlobs() throws Exception {
		URI uri = URI.create(TestDatabase.url().substring("jdbc:".length()));
		String db = uri.getPath().substring(1) + "_backup";
		TestDatabase.execute("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
		Connection c = WsDatabaseManager.createManager(TestDatabase.DRIVER, "jdbc:mysql://" + uri.getHost() + ":" + uri.getPort() + "/" + db,
				TestDatabase.user(), TestDatabase.password()).openConnection();
		Files.createDirectories(Paths.get(DIR));
		// Every ");" in the combined schema becomes ") ENGINE=MyISAM;", e.g. "... B BLOB);"
		// becomes "... B BLOB) ENGINE=MyISAM;".
		Files.write(Paths.get(SCHEMA), (new String(Files.readAllBytes(Paths.get("dataschema.sql"))) + ORDER).replace(");", ") ENGINE=MyISAM;").getBytes());
		new WsTableCreatorFromSchema().createBySchema(SCHEMA, c);
		// Builds one INSERT with ('0','row 0'),('1','row 1'), and so on, so each NAME can later be
		// checked against its key.
		StringBuilder sql = new StringBuilder("INSERT INTO samples (OBJECTKEY, NAME) VALUES ");
		for (int i = 0; i < ROWS; i++)
			sql.append(i == 0 ? "" : ",").append("('").append(i).append("','row ").append(i).append("')");
		Statement s = c.createStatement();
		s.execute(sql.toString());
		// The blob holds every byte value from 0 to 255 once.
		byte[] blob = new byte[256];
		for (int i = 0; i < blob.length; i++)
			blob[i] = (byte) i;
		PreparedStatement ps = c.prepareStatement("UPDATE samples SET DATA=? WHERE OBJECTKEY=?");
		for (String key : new String[] { "7", "10040" }) {
			ps.setBytes(1, blob);
			ps.setString(2, key);
			ps.executeUpdate();
		}
		PreparedStatement event = c.prepareStatement("INSERT INTO events (ID, Descr, Source) VALUES (1, ?, ?)");
		event.setString(1, "C:\\temp\\new");
		event.setString(2, "Network\\device-127.0.0.2");
		event.executeUpdate();
		// 3232235777 is beyond the signed int range and needs the UNSIGNED column. The decimal has
		// 20 integer and 10 fractional digits, and the text has non-ASCII letters and the euro
		// sign.
		s.execute("INSERT INTO `order` VALUES ('k1', 'Gr\u00fc\u00dfe \u20ac', 3232235777, 12345678901234567890.1234567890, 1.5, X'0102', X'0A', X'0B')");

		WsDatabaseBackupHandler backup = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(),
				TestDatabase.DRIVER, db, TestDatabase.user(), TestDatabase.password(), SCHEMA);
		// Copies each blob stream to a new file under target, with a name made unique by
		// System.nanoTime, and returns the path for the backup to keep.
		backup.setBackupListener((table, column, is) -> {
			String file = "target/" + table + System.nanoTime() + ".bin";
			try {
				Files.copy(is, Paths.get(file));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return file;
		});
		backup.setWorkingDirectory(DIR);
		backup.addProgressListener(progress);
		backup.backup();
		s.execute("DELETE FROM samples");

		MySQLRestoreHandler restore = new MySQLRestoreHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(), TestDatabase.DRIVER, db,
				TestDatabase.user(), TestDatabase.password(), new String[] { SCHEMA });
		restore.setRestoreListener(new DatabaseRestoreListenerImpl());
		restore.addProgressListener(progress);
		// the database is gone; the restore creates it again
		TestDatabase.execute("DROP DATABASE " + db);
		// On failure the restore's error message is shown as the assertion text.
		assertTrue(restore.restore(new Date(), DIR), restore.getErrorMessage());
		assertEquals(new ArrayList<String>(), failures);

		// Counts the rows, the rows whose NAME still reads "row " plus the key, and the rows
		// without DATA, which should be all but the two blob rows.
		ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(NAME = CONCAT('row ', OBJECTKEY)), SUM(DATA IS NULL) FROM " + db + ".samples");
		rs.next();
		assertEquals(ROWS, rs.getInt(1));
		assertEquals(ROWS, rs.getInt(2));
		assertEquals(ROWS - 2, rs.getInt(3));
		rs = s.executeQuery("SELECT DATA FROM " + db + ".samples WHERE OBJECTKEY IN ('7', '10040')");
		for (int i = 0; i < 2; i++) {
			assertTrue(rs.next());
			assertArrayEquals(blob, rs.getBytes(1));
		}
		rs = s.executeQuery("SELECT Descr, Source FROM " + db + ".events");
		assertTrue(rs.next());
		assertEquals("C:\\temp\\new", rs.getString(1));
		assertEquals("Network\\device-127.0.0.2", rs.getString(2));
		// CONCAT_WS joins every column with "|", so one string comparison covers all types.
		rs = s.executeQuery("SELECT CONCAT_WS('|', OBJECTKEY, NAME, ADDRESS, AMOUNT, RATE, HEX(CODE), HEX(A), HEX(B)) FROM " + db + ".`order`");
		assertTrue(rs.next());
		assertEquals("k1|Gr\u00fc\u00dfe \u20ac|3232235777|12345678901234567890.1234567890|1.5|0102|0A|0B", rs.getString(1));
		c.close();
		TestDatabase.execute("DROP DATABASE " + db);
	}

	/** A step that fails ends the restore with false and the step's error. */
	@Test
	void aFailedStepFailsTheRestore() throws Exception {
		URI uri = URI.create(TestDatabase.url().substring("jdbc:".length()));
		String db = uri.getPath().substring(1) + "_failed";
		String user = "'" + db + "'@'localhost'";
		String schema = DIR + "/failed.sql";
		Files.createDirectories(Paths.get(DIR));
		Files.write(Paths.get(schema), "CREATE TABLE IF NOT EXISTS samples (OBJECTKEY VARCHAR(100));".getBytes());
		// a user that may fill the tables and reach the database mysql, but not drop the database
		TestDatabase.execute("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db, "CREATE TABLE " + db + ".samples (OBJECTKEY VARCHAR(100))",
				"INSERT INTO " + db + ".samples VALUES ('1')", "CREATE USER IF NOT EXISTS " + user + " IDENTIFIED BY 'nodrop'",
				"GRANT SELECT, INSERT, DELETE, CREATE ON " + db + ".* TO " + user, "GRANT SELECT ON mysql.help_topic TO " + user);
		WsDatabaseBackupHandler backup = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(),
				TestDatabase.DRIVER, db, TestDatabase.user(), TestDatabase.password(), schema);
		backup.setWorkingDirectory(DIR);
		backup.backup();

		MySQLRestoreHandler restore = new MySQLRestoreHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(), TestDatabase.DRIVER, db,
				db, "nodrop", new String[] { schema });
		// The restore as the limited user fails, and the error starts with the server's "Access
		// denied" text.
		assertFalse(restore.restore(new Date(), DIR));
		assertTrue(restore.getErrorMessage().startsWith("Access denied"), restore.getErrorMessage());
		restore = new MySQLRestoreHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(), TestDatabase.DRIVER, db,
				TestDatabase.user(), TestDatabase.password(), new String[] { schema, DIR + "/missing.sql" });
		assertFalse(restore.restore(new Date(), DIR));
		assertTrue(restore.getErrorMessage().contains("missing.sql"), restore.getErrorMessage());
		// a table that the schema does not create
		TestDatabase.execute("CREATE TABLE " + db + ".extra (ID INT)", "INSERT INTO " + db + ".extra VALUES (1)");
		backup.backup();
		// schemas is set directly, so the same handler restores with the valid schema only. The
		// restore then fails on the extra table and names it.
		restore.schemas = new String[] { schema };
		assertFalse(restore.restore(new Date(), DIR));
		assertTrue(restore.getErrorMessage().contains("extra"), restore.getErrorMessage());
		TestDatabase.execute("DROP USER " + user, "DROP DATABASE " + db);
	}
}
