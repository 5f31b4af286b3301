/*
 * Oracle restore handler that passes its connection settings to the shared base class, returns
 * null from createUrl and does nothing in recreateDatabase.
 */
package com.jalvetec.sql.restore;

import com.jalvetec.sql.DatabaseVendor;

import java.sql.SQLException;

public class OracleRestoreHandler extends WsDatabaseRestoreHandler {

	public OracleRestoreHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database,
			String username, String password, String[] schemas) throws SQLException {
		super(dbType, hostname, port, driver, database, username, password, schemas);
		
	}

	@Override
	protected String createUrl() {
		return null;
	}

	@Override
	protected void recreateDatabase() {
	}


}
