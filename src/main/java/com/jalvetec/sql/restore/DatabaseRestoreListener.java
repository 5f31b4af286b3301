package com.jalvetec.sql.restore;

import java.sql.Connection;

public interface DatabaseRestoreListener {
	void restoreBlob(Connection c, String schema, String table, String column, String[] qualifiers, String[] values);
}
