/*
 * Exercises WsDatabaseStorageManager, which maps annotated object fields to table columns:
 * creating tables, adding, reading, filtering, updating, replacing and deleting objects, and
 * keeping key/value properties in a side table. Part, Item and Measure are the stored types. Item
 * nests a Part, and Measure holds wrapper types. Each test starts with no tables and one pooled
 * connection, which is opened before the test and closed after it. Filters go through the keys
 * helper as a single column/expression pair, and the test compares the keys of the matching items
 * in order.
 */
package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.util.ID;
import com.mysql.cj.jdbc.JdbcConnection;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class WsDatabaseStorageManagerTest {

	/**
	 * key and parentKey carry no annotation, yet are read back: the key is the lookup value, and
	 * the parent key is filled in for a nested part. Only label is marked as a saved column.
	 */
	public static class Part extends WsStorageObjectAdapter {
		private String key;
		private String parentKey = "";
		@SaveToDatabase
		private String label;

		public String getKey() { return key; }
		public void setKey(String key) { this.key = key; }
		public String getParentKey() { return parentKey; }
		public void setParentKey(String parentKey) { this.parentKey = parentKey; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
	}

	/**
	 * Adds an int, an ID and a nested Part, so saving an Item also needs the Part table.
	 */
	public static class Item extends Part {
		@SaveToDatabase
		private int amount;
		@SaveToDatabase
		private ID owner;
		@SaveToDatabase
		private Part part;

		public int getAmount() { return amount; }
		public void setAmount(int amount) { this.amount = amount; }
		public ID getOwner() { return owner; }
		public void setOwner(ID owner) { this.owner = owner; }
		public Part getPart() { return part; }
		public void setPart(Part part) { this.part = part; }
	}

	/**
	 * Covers wrapper fields (Long, Double, Float, Boolean) and a primitive boolean whose getter is
	 * isEnabled rather than getEnabled. The test reads back every field except enabled.
	 */
	public static class Measure extends Part {
		@SaveToDatabase
		private Long count;
		@SaveToDatabase
		private Double ratio;
		@SaveToDatabase
		private Float share;
		@SaveToDatabase
		private Boolean valid;
		@SaveToDatabase
		private boolean enabled;

		public Long getCount() { return count; }
		public void setCount(Long count) { this.count = count; }
		public Double getRatio() { return ratio; }
		public void setRatio(Double ratio) { this.ratio = ratio; }
		public Float getShare() { return share; }
		public void setShare(Float share) { this.share = share; }
		public Boolean getValid() { return valid; }
		public void setValid(Boolean valid) { this.valid = valid; }
		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
	}

	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh manager and its
	 * own connection c.
	 */
	private WsDatabaseStorageManager dsm = new WsDatabaseStorageManager();
	private Connection c;

	@BeforeEach
	void open() throws Exception {
		// Table names are the nested class binary names, with "$", quoted in backticks. Itemprops,
		// the side table used by createPropertiesTable on Item, is dropped as well, so every test
		// starts with no tables.
		TestDatabase.execute("DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$Item`",
				"DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$Part`",
				"DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$Itemprops`",
				"DROP TABLE IF EXISTS `WsDatabaseStorageManagerTest$Measure`");
		c = TestDatabase.manager().openConnection();
	}

	@AfterEach
	void close() throws Exception {
		c.close();
	}

	/**
	 * Every item gets owner ID 7, so a read can compare the ID by equality.
	 */
	private static Item item(String key, String label, int amount) {
		Item item = new Item();
		item.setKey(key);
		item.setLabel(label);
		item.setAmount(amount);
		item.setOwner(new ID(Integer.valueOf(7)));
		return item;
	}

	/**
	 * Filters Item rows by one column and returns their keys in the order getObjects returns them.
	 */
	private List<String> keys(String column, String filter) {
		Properties props = new Properties();
		props.setProperty(column, filter);
		List<String> keys = new ArrayList<String>();
		for (Item item : dsm.getObjects(c, Item.class, props))
			keys.add(item.getKey());
		return keys;
	}

	@Test
	void storesQueriesUpdatesAndDeletesObjects() throws Exception {
		assertTrue(dsm.createTable(c, Part.class));
		assertTrue(dsm.createTable(c, Item.class));
		// createTable returns false and keeps the table when it already exists.
		assertFalse(dsm.createTable(c, Item.class), "an existing table is kept");

		Item first = item("1", "alpha", 5);
		first.setPart(new Part());
		first.getPart().setKey("p1");
		first.getPart().setLabel("wheel");
		assertTrue(dsm.addObject(c, first));
		assertTrue(dsm.addObject(c, item("2", "beta", 10)));
		assertTrue(dsm.addObject(c, item("3", "gamma", 20)));
		assertFalse(dsm.addObject(c, item("3", "again", 1)), "a duplicate key is refused");

		Item read = dsm.getObject(c, Item.class, "1", "");
		assertEquals("alpha", read.getLabel());
		assertEquals(5, read.getAmount());
		assertEquals(new ID(Integer.valueOf(7)), read.getOwner());
		assertEquals("wheel", read.getPart().getLabel());
		// The nested part comes back carrying the key "1" of the item that holds it as its parent
		// key.
		assertEquals("1", read.getPart().getParentKey());

		// With amounts 5, 10 and 20: "<10" keeps 5 only, ">=10" keeps 10 and 20, and ">5AND<20"
		// below joins two bounds so only 10 passes.
		assertEquals(List.of("1"), keys("AMOUNT", "<10"));
		assertEquals(List.of("2", "3"), keys("AMOUNT", ">=10"));
		assertEquals(List.of("1", "3"), keys("LABEL", "!beta"));
		// "~amm" selects only "gamma", the one label that contains "amm".
		assertEquals(List.of("3"), keys("LABEL", "~amm"));
		assertEquals(List.of("1", "3"), keys("LABEL", SqlExpression.IN.getExpression() + " alpha','gamma"));
		assertEquals(List.of("2"), keys("AMOUNT", ">5AND<20"));

		Item second = item("2", "beta", 11);
		// The update finds the row by key "2" and replaces the amount 10 with 11.
		assertTrue(dsm.updateObject(c, second));
		assertEquals(11, dsm.getObject(c, Item.class, "2", "").getAmount());

		assertEquals(3, dsm.getRowCount(c, Item.class, new Properties()));
		assertTrue(dsm.deleteObject(c, second));
		assertEquals(2, dsm.getRowCount(c, Item.class, new Properties()));
		// Reading a deleted key returns null, not an exception.
		assertNull(dsm.getObject(c, Item.class, "2", ""));
	}

	@Test
	void storedTextReadsBackTheSame() throws Exception {
		assertTrue(dsm.createTable(c, Item.class));
		// A label with single quotes and a backslash must be stored and read back unchanged.
		assertTrue(dsm.addObject(c, item("1", "O'Brien's C:\\tools", 5)));
		assertEquals("O'Brien's C:\\tools", dsm.getObject(c, Item.class, "1", "").getLabel());

		// This updateObject overload finds the rows to change by the OBJECTKEY column given in the
		// match properties.
		Properties match = new Properties();
		match.setProperty("OBJECTKEY", "1");
		assertTrue(dsm.updateObject(c, item("1", "it's", 5), match));
		assertEquals("it's", dsm.getObject(c, Item.class, "1", "").getLabel());
	}

	@Test
	void keepsPropertiesInTheSideTable() {
		assertTrue(dsm.createPropertiesTable(c, Item.class));
		Properties props = new Properties();
		props.setProperty("colour", "red");
		props.setProperty("quote", "it's");
		assertTrue(dsm.addProperties(c, Item.class, "1", props));
		assertEquals(props, dsm.getProperties(c, Item.class, "1"));

		Properties other = new Properties();
		other.setProperty("size", "9");
		// The update replaces the whole set: after it only "size" remains, and "colour" and
		// "quote" are gone.
		assertTrue(dsm.updateProperties(c, Item.class, "1", other));
		assertEquals(other, dsm.getProperties(c, Item.class, "1"));

		assertTrue(dsm.deleteProperties(c, Item.class, "1"));
		assertTrue(dsm.getProperties(c, Item.class, "1").isEmpty());
	}

	@Test
	void keysAndValuesWithQuotesOrAndAreMatchedAsTheyAre() throws Exception {
		assertTrue(dsm.createTable(c, Item.class));
		assertTrue(dsm.addObject(c, item("O'Hara", "it's", 1)));
		assertTrue(dsm.addObject(c, item("2", "BRANDON", 2)));
		// "it's" holds a quote and "BRANDON" contains "AND", yet both must match as plain values
		// and not split into two conditions.
		assertEquals(List.of("O'Hara"), keys("LABEL", "it's"));
		assertEquals(List.of("2"), keys("LABEL", "BRANDON"));
		Properties match = new Properties();
		match.setProperty("LABEL", "it's");
		assertEquals(1, dsm.getRowCount(c, Item.class, match));

		assertTrue(dsm.isObjectExists(c, Item.class, "O'Hara", ""));
		Item read = dsm.getObject(c, Item.class, "O'Hara", "");
		assertEquals("it's", read.getLabel());

		assertTrue(dsm.createPropertiesTable(c, Item.class));
		Properties props = new Properties();
		props.setProperty("colour", "red");
		assertTrue(dsm.addProperties(c, Item.class, "O'Hara", props));
		assertEquals(props, dsm.getProperties(c, Item.class, "O'Hara"));
		assertTrue(dsm.deleteProperties(c, Item.class, "O'Hara"));
		assertTrue(dsm.getProperties(c, Item.class, "O'Hara").isEmpty());

		assertTrue(dsm.deleteObject(c, read));
		// replaceObjects takes a Vector of items. Here it stores key "3" after "O'Hara" was
		// deleted.
		assertTrue(dsm.replaceObjects(c, Item.class, new Vector<Item>(List.of(item("3", "Joe's C:\\tools", 3)))));
		assertEquals("Joe's C:\\tools", dsm.getObject(c, Item.class, "3", "").getLabel());
		// "!it's" matches every label except "it's". Since "O'Hara" is gone, keys 2 and 3 remain.
		assertEquals(List.of("2", "3"), keys("LABEL", "!it's"));
	}

	@Test
	void addObjectsReportsAFailedInsert() throws Exception {
		assertTrue(dsm.createTable(c, Item.class));
		// A List and a Set each hold two items with one key. The second insert fails, and
		// addObjects reports false.
		assertFalse(dsm.addObjects(c, List.of(item("1", "a", 1), item("1", "b", 2))));
		assertFalse(dsm.addObjects(c, new LinkedHashSet<Item>(List.of(item("2", "a", 1), item("2", "b", 2)))));
	}

	@Test
	void updateObjectClosesItsStatement() throws Exception {
		assertTrue(dsm.createTable(c, Item.class));
		assertTrue(dsm.addObject(c, item("1", "a", 1)));
		// Asks the MySQL driver connection how many statements are open. The count must match
		// after three updates.
		int open = c.unwrap(JdbcConnection.class).getActiveStatementCount();
		for (int i = 0; i < 3; i++)
			assertTrue(dsm.updateObject(c, item("1", "b", i)));
		assertEquals(open, c.unwrap(JdbcConnection.class).getActiveStatementCount());
	}

	@Test
	void wrapperFieldsReadBackAndAFieldWithoutGetterKeepsTheOthersInPlace() throws Exception {
		assertTrue(dsm.createTable(c, Measure.class));
		Measure m = new Measure();
		m.setKey("1");
		m.setLabel("probe");
		// 12345678901 is beyond the int range, so the count must be stored and read back as a
		// 64-bit value.
		m.setCount(12345678901L);
		m.setRatio(0.5);
		m.setShare(0.25f);
		m.setValid(Boolean.TRUE);
		m.setEnabled(true);
		assertTrue(dsm.addObject(c, m));
		Measure read = dsm.getObject(c, Measure.class, "1", "");
		assertEquals("probe", read.getLabel());
		assertEquals(Long.valueOf(12345678901L), read.getCount());
		assertEquals(Double.valueOf(0.5), read.getRatio());
		assertEquals(Float.valueOf(0.25f), read.getShare());
		assertEquals(Boolean.TRUE, read.getValid());
	}
}
