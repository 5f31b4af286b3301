/*
 * Contract for issuing SNMP gets, polled tables and sets against lists of addresses, with results
 * delivered to the DataModel sender. The requestID lets a sender tell its replies apart.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpVarBind;

public interface DataServer
{
	/**
	 * Lists passed as arrays pair with IP by index.
	 */
	public int addScalar(DataModel sender, String[] IP, String[] communityString, 
						 String[] OID_Number, int requestID, int interval);
	/**
	 * In DataServerImpl, the overloads without a port array give every address port 161.
	 */
	public int addScalar(DataModel sender, String[] IP, int[] port, String[] communityString, 
						 String[] OID_Number, int requestID, int interval);
	public void setNewCommunity(String community);
	
	public int addTable(DataModel sender, String[] IP, String[] communityString, 
						String[] OID_Number, int requestID, int interval, int maxRows, 
						int startRowIdx, int updateSize, int priority);
	
	public int addTable(DataModel sender, String[] IP, int[] port, String[] communityString, 
						String[] OID_Number, int requestID, int interval, int maxRows, 
						int startRowIdx, int updateSize, int priority);

	public int setScalar(DataModel sender, String[] IP, String[] communityStr, 
						 SnmpVarBind[] varBinds, int requestID); 
	
    public int deleteScalar(DataModel sender, String[] IP, int requestID);

	public int receiveTrap(DataModel sender, String[] IP);

	public int stopTrap(DataModel sender, String[] IP);
	
	public void clearAll();
	
	public int checkCommunity(String IP,String Community,String GoodOID);
	public void destroy();
}
