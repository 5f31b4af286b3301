/*
 * Collects rows in memory and writes them with one prepared INSERT built from the column names.
 * Each row's values are bound by position and the statement runs once per row.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Inserts rows into a table: INSERT INTO table (columns) VALUES (?,...) for each row.
 */
public class WsTableInserter {
	private String table;
	private String[] columns;
	private List<Vector<Object>> rows = new ArrayList<Vector<Object>>();

	public WsTableInserter(String table, String[] columns) {
		this.table = table;
		this.columns = columns;
	}

	public void addRow(Vector<Object> row) {
		rows.add(row);
	}

	public void insert(Connection con) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (");
		for (int i = 0; i < columns.length; i++)
			sql.append(i == 0 ? "?" : ",?");
		PreparedStatement stmt = con.prepareStatement(sql.append(")").toString());
		try {
			for (Vector<Object> row : rows) {
				// Values go to the placeholders in row order, so each row must list its values in
				// the same order as the column array.
				for (int i = 0; i < row.size(); i++)
					stmt.setObject(i + 1, row.get(i));
				stmt.executeUpdate();
			}
		} finally {
			// The finally block releases the statement even when an insert fails partway; rows
			// already executed stay as the connection's commit mode leaves them.
			stmt.close();
		}
	}
}
