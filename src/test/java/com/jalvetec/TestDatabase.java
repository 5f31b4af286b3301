/*
 * Supplies the JDBC settings of the test database from the application config, with a default
 * given for each key, and runs setup statements through a database manager built from them. Each
 * call reads the config anew, so a changed setting takes effect on the next call.
 */
package com.jalvetec;

import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.util.AppConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database, from the settings database.url, database.user and
 * database.password (see README).
 */
public class TestDatabase {
	public static final String DRIVER = "com.mysql.jdbc.Driver";

	public static String url() {
		return AppConfig.getInstance().getString("database.url", "jdbc:mysql://localhost:3306/jalvetec");
	}

	public static String user() {
		return AppConfig.getInstance().getString("database.user", "jalvetec");
	}

	public static String password() {
		return AppConfig.getInstance().getString("database.password", "jalvetec");
	}

	public static WsDatabaseManager manager() throws SQLException {
		return WsDatabaseManager.createManager(DRIVER, url(), user(), password());
	}

	/** Runs each statement on a pooled connection. */
	public static void execute(String... sql) throws SQLException {
		Connection c = manager().openConnection();
		try (Statement s = c.createStatement()) {
			for (String q : sql)
				s.execute(q);
		} finally {
			// Closed in finally, so the connection is released even when a statement throws.
			c.close();
		}
	}
}
