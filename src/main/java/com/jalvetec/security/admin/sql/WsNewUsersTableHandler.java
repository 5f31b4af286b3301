/*
 * Adds a user record to the database through a WsDatabaseStorageManager created per handler, using
 * the connection set on the base class. add returns the same user object on success, a failure
 * message when storage reports false, and an ErrorMessage for null or non-user input.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.security.WsUserDetails;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.util.ErrorMessage;

import java.util.logging.Level;

public class WsNewUsersTableHandler extends WsAdminTableHandler 
{
	private WsDatabaseStorageManager storageManager = null;
	
	public WsNewUsersTableHandler()
	{
		storageManager = new WsDatabaseStorageManager();
	}
	
	
	@Override
	protected Object add(Object data) 
	{
		Object returnValue = null;
		if(data != null && data instanceof WsUserDetails) 
		{
			WsUserDetails user = (WsUserDetails) data;
			boolean success = true;
			
			try
			{
				success = storageManager.addObject(connection, user);
			}
			catch(Exception e)
			{
				logger.warning("Error occured while addind user '" + user.getUsername() + "' to database");
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			
			if(success)
			{
				returnValue = user;
			}
			else
			{
				// Storage failure is reported as a plain String while bad input gets an
				// ErrorMessage, so callers must check for both types.
				returnValue = "Failed to add '" + user.getUsername() + "' to database";
			}
		}
		else
		{
			returnValue = new ErrorMessage("Null or invalid data");
		}

		return returnValue;
	}

	@Override
	protected Object addAll(Object data)
	{
		return "";
	}

	@Override
	protected Object get(Object data)
	{
		return getAll(data);
	}

	@Override
	protected Object getAll(Object data) 
	{
		return null;
	}

	@Override
	protected Object remove(Object data)
	{
		return null;
	}

	@Override
	protected Object update(Object data)
	{
		return null;
	}
}
