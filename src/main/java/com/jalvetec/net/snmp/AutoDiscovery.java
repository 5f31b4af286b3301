/*
 * Scans an IPv4 address range with SNMP get requests and reports which hosts answered and which
 * returned an expected system object ID. A sender thread walks the range and counts each query in
 * queriesSent before passing it to the DataServer. The DataServer calls back on this object, which
 * queues every reply or timeout; a receiver thread drains that queue, reports progress and records
 * matching devices. The receiver finishes once allQueriesSent is set and as many replies as
 * queries have arrived, and then passes parallel arrays to the AutoDiscoveryRequester.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.jalvetec.util.Queue;

import java.util.Vector;

public class AutoDiscovery implements DataModel
{
	class AutoDiscoveryThread extends Thread
	{
		String currentIp;
		public synchronized void wake()
		{
			notify();
		}
		
		private int[] ipToInt(String ip)
		{
			int[] res = new int[4];
			try
			{
				char[] chars = ip.toCharArray();
				int j=0;
				for (int i=0; i<chars.length; i++)
					if (chars[i] != '.') res[j] = res[j]*10+(int)(chars[i]-'0');
					else j++;
				return res;
			} catch (Exception ex)
			{
				return res;
			}
		}
		
		private int getIpCount()
		{
			int res = 0;
			int[] ip = ipToInt(startIp);
			int[] end = ipToInt(endIp);
			try
			{
				boolean inRange = true;
				while (inRange)
				{
					ip[3]++;
					for (int i=3; i>0; i--)
						if (ip[i] == 255)
						{
							ip[i] = 1;
							ip[i-1]++;		
						}
					if (ip[0] > end[0]) inRange = false;
					if (ip[0] == end[0] && ip[1] > end[1]) inRange = false;
					if (ip[0] == end[0] && ip[1] == end[1] && ip[2] > end[2]) inRange = false;
					if (ip[0] == end[0] && ip[1] == end[1] && ip[2] == end[2] && ip[3] > end[3]) inRange = false;
					res++;
				}
				return res;
			} catch (Exception ex)
			{
				return res;
			}
		}
		
		private void nextIp()
		{
			int[] ip = ipToInt(currentIp);
			try
			{
				ip[3]++;
				for (int i=3; i>0; i--)
					if (ip[i] == 255)
					{
						ip[i] = 1;
						ip[i-1]++;		
					}

				String val1 = (new Integer(ip[0])).toString();
				String val2 = (new Integer(ip[1])).toString();
				String val3 = (new Integer(ip[2])).toString();
				String val4 = (new Integer(ip[3])).toString();
				currentIp = new String(val1);
				currentIp = currentIp+"."+val2+"."+val3+"."+val4;
			} catch (Exception ex)
			{
			}
		}
		
		/**
		 * Each query targets currentIp alone. Its requestID is the query's 1-based position in the
		 * range, and its interval is 0.
		 */
		private void sendQuery(int requestID)
		{
			String[] IP = new String[1];
			IP[0] = currentIp;
			String[] Community = new String[1];
			Community[0] = communityString;
			int var_count = 1;
			if (sysParamOid != null) var_count = 2;
			String[] oid = new String[var_count];
			oid[0] = SnmpConstants.SYSTEM_OBJECT_ID_OID;
			if (sysParamOid != null) oid[1] = sysParamOid;
			dataServer.addScalar(AutoDiscovery.this, IP, Community, oid, requestID, 0);
		}
		
		public synchronized void run()
		{
			currentIp = startIp;
			count = getIpCount();
			// each query is counted before it is sent, so its reply never finds it uncounted
			for (int i=1; i<=count; i++)
			{
				queriesSent++;
				if (i == count) allQueriesSent = true;
				sendQuery(i);
				nextIp();
				if (stopRequest)  return;
			}
		}
	}
	class SnmpThread extends Thread
	{
		int queriesRecieved = 0;
		int devicesFound = 0;
		int knownDevicesFound = 0;
		Vector<String> deviceIp = new Vector<String>();
		Vector<String> deviceObjId = new Vector<String>();
		Vector<String> deviceParam = new Vector<String>();
				
		public synchronized void wake()
		{
			notify();
		}
		
		public synchronized void run()
		{
			for (;;)
			{
				if (dataServerQueue.size() > 0)
				{
					queriesRecieved++;
					SnmpQueueElement data = (SnmpQueueElement)dataServerQueue.get();
					// Progress is replies so far over the range size, truncated, so 3 of 8 gives
					// 37.
					float received = (float)queriesRecieved, total = (float)count;
					int percent = (int)((received/total)*100);
					requester.updateDiscoveryProgress(data.ip, percent, "Processing");

					// determine current new device amount (error code 6 means no SNMP answer)
					if (data.errorCode != SnmpConstants.SNMP_timeOut)
					{
						boolean newIP = true;
						for (int i=0; i<deviceIp.size(); i++)
							if (deviceIp.elementAt(i).equals(data.ip)) newIP=false;
						if (newIP) devicesFound++;
					}

					if (data.errorCode == SnmpConstants.SNMP_noError)
					{
						String sysObjId_val = null, sysParam_val = null;
						try 
						{
							// Any exception here leaves the values null. Such a reply then matches
							// no listed ID, but it is still recorded when sysObjId is empty.
							sysObjId_val = ((SnmpVarBind) data.varBinds.elementAt(0)).getVariable().toString();
							if (data.varBinds.size() > 1)
								sysParam_val = ((SnmpVarBind) data.varBinds.elementAt(1)).getVariable().toString();
						} catch (Exception ex) {}
						// An empty sysObjId array records every host that answers without error.
						// Otherwise only hosts whose first varbind equals a listed ID are
						// recorded, and the IP check keeps one entry per address.
						if (sysObjId.length > 0)
						{
							// compare sysObjId with given ones
							for (int i=0; i<sysObjId.length; i++)
							{
								if (sysObjId[i].equals(sysObjId_val))
								{
									boolean newIP = true;
									for (int j=0; j<deviceIp.size(); j++)
										if (deviceIp.elementAt(j).equals(data.ip)) newIP=false;
									if (newIP) 
									{
										knownDevicesFound++;
										deviceIp.addElement(data.ip);
										deviceObjId.addElement(sysObjId_val);
										deviceParam.addElement(sysParam_val);
									}
								}
							}
						} else
						{
							boolean newIP = true;
							for (int j=0; j<deviceIp.size(); j++)
								if (deviceIp.elementAt(j).equals(data.ip)) newIP=false;
							if (newIP) 
							{
								knownDevicesFound++;
								deviceIp.addElement(data.ip);
								deviceObjId.addElement(sysObjId_val);
								deviceParam.addElement(sysParam_val);
							}
						}
					}
					
					// finish if all queries are sent and all responses recieved
					if (allQueriesSent)
					{
						// Equality can only end the scan after the sender has counted its last
						// query, so the report is sent once and the thread then returns.
						if (queriesRecieved == queriesSent)
						{
							String[] discoIp = new String[deviceIp.size()];
							String[] discoObjId = new String[deviceIp.size()];
							String[] discoParam = new String[deviceIp.size()];
							for (int i=0; i<deviceIp.size(); i++)
							{
								discoIp[i] = deviceIp.elementAt(i);
								discoObjId[i] = deviceObjId.elementAt(i);
								discoParam[i] = deviceParam.elementAt(i);
							}
							requester.discoveredDevices(discoIp, discoObjId, discoParam, count, devicesFound, knownDevicesFound);
							return;
						}
					}
				}
				if (stopRequest) return;
				// run holds this thread's monitor except while it is in wait(). A wake() that
				// follows a put therefore blocks until the wait has started, so an element queued
				// just after the size check still wakes the loop.
				if (dataServerQueue.size() == 0) try {wait();} catch (Exception ex) {}
			}
		}
	}
	AutoDiscoveryRequester requester;
	DataServer dataServer;
	AutoDiscoveryThread sendThread;
	SnmpThread recieveThread;
	Queue dataServerQueue;
	String startIp, endIp, communityString, sysParamOid;
	String[] sysObjId;
	volatile int count = 0, queriesSent = 0;
	volatile boolean stopRequest = false, allQueriesSent = false;
	
	
	public AutoDiscovery(AutoDiscoveryRequester req, DataServer ds, String startIp, String endIp, String communityStr, 
						 String[] sysObjId, String sysParamOid)
	{
		stopRequest = false;
		requester = req;
		dataServer = ds;
		this.startIp = startIp;
		this.endIp = endIp;
		communityString = communityStr;
		this.sysObjId = sysObjId;
		this.sysParamOid = sysParamOid;
		dataServerQueue = new Queue();
		sendThread = new AutoDiscoveryThread();
		sendThread.start();
		recieveThread = new SnmpThread();
		recieveThread.start();
	}
	
	public void stop()
	{
		stopRequest = true;
		recieveThread.wake();
	}

	public void onTrap(java.util.Vector varBinds, String communityString, String IpAddress)
	{
	}
	
	public void onSNMPTimeout(String IpAddress, int RequestID)
	{
		if (stopRequest) return;
		// error code 6: no SNMP answer
		SnmpQueueElement el = new SnmpQueueElement(-1, IpAddress, null, SnmpConstants.SNMP_timeOut);
		dataServerQueue.put(el);
		recieveThread.wake();
	}
	
	/**
	 * Error replies keep their error number. They count toward devicesFound but are never recorded
	 * as devices.
	 */
	public void onSNMPError(String IpAddress, int errorNumber, int requestID, java.util.Vector varBinds)
	{
		if (stopRequest) return;
		SnmpQueueElement el = new SnmpQueueElement(requestID, IpAddress, varBinds, errorNumber);
		dataServerQueue.put(el);
		recieveThread.wake();
	}

	public void onUpdateScalar(String IpAddress, java.util.Vector varBinds, int requestID)
	{
		if (stopRequest) return;
		SnmpQueueElement el = new SnmpQueueElement(requestID, IpAddress, varBinds, SnmpConstants.SNMP_noError);
		dataServerQueue.put(el);
		recieveThread.wake();
	}
	
	public void onUpdateTable(String IpAddress, java.util.Vector varBinds , int requestID)
	{
		if (stopRequest) return;
		SnmpQueueElement el = new SnmpQueueElement(requestID, IpAddress, varBinds, SnmpConstants.SNMP_noError);
		dataServerQueue.put(el);
		recieveThread.wake();
	}
}
