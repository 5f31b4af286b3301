/*
 * Supplies empty bodies for all four side-data hooks, so a subclass only provides its keys and
 * columns, and the storage manager's hook calls on it do nothing.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A WsStorageObject with no side data.
 */
public abstract class WsStorageObjectAdapter implements WsStorageObject {

	public void addExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}

	public void loadExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}

	public void updateExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws SQLException {
	}

	public void deleteExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception {
	}
}
