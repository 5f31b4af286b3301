/*
 * Oracle variant of the backup handler, which the factory builds for the Oracle vendor. The
 * constructor passes the connection settings and schema file names to the shared base class, and
 * its three vendor hooks (table list, URL, next results) return null.
 */
package com.jalvetec.sql.backup;

import com.jalvetec.sql.DatabaseVendor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OracleBackupHandler extends WsDatabaseBackupHandler {

	protected OracleBackupHandler(DatabaseVendor dbType, String hostname,
			int port, String driver, String database, String username,
			String password, String... schema) throws SQLException {
		super(dbType, hostname, port, driver, database, username, password, schema);
	}
	
	public String[] getTables(Connection c) {
		return null;
	}

	protected String createUrl() {
		return null;
	}

	protected ResultSet getNextResults(Statement statement, String table) throws SQLException {
		return null;
	}
}
