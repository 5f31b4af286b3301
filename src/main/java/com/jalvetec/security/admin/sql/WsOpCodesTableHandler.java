/*
 * Lists opcode groups with their opcodes: getAll reads every row of opcodesgroups, then runs one
 * prepared join against opcodes and groupstoopcodes per group to fill it, and returns the groups
 * as a Vector, or an ErrorMessage on any SQLException. get delegates to getAll only for null
 * input; the other operations return an empty string.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

public class WsOpCodesTableHandler extends WsAdminTableHandler
{
	@Override
	protected Object add(Object data)
	{
		return "";
	}

	
	@Override
	protected Object addAll(Object data)
	{
		return "";
	}

	@Override
	protected Object get(Object data)
	{
		// Any non-null argument gets an empty string instead of a listing.
		if(data == null)
		{
			return getAll(data);
		}
		return "";
	}

	@Override
	protected Object getAll(Object data)
	{
		Object retValue = null;
		Statement statement = null;
        ResultSet resultSet = null;
        PreparedStatement ps = null;
    	try
        {
    		
    		Vector<OpCodeGroup> opcodeGroups = new Vector<OpCodeGroup>();
    		String sql = "SELECT * FROM opcodesgroups";
    		statement = connection.createStatement();
    		resultSet = statement.executeQuery(sql);
    		
    		while(resultSet.next())
    		{
    			OpCodeGroup group = new OpCodeGroup(resultSet.getString("Name"),
    												new ID(new Integer(resultSet.getInt("ID"))),
    												false);
    			opcodeGroups.add(group);
    		}
    		
    		// The first result set is closed before the variable is reused for per-group results;
    		// finally then closes only the last one.
    		resultSet.close();
    		Iterator<OpCodeGroup> iter = opcodeGroups.iterator();
    		
    		sql = "SELECT opcodes.ID,opcodes.Name FROM opcodes,groupstoopcodes WHERE groupstoopcodes.GroupID=? AND opcodes.ID=groupstoopcodes.OpCode"; 
    		ps = connection.prepareStatement(sql);
    		
    		while(iter.hasNext())
    		{
    			OpCodeGroup group = iter.next();

    			// The ID is turned back into an int through its string form, which must be the
    			// integer the group was built with.
    			ps.setInt(1, Integer.parseInt(group.getID().toString()));
    			resultSet = ps.executeQuery();
    			
    			while(resultSet.next())
    			{
    				OpCode opcode = new OpCode(resultSet.getString("ID"),resultSet.getString("Name"));
    				group.add(opcode);
    			}
    			
    			resultSet.close();
    		}

    		retValue = opcodeGroups;
    	}
    	catch (SQLException ex)
    	{
    		// Groups loaded before the failure are discarded; the caller gets only the message.
    		retValue = new ErrorMessage(ex.getMessage());
    	}
    	finally
    	{
    		WsDatabaseUtils.closeResultSet(resultSet);
    		WsDatabaseUtils.closeStatement(statement);
    		WsDatabaseUtils.closeStatement(ps);
    	}
    	return retValue;
	}

	@Override
	protected Object update(Object data)
	{
		return "";
	}

	@Override
	protected Object remove(Object data)
	{
		return "";
	}
}
