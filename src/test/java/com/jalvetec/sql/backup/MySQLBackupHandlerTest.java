/*
 * Checks the MySQL backup, which writes the schema's tables as SQL files into a dated zip and
 * hands blob columns to a listener. The first test runs main against sampledb and checks the zip
 * entries and the blob files written alongside. The second shows that a failure ends the progress
 * with false and leaves no zip, both when a blob cannot be written and when the database has gone.
 */
package com.jalvetec.sql.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseHandler;
import com.jalvetec.util.WsProgressListener;
import com.jalvetec.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MySQLBackupHandlerTest {

	/** Needs the database sampledb of .ci/dbsetup.sql (see README). */
	@Test
	void mainBacksUpSampledb() throws Exception {
		// The zip name joins the database name and the formatted date. A zip left from an earlier
		// run is deleted, so only a new one can pass.
		File zip = new File("backup/sampledb_" + WsDatabaseHandler.timestamp.format(new Date()) + ".zip");
		zip.delete();

		MySQLBackupHandler.main(new String[0]);

		List<String> entries = Arrays.asList(ZipUtils.list(zip.getPath()));
		assertTrue(entries.containsAll(Arrays.asList("samples.sql", "dataschema.sql")), entries.toString());
		int blobs = 0;
		// Each ".txt" entry names a blob file that also exists in the working directory. Each one
		// deleted is counted, and two are expected.
		for (String entry : entries)
			if (entry.endsWith(".txt") && new File(entry).delete())
				blobs++;
		assertEquals(2, blobs);
		// The per-table SQL file must not be left in the working directory.
		assertFalse(new File("samples.sql").exists());
	}

	/** A backup that fails ends in failure only and writes no zip. */
	@Test
	void aFailedBackupEndsInFailureWithoutAZip() throws Exception {
		// Dropping "jdbc:" lets URI parse the host, port and path. The path "/db" gives the name
		// "db" after substring(1).
		URI uri = URI.create(TestDatabase.url().substring("jdbc:".length()));
		String db = uri.getPath().substring(1) + "_failedbackup";
		TestDatabase.execute("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db, "CREATE TABLE " + db + ".failedblobs (DATA BLOB)",
				"INSERT INTO " + db + ".failedblobs VALUES ('bytes')");
		File zip = new File("target/" + db + "_" + WsDatabaseHandler.timestamp.format(new Date()) + ".zip");
		zip.delete();
		List<Boolean> ends = new ArrayList<Boolean>();
		WsDatabaseBackupHandler handler = WsDatabaseBackupHandler.createHandler(DatabaseVendor.MySQL, uri.getHost(), uri.getPort(),
				TestDatabase.DRIVER, db, TestDatabase.user(), TestDatabase.password(), "dataschema.sql");
		handler.setWorkingDirectory("target");
		handler.addProgressListener(new WsProgressListener() {
			public void start(String message, int total) {
			}

			public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
			}

			public void end(String message, boolean success) {
				ends.add(success);
			}
		});
		// the blob cannot be written, as on a full disk
		handler.setBackupListener((table, column, is) -> {
			throw new UncheckedIOException(new IOException("No space left on device"));
		});
		handler.backup();
		// The failed backup can leave the table's SQL file in the working directory.
		new File("failedblobs.sql").delete();
		// the database is gone while the handler lives, so its tables cannot be listed
		TestDatabase.execute("DROP DATABASE " + db);
		handler.backup();
		// Both backups must end once, each with false.
		assertEquals(Arrays.asList(false, false), ends);
		assertFalse(zip.exists());
	}
}
