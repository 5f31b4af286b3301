package com.jalvetec.sql;

/**
 * A simple listener interface for capturing threshold violations on a database table.
 * 
 *
 */
public interface DatabaseTableMonitorListener {

	/**
	 * Indicate that a database table has breached it's predefined limit.
	 * 
	 * @param tableName the name of the database table that breached it's limit.
	 * @param limit the predefined limit that was breached.
	 * @param tableSize the actual size of the table at the breaching of the threshold.
	 */
	public void thresholdViolated(String tableName, int limit, int tableSize);
}
