/*
 * Builds and runs one parameterised UPDATE on a single table. addUpdate and restrictTo collect the
 * SET and WHERE fragments and their values. update then joins them into the statement, binds every
 * value as a string in placeholder order, and executes it.
 */
package com.jalvetec.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WsTableUpdater {
	public static final int OR=1;
	public static final int AND=2;
	private StringBuffer updateQuery=new StringBuffer();
	private List<Object> values=new ArrayList<Object>();
	private List<Object> restrict=new ArrayList<Object>();
	//values bound to the placeholders of the SET and WHERE parts
	private List<Object> valueParams=new ArrayList<Object>();
	private List<Object> restrictParams=new ArrayList<Object>();
	/**
	 * This sets the word that joins WHERE conditions; any value other than OR joins them with AND.
	 */
	private int retrictionType=AND;
	
	public void setRetrictionType(int retrictionType){
		this.retrictionType=retrictionType;
	}
	
	public WsTableUpdater(String tbl_name) {
		updateQuery.append("UPDATE ");
		updateQuery.append(tbl_name);
		updateQuery.append(" SET ");
	}
	
	public void addUpdate(String column,Object value){
		// A null value is written as a literal NULL with no placeholder, so it adds nothing to
		// valueParams and the bind indexes stay aligned.
		if(value==null) values.add(column+"=NULL");
		else {
			values.add(column+"=?");
			valueParams.add(value);
		}
	}
	
	public void restrictTo(String column,Object value){
		restrict.add(column+"=?");
		restrictParams.add(value);
	}
	
	/**
	 * At least one addUpdate call and one restrictTo call are required; otherwise get(-1) throws.
	 */
	public void update(Connection con) throws SQLException {
	    for(int i=0;i<values.size()-1;i++){
	    	updateQuery.append(values.get(i));
	    	updateQuery.append(",");
	    }
	    updateQuery.append(values.get(values.size()-1));
	    updateQuery.append(" WHERE ");
	    
	    for(int i=0;i<restrict.size()-1;i++){
	    	updateQuery.append(restrict.get(i));
	    	switch(retrictionType){
	    	case OR:updateQuery.append(" OR ");break;
	    	case AND:updateQuery.append(" AND ");break;
	    	default:updateQuery.append(" AND ");break;
	    	}
	    }
	    updateQuery.append(restrict.get(restrict.size()-1));

		PreparedStatement stmt = con.prepareStatement(updateQuery.toString());
		int index=1;
		// SET values are bound before WHERE values, matching their order in the text. For example,
		// one update and two restrictions bind indexes 1, 2 and 3.
		for(Object param: valueParams) stmt.setString(index++, String.valueOf(param));
		for(Object param: restrictParams) stmt.setString(index++, String.valueOf(param));
		stmt.executeUpdate();
		stmt.close();
	}
}
