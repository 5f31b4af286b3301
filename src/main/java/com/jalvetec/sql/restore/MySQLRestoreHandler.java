package com.jalvetec.sql.restore;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class MySQLRestoreHandler.
 */
public class MySQLRestoreHandler extends WsDatabaseRestoreHandler {

	/**
	 * Instantiates a new my sql restore handler.
	 *
	 * @param dbType the database type
	 * @param hostname the hostname
	 * @param port the port
	 * @param driver the driver
	 * @param database the database
	 * @param username the username
	 * @param password the password
	 * @param schemas the schemas
	 * @throws SQLException the SQL exception
	 */
	public MySQLRestoreHandler(DatabaseVendor dbType, String hostname, int port, String driver, String database,
			String username, String password, String[] schemas) throws SQLException {
		super(dbType, hostname, port, driver, database, username, password, schemas);
	}
	
	/* (non-Javadoc)
	 * @see com.jalvetec.sql.restore.WsDatabaseRestoreHandler#createUrl()
	 */
	@Override
	protected String createUrl() {
		return String.format("jdbc:mysql://%1$s:%2$s/%3$s",hostname, port, database);
	}

	/* (non-Javadoc)
	 * @see com.jalvetec.sql.restore.WsDatabaseRestoreHandler#recreateDatabase()
	 */
	@Override
	protected void recreateDatabase() throws SQLException {
		// createUrl reads the database field, so it is pointed at "mysql" while the target is
		// dropped and created, since the target may not exist yet.
		String origDatabase = database;
		database = "mysql";
		WsDatabaseManager databaseManager = WsDatabaseManager.createManager(driver, createUrl(), username, password);
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			
			// quote the database name as an identifier
			String quotedDatabase = "`" + String.valueOf(origDatabase).replace("`", "``") + "`";
			Statement s = c.createStatement();
			// A current progress of -1 makes the window show the current bar as indeterminate.
			fireProgressUpdate("Dropping database "+ origDatabase, -1, -1, overallProgress, 100);
			// With the quoting above, a name such as a`b is sent as `a``b`.
			s.execute("drop database if exists "+ quotedDatabase);
			fireProgressUpdate("Creating database "+ origDatabase, -1, -1, overallProgress, 100);
			s.execute("create database "+ quotedDatabase);
			c.close();
		} finally {
			WsDatabaseUtils.closeConnection(c);
			// Put back even when the drop or create fails, so later URLs address the target
			// database again.
			database = origDatabase;
		}
	}

}
