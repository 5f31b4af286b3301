/*
 * Builds the parameterized UPDATE that sets each mapped column and picks the row by object key and
 * parent key, joined by the given operator's string form.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.util.Map;

/**
 * UPDATE table SET column=?,... WHERE OBJECTKEY=? op PARENTKEY=?
 */
public class WsQueryUpdater extends WsAbstractQueryBuilder {

	public WsQueryUpdater(String table, Map<String, Class<?>> columns, Connection con, Operators type) {
		super(table, columns, con, type);
	}

	protected String createQuery(String table, Map<String, Class<?>> columns, Connection con, Operators type) {
		StringBuilder sb = new StringBuilder("UPDATE " + table + " SET ");
		for (String column : columns.keySet())
			sb.append(column).append("=?,");
		// Removes the comma after the last column; for example, "A=?,B=?," becomes "A=?,B=?".
		sb.setLength(sb.length() - 1);
		return sb.append(" WHERE ").append(WsDatabaseStorageManager.KEY_STRING).append("=?").append(type)
				.append(WsDatabaseStorageManager.PARENT_KEY_STRING).append("=?").toString();
	}
}
