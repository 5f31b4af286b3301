/*
 * Base for the SQL admin handlers: holds the JDBC connection they query, assigned through
 * setConnection before each handle call, a logger, and the error strings returned for null or
 * wrongly typed input.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.security.admin.WsAdminOperationHandler;

import java.sql.Connection;
import java.util.logging.Logger;

public abstract class WsAdminTableHandler extends WsAdminOperationHandler
{
	
	protected static String NULL_DATA = "data is null";
	protected static String WRONG_DETAILS_OBJECT = "Wrong details object";

	protected Connection connection = null;
	protected Logger logger = null;
	
	public WsAdminTableHandler()
	{
	    this.logger = Logger.getLogger(getClass().getPackage() + "");
	}
	
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}



}
