/*
 * Operations to add, delete and set SNMP polling requests, check community strings, and shut
 * polling down.
 */
package com.jalvetec.net.snmp;

public interface RequsetsManager
{
	void addRequest(Request request);
	boolean deleteScalar(DataModel dataModel,int requestId,String targetIP);
	int setRequest(Request request);
	void setNewCommunity(String community);
	int checkCommunity(String IP,String community,String oid);
	void removeAllRequests();
	void destroy();
}
