/*
 * Shared numeric codes and OID strings for the SNMP code: protocol error statuses, the one-time
 * poll interval, a trap type and MIB-II system group scalars.
 */
package com.jalvetec.net.snmp;

public class SnmpConstants
{

	// SNMP Error conditions
	public static final int SNMP_noError = 0;
	public static final int SNMP_tooBig = 1;
	public static final int SNMP_noSuchName = 2;
	public static final int SNMP_badValue = 3;
	public static final int SNMP_readOnly = 4;
	public static final int SNMP_genError = 5;
	
	/**
	 * Follows the protocol error statuses 0 to 5 as a separate code for timeouts.
	 */
	public static final int SNMP_timeOut = 6;
	
	/**
	 * An interval of this value makes needsCurrentPoll fire on every check until the request stops
	 * polling.
	 */
	public static final int ONE_TIME_POLL = 0;

	public static final int TRAP_SPECIFIC_TYPE = 6;
	
	//base MIB OIDs
	public static final String MIB_II_OID=".1.3.6.1.2.1";

	public static final String SYSTEM_GROUP_OID=MIB_II_OID+".1";

	/**
	 * Each system scalar ends in .0, the instance suffix for scalar objects.
	 */
	public static final String SYSTEM_DESCRIPTION_OID=SYSTEM_GROUP_OID+".1.0";
	public static final String SYSTEM_OBJECT_ID_OID=SYSTEM_GROUP_OID+".2.0";
	public static final String SYSTEM_UP_TIME_OID=SYSTEM_GROUP_OID+".3.0";
	public static final String SYSTEM_CONTACT_OID=SYSTEM_GROUP_OID+".4.0";
	public static final String SYSTEM_NAME_OID=SYSTEM_GROUP_OID+".5.0";
	public static final String SYSTEM_LOCATION_OID=SYSTEM_GROUP_OID+".6.0";
	
}
