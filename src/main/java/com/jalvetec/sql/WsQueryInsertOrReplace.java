/*
 * Builds the parameterized INSERT or REPLACE statement for a table from its column map; the
 * replace flag it reads is the field kept by the superclass.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.util.Map;

/**
 * INSERT INTO (or REPLACE INTO) table (columns) VALUES (?,...).
 */
public class WsQueryInsertOrReplace extends WsAbstractQueryBuilder {

	public WsQueryInsertOrReplace(String table, Map<String, Class<?>> columns, Connection con, Operators type,
			boolean replace) {
		super(table, columns, con, type, replace);
	}

	protected String createQuery(String table, Map<String, Class<?>> columns, Connection con, Operators type) {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (String column : columns.keySet()) {
			names.append(names.length() == 0 ? "" : ",").append(column);
			// One placeholder per key, in the map's iteration order, so it matches the column
			// list; for example, columns A and B give "(A,B) VALUES (?,?)".
			values.append(values.length() == 0 ? "?" : ",?");
		}
		return (replace ? "REPLACE" : "INSERT") + " INTO " + table + " (" + names + ") VALUES (" + values + ")";
	}
}
