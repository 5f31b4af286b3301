/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

/**
 * The transport settings of a PDU or a session.
 */
public interface ProtocolOptions
{
}
