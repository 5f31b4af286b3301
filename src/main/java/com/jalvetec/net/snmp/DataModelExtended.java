/*
 * Adds a callback for SNMPv1 traps that also carries their generic and specific trap numbers.
 */
package com.jalvetec.net.snmp;

import java.util.Vector;

public interface DataModelExtended extends DataModel
{
	public void onTrapV1(long generic, int specific, Vector varBinds, String communityString, String ip);
}
