/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

/**
 * An object identifier, written with a leading dot (".1.3.6.1.2.1.1.2.0").
 */
public class SnmpOID extends SnmpVar
{
	public SnmpOID(String oid)
	{
		super(new OID(oid.startsWith(".") ? oid.substring(1) : oid));
	}

	SnmpOID(OID oid)
	{
		super(oid);
	}

	public String toString()
	{
		return "." + ((OID) variable).toDottedString();
	}
}
