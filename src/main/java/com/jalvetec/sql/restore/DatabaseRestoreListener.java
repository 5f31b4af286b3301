/*
 * Callback interface for restoring a blob column value from a file.
 */
package com.jalvetec.sql.restore;

import java.sql.Connection;

public interface DatabaseRestoreListener {
	void restoreBlob(Connection c, String table, String column, String filename, String[] columns, String[] values);
}
