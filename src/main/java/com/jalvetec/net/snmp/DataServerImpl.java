/*
 * Implements DataServer on an SnmpAPI thread started in the constructor, which it shares with a
 * traps manager and a requests manager. Each add or set call turns every address in its IP array
 * into one request object, paired by index with the port and community arrays. It hands that
 * request to the requests manager, which also serves deletes and community checks. Trap
 * registration goes to the traps manager by sender only. destroy() nulls the managers and the API,
 * so no call may follow it.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Arrays;

public class DataServerImpl implements DataServer
{
	SnmpAPI api = null;
	TrapsManager trapsManager = null;
	RequsetsManager requestsManager = null;
	int retries, timeout;
	int numberOfGetPackets = 1;
	int numberOfSetPackets = 1;
	int getPacketsCounter = 0;
	int setPacketsCounter = 0;
	
	/**
	 * The SnmpAPI is started before either manager is built on it. retries and timeout become the
	 * defaults for scalar requests.
	 */
	public DataServerImpl(int retries, int timeout,	int numberOfGetPackets, int numberOfSetPackets)
		throws SnmpException
	{
		this.retries = retries;
		this.timeout = timeout;
		this.numberOfGetPackets = numberOfGetPackets;
		this.numberOfSetPackets = numberOfSetPackets;
		
		api = new SnmpAPI();
		api.start(); 
		
		trapsManager = new TrapsManagerImpl(api);

		requestsManager = new RequestsManagerImpl(this, api, retries, timeout, numberOfGetPackets, 
												  numberOfSetPackets);
	}
	
	public void setNewCommunity(String community)
	{
	    requestsManager.setNewCommunity(community );
	}
	
	public int addScalar(
		DataModel sender, 
		String[] IP,
		String[] communityString,
		String[] OID_Number,
		int requestID,
		int interval)
	{
		int[] port = new int[IP.length];
		Arrays.fill(port , 161);
		return addScalar(sender, IP, port, communityString, OID_Number, requestID, interval);
	}
	
	public int addScalar(
		DataModel sender, 
		String[] IP, int[] port,
		String[] communityString,
		String[] OID_Number,
		int requestID,
		int interval)
	{
		// Fills in the timeout and retries that were given to the constructor.
		return addScalar(sender, IP, port, communityString, OID_Number, timeout, retries, requestID, interval);
	}
	
	public int addScalar(
		DataModel model, 
		String[] IP, int[] port,
		String[] communityString,
		String[] OIDs,
		int timeout, int requstRetries,
		int requestID,
		int interval)
	{
	    // port and communityString need at least IP.length entries. Every address gets its own
	    // request that shares the OID list and requestID. The method always returns 0.
	    for (int i = 0; i < IP.length; i++)
	    {
	    	Request request = new RequestImpl(
	    		this, model, IP[i], port[i], communityString[i], 
	    		timeout, requstRetries, interval, requestID, OIDs);
	    	requestsManager.addRequest(request);
	    }
	    return 0;
	}
	
    public int deleteScalar(DataModel sender, String[] IP, int requestID)
    {
        int result = 0;
        for (int i = 0; i < IP.length; i++)
        {
			// Tries every address, and returns -1 if the manager reports any of them as not
			// deleted.
			if (!requestsManager.deleteScalar(sender, requestID, IP[i]))
			    result = -1;
		}
        return result;
    }
	
    
	public int addTable(
		DataModel sender, 
		String[] IP,
		String[] communityString,
		String[] OID_Number,
		int requestID,
		int interval,
		int maxRows, 
		int startRowIdx,
		int updateSize,
		int priority)
	{
		int[] port = new int[IP.length];
		Arrays.fill(port , 161);
		return addTable(sender, IP, port, communityString, OID_Number, requestID, interval, maxRows, startRowIdx, updateSize, priority);
	}

	public int setScalar(DataModel sender, String[] IP, String[] communityStr, 
						 SnmpVarBind[] varBinds, int requestID)
	{
		for (int i = 0; i < IP.length; i++)
        {
			// Set requests go through setRequest rather than addRequest, and carry no port,
			// timeout or retries from this class.
			Request request = 
				new ScalarSetRequstImpl(this, sender, IP[i], communityStr[i], requestID, varBinds);
			requestsManager.setRequest(request);
		}
        return 0;
	}
	
	/* the UDP port to listen for traps on, instead of the setting "trapListenerPort" */
	public void setTrapListenerPort(int port)
	{
		((TrapsManagerImpl) trapsManager).trapListenerPort = port;
	}
	
	public int receiveTrap(DataModel sender, String[] IP)
	{
		// The IP array is not used here or in stopTrap; the sender is registered as a whole.
		trapsManager.registerTrapReceive(sender);
	    return 0;
	}
	
	public int stopTrap(DataModel sender, String[] IP)
	{
		trapsManager.unregisterTrapReceive(sender);
	    return 0;
	}

	public void clearAll()
	{
		requestsManager.removeAllRequests();
		System.gc();
	}

	public int checkCommunity(String IP, String Community, String GoodOID)
	{
		return requestsManager.checkCommunity(IP, Community, GoodOID);
	}

	public int addTable(
		DataModel model, 
		String[] IP, int[] port,
		String[] communityString,
		String[] OIDs,
		int RequestId,
		int Interval,
		int maxRows, 
		int startRowIdx,
		int updateSize,
		int priority)
	{
		for (int i = 0; i < IP.length; i++)
        {
			// Table requests get no timeout or retries from this class. maxRows, startRowIdx,
			// updateSize and priority are passed on unchanged.
			Request request = new TableRequestImpl(
					  this, model, IP[i], port[i], communityString[i], 
					  Interval, RequestId, OIDs, maxRows, startRowIdx, 
					  updateSize, priority);
			requestsManager.addRequest(request);
		}
		return 0;
	}
	
	public void destroy()
	{
		// Requests and managers are torn down before the SnmpAPI they use is closed and its thread
		// interrupted.
		requestsManager.removeAllRequests();
		requestsManager.destroy();
		requestsManager = null;
		trapsManager.destroy();
		trapsManager = null;
		api.close();
		api.interrupt();
		api = null;
		System.gc();
	}
}
