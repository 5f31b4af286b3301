/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

import java.util.Vector;

/**
 * Holds the sessions opened on it; close() closes them all. SNMP4J keeps the timers and the
 * retransmissions of each session itself, so this thread has nothing more to run.
 */
public class SnmpAPI extends Thread
{
	Vector<SnmpSession> sessions = new Vector<SnmpSession>();

	public SnmpAPI()
	{
		super("SnmpAPI");
		setDaemon(true);
	}

	public void close()
	{
		for (SnmpSession session : new Vector<SnmpSession>(sessions))
			session.close();
	}
}
