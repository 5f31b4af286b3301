package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An object that WsDatabaseStorageManager stores in a table of its own: its key
 * goes to OBJECTKEY, its parent's key to PARENTKEY and each field marked with
 * {@link SaveToDatabase} to a column. The hooks keep side data; they run after
 * the insert, the load and the update, and before the delete.
 */
public interface WsStorageObject {
	public String getKey();

	public void setKey(String key);

	public String getParentKey();

	public void setParentKey(String parentKey);

	public void addExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception;

	public void loadExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception;

	public void updateExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws SQLException;

	public void deleteExtendedData(Connection c, WsDatabaseStorageManager storageManager) throws Exception;
}
