package com.jalvetec.sql;

/**
 * SQL operators of the storage manager's filter language. A filter value that
 * starts with the expression and a space compares the column with the rest.
 */
public enum SqlExpression {
	IN(" IN");

	private String expression;

	private SqlExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}
