/*
 * Round-trips two files through ZipUtils by zipping, listing and unzipping into another directory.
 * It checks the entry names, content, size and the success flag of the progress listener. After
 * listing, it scans the process's open file descriptors to make sure the archive is not held open.
 */
package com.jalvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class ZipUtilsTest {

	@Test
	void zipsListsAndUnzips() throws Exception {
		Files.createDirectories(Paths.get("target/ziptest/in"));
		Files.write(Paths.get("target/ziptest/in/a.txt"), "first".getBytes());
		Files.write(Paths.get("target/ziptest/in/b.bin"), new byte[5000]);
		String[] files = { "target/ziptest/in/a.txt", "target/ziptest/in/b.bin" };

		ZipUtils.zip(files, "target/ziptest/all.zip", null);
		// Entries keep the paths they were given, so list returns the same strings in the same
		// order.
		assertArrayEquals(files, ZipUtils.list("target/ziptest/all.zip"));
		String zip = new File("target/ziptest/all.zip").getCanonicalPath();
		// /proc/self/fd holds one link per descriptor of this process, and none may resolve to the
		// archive.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(zip, fd.getCanonicalPath(), "list left the archive open");

		final boolean[] success = new boolean[1];
		// Only end's ok flag is kept, and the other callbacks do nothing.
		ZipUtils.unzip("target/ziptest/all.zip", "target/ziptest/out", new WsProgressListener() {
			public void start(String message, int total) {
			}

			public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral, long maxOfOverall) {
			}

			public void end(String message, boolean ok) {
				success[0] = ok;
			}
		});
		assertTrue(success[0]);
		// Unzipping recreates the stored relative paths under out.
		assertEquals("first", new String(Files.readAllBytes(Paths.get("target/ziptest/out/" + files[0]))));
		assertEquals(5000, new File("target/ziptest/out/" + files[1]).length());
	}
}
