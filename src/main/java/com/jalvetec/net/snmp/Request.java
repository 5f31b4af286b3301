package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.Vector;

/**
 * One SNMP operation held by the requests manager. DataServerImpl builds one per target address.
 */
public interface Request
{
	// returns true if requests can be merged
	boolean mergable (Object request);

	// returns true if this request requires poll at the moment
	boolean needsCurrentPoll (int time);

	// returns PDU to make next request
	SnmpPDU getNextPolledPdu();

	// handles a response PDU
	void OnResponse (SnmpPDU response);
	
	void onSNMPTimeout();
	
	int GetPriority ();
	int getInterval();

	// returns true if request needs future polling (periodic or timeout needed)
	boolean needsFuturePolling();
	
	/**
	 * Merging lets requests that can share one PDU be polled together.
	 */
	boolean mergeRequest(Request req);
	Vector<?> getClients();
	byte getRequestCommand();
}
