/*
 * Runs a one-time SNMP SET as a request that never merges with others, taking and releasing the
 * data server's SET slot counter instead of the GET one.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import org.snmp4j.PDU;

public class ScalarSetRequstImpl extends RequestImpl
{
	/**
	 * Shadows the superclass field, which stays null here, so super.OnResponse and
	 * super.onSNMPTimeout leave the GET counter alone.
	 */
	DataServerImpl dataServer;
	
	public ScalarSetRequstImpl(DataServerImpl dataServer,DataModel dataModel,String IP,String community,int reqId,SnmpVarBind[] varBinds)
	{
		clients.add(new DataModelClient(dataModel,reqId,IP,161));
		// Interval 0 makes the request poll once and then stop.
		interval=0;
		timeLeft=interval;
		priority=1;
		this.dataServer=dataServer;

		initialPduToRequest=new PduWrapper(IP,community,varBinds,getRequestCommand());
		needsFuturePolling=true;
	}
	
	public byte getRequestCommand()
	{
		// SNMP SET request PDU type (0xA3)
		return PDU.SET;
	}
	
	public boolean mergable(Object request)
	{
		return false;
	}
	
	public boolean mergeRequest(Request request)
	{
		return false;
	}

	public void OnResponse(SnmpPDU pdu)
	{
		dataServer.setPacketsCounter--;
		
		if(dataServer.setPacketsCounter < 0)
			dataServer.setPacketsCounter=0;
		
		super.OnResponse(pdu);
	}

	public void onSNMPTimeout()
	{
		dataServer.setPacketsCounter--;
		super.onSNMPTimeout();
	}
}
