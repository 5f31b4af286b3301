package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet, null safe closing of JDBC resources. Closing a pooled connection
 * gives it back to its pool.
 */
public final class WsDatabaseUtils {

	private WsDatabaseUtils() {
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
			}
	}

	public static void closeStatement(Statement s) {
		if (s != null)
			try {
				s.close();
			} catch (SQLException e) {
			}
	}

	public static void closeConnection(Connection c) {
		if (c != null)
			try {
				c.close();
			} catch (SQLException e) {
			}
	}

	/**
	 * Escapes a value for a single quoted MySQL literal.
	 */
	public static String escapeString(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
	}
}
