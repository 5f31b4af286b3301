/*
 * Runs SNMP polling on one background thread over a single shared SNMP session. addRequest puts
 * requests on a queue; each cycle the thread moves them into its polling list, sends those that
 * are due and sleeps briefly. It then drains replies, reports at most one timeout, applies queued
 * client deletions and sends at most one SET. numberOfGetPackets caps asynchronous GETs and
 * numberOfSetPackets caps SETs, counted in the data server's getPacketsCounter and
 * setPacketsCounter, which requests release in their response and timeout callbacks. Sent requests
 * are kept by session request id until their reply or timeout arrives.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.Queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.snmp4j.PDU;

public class RequestsManagerImpl implements RequsetsManager
{
	/**
	 * Guards every use of snmpSession, which the poll thread and the public calls share.
	 */
	Object snmpSessionLock = new Object();
	/**
	 * Guards requestsWaitingForResponse, keyed by the request id the session returns on send.
	 */
	Object requestsWaitingForResponseLock=new Object();
	
	SnmpSession snmpSession=null;

	private Map<Integer,Request> requestsWaitingForResponse=new HashMap<Integer,Request>();
	
	SnmpAPI api=null;
	PollThread pollThread=null;
	
	/**
	 * Ceilings on outstanding asynchronous GETs and SETs; the constructor overwrites both
	 * defaults.
	 */
	int numberOfGetPackets=1;
	int numberOfSetPackets=1;
	
	/**
	 * Caps how many queued requests move into the polling list per cycle.
	 */
	int maxPdusToSendInOneTime=50;
	
	/**
	 * Pending SET requests, taken oldest first, one per poll cycle.
	 */
	Vector<Request> setPoll = new Vector<Request>();
	
	DataServerImpl dataServer;
	
	public RequestsManagerImpl(DataServerImpl dataServer, SnmpAPI api,int numberOfRetries, int timeout, int numberOfGetPackets, int numberOfSetPackets) throws SnmpException
	{
		this.dataServer=dataServer;
		this.numberOfGetPackets=numberOfGetPackets;
		this.numberOfSetPackets=numberOfSetPackets;
		this.api = api;
		// The session is opened before the thread starts, because the thread sends on it from its
		// first cycle.
		snmpSession= new SnmpSession(api);
		snmpSession.setRetries(numberOfRetries);
		snmpSession.setTimeout(timeout);
		snmpSession.open();

		pollThread=new PollThread("RequestPool");
		pollThread.start();
	}
	
	public void removeAllRequests()
	{
		pollThread.suspendPolling();
		
		synchronized(requestsWaitingForResponseLock)
		{
			requestsWaitingForResponse.clear();
			// the requests under way are forgotten, and with them the slots they took
			dataServer.getPacketsCounter=0;
			dataServer.setPacketsCounter=0;
		}
		// Called after the map lock is released; clearAll synchronizes on the thread, the same
		// monitor its polling methods hold.
		pollThread.clearAll();
		
		pollThread.resumePolling();
	}
	
	private void closeAll()
	{
		removeAllRequests();
		
		// removeAllRequests leaves polling resumed, so the loop is not parked in wait and can see
		// this flag and end before join returns.
		pollThread.running=false;
		try { pollThread.join(); } catch (InterruptedException e) {}
		
		snmpSession.close();
		snmpSession.interrupt();
		snmpSession=null;

		api=null;
		dataServer=null;
	}
	
	public void setNewCommunity(String community)
	{
		pollThread.suspendPolling();
		
		snmpSession.setCommunity(community);
		
		pollThread.resumePolling();
	}
	
	public void addRequest(Request request)
	{
		pollThread.addRequest(request);
	}

	public boolean deleteScalar(DataModel dataModel,int requestId,String targetIP)
	{
		// Port 161, the standard SNMP agent port, is the same one ScalarSetRequstImpl passes; the
		// delete takes effect later, when the poll thread drains its delete queue.
		DataModelClient dataModelClient=new DataModelClient(dataModel,requestId,targetIP,161);
		pollThread.addDeleteRequest(dataModelClient);
		return true;
	}
	
	public int setRequest(Request request)
	{
		// Always returns 0; checkForSETRequests sends the SET later.
		setPoll.addElement(request);
		
		return 0;
	}

	class PollThread extends Thread
	{
		private Queue requestsQueue=new Queue();
		private Queue deleteRequestsQueue=new Queue();
		private List<Request> requestsForPolling=new LinkedList<Request>();
		/**
		 * Milliseconds slept each cycle, also subtracted from each request's countdown as the time
		 * that has passed.
		 */
		private int waitForResponesInterval=5;
		/**
		 * Requests with a priority above this are polled synchronously.
		 */
		int minPriorityToPollSynchronously=1;
		boolean threadSuspended=false;
		volatile boolean running=true;
	
		public PollThread(String name)
		{
			super(name);
		}
		
		public void addRequest(Request request)
		{
			requestsQueue.put(request);
		}

		public void addDeleteRequest(DataModelClient dataModelClient)
		{
			deleteRequestsQueue.put(dataModelClient);
		}
		
		public synchronized void clearAll()
		{
			requestsQueue.clear();
			deleteRequestsQueue.clear();
			requestsForPolling.clear();
		}
		
		public synchronized void suspendPolling()
		{
			threadSuspended=true;
		}
	
		public synchronized void resumePolling()
		{
			threadSuspended=false;
			notify();
		}
		
		public void run()
		{
			while(running)
			{
				try
				{
					// The unsynchronized check avoids taking the monitor on every cycle; the inner
					// loop checks again under it.
					if(threadSuspended)
					{
						synchronized(this)
						{
							while(threadSuspended)
								wait();
						}
					}
				}
				catch(InterruptedException exc){}
		
				// Checked again because an interrupt can end the wait while polling is still
				// suspended, and that cycle is then skipped.
				if(!threadSuspended)
				{	
					reupdateFromRequestsQueue();
							
					pollRelevantRequests();
					
					try
					{
						Thread.sleep(waitForResponesInterval);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					
					getResponses();
					getTimeouts();
					checkForDeleteRequests();
					checkForSETRequests();
				}
			}
		}
		
		void checkForSETRequests()
		{
			try
			{
				// The slot is taken before the request is checked and given back if the request is
				// not due.
				if(!setPoll.isEmpty() && dataServer.setPacketsCounter < numberOfSetPackets)
				{
					dataServer.setPacketsCounter++;
										
					Request request=setPoll.elementAt(0);
					setPoll.removeElementAt(0);
					
					// Time 0 leaves the countdown untouched; a SET has interval 0, so it is due
					// while it still needs polling.
					if(request.needsCurrentPoll(0))
						sendSETRequestToAgent(request);
					else
						dataServer.setPacketsCounter--;
				}
				
			}
			catch(SnmpException e) {};
		}
		
		void sendSETRequestToAgent(Request request) throws SnmpException
		{
			int ReqId=0;
			
			synchronized(requestsWaitingForResponseLock)
			{
				// Null when the request is already waiting for a reply; then nothing is sent or
				// recorded.
				SnmpPDU pdu=request.getNextPolledPdu();
				if(pdu!=null)
				{
					synchronized(snmpSessionLock)
					{
						try
						{
							ReqId=snmpSession.send(pdu);
						}
						catch(SnmpException e)
						{
							// frees the SET slot and tells the clients
							request.onSNMPTimeout();
							return;
						}
					}
					
					// Recorded so getResponses and getTimeouts can find the request by the
					// session's id.
					requestsWaitingForResponse.put(new Integer(ReqId),request);
				}
			}
			
			return;
		}
		
		void lowLevelPolling(Request request,Iterator<Request> requestIter) throws SnmpException
		{
			// A priority p above the threshold sends p synchronous requests in a row, for p = 3
			// three sends, and each reply goes straight to OnResponse.
			if (request.GetPriority()>minPriorityToPollSynchronously)
			{
				SnmpPDU resultPdu=null;
				
				for (int i=request.GetPriority() ; i>=minPriorityToPollSynchronously ; i--)
				{
					resultPdu=sendSyncRequestToAgent(request);
					request.OnResponse(resultPdu);
				}
				
				// Removed through the caller's iterator, because pollRelevantRequests is still
				// walking the list.
				if (!request.needsFuturePolling())
					requestIter.remove();
			}
			else
				sendRequestToAgent(request);
		}
	
		void getResponses()
		{
			SnmpPDU responsePdu=null;
			synchronized(snmpSessionLock)
			{
				// receive(0) is called until it returns null, draining every reply already waiting
				// in the session.
				while (( responsePdu = snmpSession.receive(0) ) != null )
				{
					// getWaitingRequest also removes the entry, so a second reply with the same id
					// finds nothing.
					Request request=getWaitingRequest(responsePdu.getReqid());
					
					if (request != null)
					{
						request.OnResponse(responsePdu);
						
						removeRequestIfNeeded(request);
					}
				}
				return;
			}
		}
	
		void getTimeouts()
		{
			synchronized(requestsWaitingForResponseLock)
			{
				Set<Map.Entry<Integer,Request>> entrySet = requestsWaitingForResponse.entrySet();
				Iterator<Map.Entry<Integer,Request>> iter = entrySet.iterator() ;
				
				Map.Entry<Integer,Request> mapEntry;
				
				while(iter.hasNext())
				{
					mapEntry = iter.next();
					
					if(mapEntry==null)
						continue;
					
					Integer reqId = mapEntry.getKey();
					
					boolean isTimeout=false;
					
					try
					{
						// Any exception while checking counts as no timeout, so the entry waits
						// for a later cycle.
						isTimeout=isTimeoutPDU(reqId);
					} catch (Exception e) { isTimeout=false; }
					
					if(isTimeout)
					{
						// At most one timed-out request is handled per poll cycle; any others are
						// reported in later cycles.
						Request request=getWaitingRequest(reqId);
						request.onSNMPTimeout();
						removeRequestIfNeeded(request);
						//here do a break in order not to get ConcurrentModificationException
						break;
					}
				}
				
				return;
			}
		}
		
		synchronized void checkForDeleteRequests()
		{
			// The size is read once, so deletions queued during this pass wait for the next cycle.
			int deleteRequestsQueueSize=deleteRequestsQueue.size();
			DataModelClient dataModelClient;
			Iterator<Request> requestsIter;
			Request request;
			
			Vector<?> clients;
			DataModelClient currentdataModelClient;
			Iterator<?> clientsIter;
			
			for(int i=0;i<deleteRequestsQueueSize;i++)
			{
				dataModelClient=(DataModelClient)deleteRequestsQueue.get();
				
				requestsIter=requestsForPolling.iterator();
				
				while(requestsIter.hasNext())
				{
					request=requestsIter.next();
					
					clients=request.getClients();
					
					clientsIter=clients.iterator();
					
					while(clientsIter.hasNext())
					{
						currentdataModelClient=(DataModelClient)clientsIter.next();
						
						if(currentdataModelClient.equals(dataModelClient))
						{
							clientsIter.remove();
							
							// A request left without clients is dropped from polling altogether.
							if(clients.isEmpty())
								requestsIter.remove();
						}
					}
				}
			}		
		}
		
		synchronized void removeRequestIfNeeded(Request request)
		{
			if (!request.needsFuturePolling())
					requestsForPolling.remove(request);
		}
		
		synchronized void pollRelevantRequests()
		{
			Iterator<Request> iter = requestsForPolling.iterator();
			Request request;

			while (iter.hasNext())
			{
				request=iter.next();
				
				// an asynchronous request waits, its countdown kept, while all GET slots are taken
				if ((request.GetPriority()>minPriorityToPollSynchronously || dataServer.getPacketsCounter < numberOfGetPackets)
						&& request.needsCurrentPoll(waitForResponesInterval))
				{
					try { lowLevelPolling(request,iter); } catch (SnmpException e) {};
				}
			}
		}
	
		synchronized void reupdateFromRequestsQueue()
		{
			Request request;

			boolean foundEqualRequest;

			int requestsQueueSize=requestsQueue.size();
			int pdusSent=0;
			
			// i and pdusSent rise together and pdusSent runs 0 to 50, so at most 51 requests move
			// per cycle; with 60 queued, 51 move and 9 wait.
			for(int i=0;i<requestsQueueSize && pdusSent<=maxPdusToSendInOneTime ;i++,pdusSent++)
			{
				request=(Request)requestsQueue.get();

				if(request!=null)
				{
					foundEqualRequest=false;
					
					if(!foundEqualRequest)
						requestsForPolling.add(request);
				}
			}
		}
	}
	
	
	void sendRequestToAgent(Request request)
	{
		int ReqId=0;
		
		// The slot is counted before sending; the request's OnResponse or onSNMPTimeout gives it
		// back.
		if(dataServer.getPacketsCounter < numberOfGetPackets)
		{
			dataServer.getPacketsCounter++;
					
			synchronized(requestsWaitingForResponseLock)
			{
				SnmpPDU pdu=request.getNextPolledPdu().copy();
				if(pdu!=null)
				{
					synchronized(snmpSessionLock)
					{
						try
						{
							ReqId=snmpSession.send(pdu);
						}
						catch(Exception e)
						{
							pdu=null;
							// onSNMPTimeout releases the GET slot taken above and tells the
							// clients.
							request.onSNMPTimeout();
						}
					}
					
					requestsWaitingForResponse.put(new Integer(ReqId),request);
				}
				pdu=null;
			}
			return;
		}
	}
	
	SnmpPDU sendSyncRequestToAgent(Request request)
	{
		SnmpPDU result=null;
		synchronized(snmpSessionLock)
		{
			SnmpPDU pdu=request.getNextPolledPdu();
			if(pdu!=null)
			{
				try
				{
					// syncSend blocks while snmpSessionLock is held, so no other use of the
					// session proceeds until it returns.
					result=snmpSession.syncSend(pdu);
				}
				catch(Exception e)
				{
					pdu=null;
					request.onSNMPTimeout();
				}
			}
		}
		return result;
	}
	
	protected boolean isTimeoutPDU(int reqId)
	{
		boolean result=true;
		
		synchronized(snmpSessionLock)
		{
			result=snmpSession.checkTimeout(reqId);
		}
		
		return result;
	}

	public Request getWaitingRequest(int reqId)
	{
		Request result=null;
		
		synchronized(requestsWaitingForResponseLock)
		{
			// Removes as well as returns, so each send's waiting request is handed out at most
			// once.
			result=requestsWaitingForResponse.remove(new Integer(reqId));
		}
		
		return result;
	}

	public int checkCommunity(String IP,String community,String oid)
	{
		int result=0;
		SnmpPDU resultPDU=null;
		
		SnmpPDU communityPDU=new SnmpPDU();
		SnmpOID snmpOid=new SnmpOID(oid);
		// The OID is requested with a null value, since a GET carries no values.
		communityPDU.addNull(snmpOid);
		// SNMP GET request PDU type (0xA0)
		communityPDU.setCommand((byte)PDU.GET);
		communityPDU.setCommunity(community);
		UDPProtocolOptions options=new UDPProtocolOptions();
		options.setRemoteHost(IP);
		communityPDU.setProtocolOptions(options);
		communityPDU.setReqid(0);
		
		// Polling is suspended while the synchronous check runs; snmpSessionLock still keeps
		// session use one at a time.
		pollThread.suspendPolling();
		
		synchronized(snmpSessionLock)
		{
			try
			{
				resultPDU=snmpSession.syncSend(communityPDU);
			}
			catch (com.adventnet.snmp.snmp2.SnmpException e) { }
		}
		
		pollThread.resumePolling();
		
		
		// Returns the first binding's value as an integer, or 0 when no reply came or the value is
		// null.
		if(resultPDU!=null)
		{
			Object o=resultPDU.getVariable(0).toValue();
			
			if(o!=null)
				result=((Integer)o).intValue();
		}
		
		return result;
	}
	
	public void destroy()
	{
		closeAll();
	}
}
