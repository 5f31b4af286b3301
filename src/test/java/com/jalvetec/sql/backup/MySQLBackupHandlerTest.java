package com.jalvetec.sql.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.sql.WsDatabaseHandler;
import com.jalvetec.util.ZipUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MySQLBackupHandlerTest {

	/** Needs the database sampledb of .ci/dbsetup.sql (see README). */
	@Test
	void mainBacksUpSampledb() throws Exception {
		File zip = new File("backup/sampledb_" + WsDatabaseHandler.timestamp.format(new Date()) + ".zip");
		zip.delete();

		MySQLBackupHandler.main(new String[0]);

		List<String> entries = Arrays.asList(ZipUtils.list(zip.getPath()));
		assertTrue(entries.containsAll(Arrays.asList("samples.sql", "dataschema.sql")), entries.toString());
		int blobs = 0;
		for (String entry : entries)
			if (entry.endsWith(".txt") && new File(entry).delete())
				blobs++;
		assertEquals(2, blobs);
		assertFalse(new File("samples.sql").exists());
	}
}
