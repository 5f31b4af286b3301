package com.jalvetec.sql;

/**
 * An enumeration of supported database vendors.
 * 
 *
 */
public enum DatabaseVendor {
	
	/**
	 * The handler's dbType field can hold only these three values.
	 */
	MySQL,			/* The MySQL database implementation */
	MSSQLServer,	/* The Microsoft MSSQLServer database implementation */
	Oracle			/* The Oracle database implementation */
}
