/*
 * Checks Test's two CSV writers on two seconds of trap counts, one counting by trap type and one
 * by source address. Each writes a header and then one row per second to a fixed file in the
 * working directory, and both files are deleted afterwards.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TestTest {

	@org.junit.jupiter.api.Test
	void printsTrapCountsBySecondByTypeAndByIp() throws Exception {
		Entry first = new Entry();
		first.add("linkDown", "127.0.0.2");
		first.add("linkDown", "127.0.0.3");
		first.add("linkUp", "127.0.0.2");
		Entry second = new Entry();
		second.add("linkUp", "127.0.0.3");
		// LinkedHashMap keeps the seconds in insertion order, which is the row order expected in
		// the files.
		Map<String, Entry> seconds = new LinkedHashMap<String, Entry>();
		seconds.put("12:00:01", first);
		seconds.put("12:00:02", second);
		Path byType = Path.of("wavion_traps_count_by_type.csv");
		Path byIp = Path.of("wavion_traps_count_by_ip.csv");
		try {
			Test.printByType(List.of("linkDown", "linkUp"), seconds);
			Test.printByIp(List.of("127.0.0.2", "127.0.0.3"), seconds);

			// Headers end with a comma and data rows don't; a type or address absent in a second
			// counts as 0.
			assertEquals(List.of("Time,linkDown,linkUp,", "12:00:01,2,1", "12:00:02,0,1"), Files.readAllLines(byType));
			assertEquals(List.of("Time,127.0.0.2,127.0.0.3,", "12:00:01,2,1", "12:00:02,0,1"), Files.readAllLines(byIp));
		} finally {
			Files.deleteIfExists(byType);
			Files.deleteIfExists(byIp);
		}
	}
}
