/*
 * Prepares the security tables by running a schema script over a fresh connection, unless the
 * securityschema.execute setting is false. initialize returns false only when there is no database
 * manager or the connection cannot be opened; script read errors are logged as warnings and still
 * count as success.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.security.admin.WsSecurityInfrastructureInitializer;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.util.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

public class WsSecurityDatabaseInitializer implements WsSecurityInfrastructureInitializer
{

	private WsDatabaseManager databaseManager;

	public WsSecurityDatabaseInitializer(WsDatabaseManager databaseManager)
	{
		this.databaseManager = databaseManager;
	}

	@Override
	public boolean initialize()
	{
		if(databaseManager == null)
		{
			return false;
		}

		Connection c = null;
		try
		{
			c = databaseManager.openConnection();
		}
		catch (SQLException ex)
		{
			return false;
		}
		
		WsTableCreatorFromSchema schemaCreator = new WsTableCreatorFromSchema();
			
		try
		{	
			// The script file and statement delimiter come from config, defaulting to
			// securityschema.sql and a semicolon; error logging in the creator is switched off.
			if(AppConfig.getInstance().getBoolean("securityschema.execute", true))
			{
				schemaCreator.setLogErrors(false);
				schemaCreator.createBySchema(	AppConfig.getInstance().getString("securityschema.filename", "securityschema.sql"),
												AppConfig.getInstance().getString("securityschema.delimiter",";"), 
												c);
			}
			else
			{
				Logger.getLogger("security").info("securityschema.execute=false");
				Logger.getLogger("security").info("Will not execute schema");
			}
		}
		catch (FileNotFoundException ex)
		{
			log(ex);
		}
		catch (IOException ex)
		{
			log(ex);
		}
		
		try
		{
			// A failure to close is ignored and does not change the result.
			c.close();
		}
			
		catch (SQLException ignore){}

		return true;
	}

	private void log(Exception ex)
	{
		Logger.getLogger("security").warning(ex.getMessage());
	}
}
