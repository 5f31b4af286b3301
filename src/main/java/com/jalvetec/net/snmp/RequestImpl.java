/*
 * Holds one SNMP GET poll: a prebuilt PDU, the data models waiting for its answers, and a
 * countdown that decides when the poll is due again. Each cycle the manager's poll thread calls
 * needsCurrentPoll and takes the PDU through getNextPolledPdu. It then calls OnResponse or
 * onSNMPTimeout, which release a GET slot in the shared data server counter and pass the result to
 * every client. Only one PDU is outstanding at a time, and a request with interval zero polls once
 * and then stops.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.WsUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.snmp4j.PDU;

public class RequestImpl implements Request
{
	/**
	 * Set by getNextPolledPdu and cleared by OnResponse and onSNMPTimeout; while it is set, no
	 * second PDU is handed out and needsCurrentPoll answers false.
	 */
	protected boolean isWaitingForResponse=false;
	protected boolean needsFuturePolling;
	protected Vector<DataModelClient> clients=new Vector<DataModelClient>();
	protected PduWrapper initialPduToRequest;
	protected int interval;
	/**
	 * Countdown to the next poll; it starts at zero, so the first check fires at once.
	 */
	protected int timeLeft;
	/**
	 * Above 1, the manager polls this request synchronously, that many times in a row each time it
	 * is due, instead of sending it asynchronously.
	 */
	protected int priority;

	DataServerImpl dataServer;

	
	protected RequestImpl() { }

	public RequestImpl(DataServerImpl dataServer,DataModel dataModel,String IP,int port,String community,int timeout,int retries,int interval,int reqId,String[] oids)
	{
		this.dataServer=dataServer;
		init(dataModel,IP,port,community,timeout,retries,interval,reqId,oids);
	}
	
	public Vector<DataModelClient> getClients()
	{
		return clients;
	}
	
	public boolean mergable(Object request)
	{
		boolean result=false;

		if(request instanceof RequestImpl)
		{
			RequestImpl requestImplObj=(RequestImpl)request;
			// Two requests merge only when their PDUs are equal and their intervals match, so one
			// poll can answer the clients of both.
			if(requestImplObj.initialPduToRequest.equals(initialPduToRequest) && requestImplObj.interval == this.interval)
				result=true;
		}
		return result;
	}

	public synchronized boolean mergeRequest(Request request)
	{
		List<DataModelClient> newClients=WsUtils.generifyList(request.getClients(), DataModelClient.class);
		clients.addAll(newClients);
		return true;
	}
	
	public SnmpPDU getNextPolledPdu()
	{
		SnmpPDU result=null;

		if(!isWaitingForResponse)
		{
			result=initialPduToRequest.getPDU();
			isWaitingForResponse=true;
		}
		return result;
	}
	
	public void OnResponse(SnmpPDU pdu)
	{
		if(dataServer!=null)
		{
			// Gives back the GET slot taken when the PDU was sent, clamped at zero.
			dataServer.getPacketsCounter--;
			
			if(dataServer.getPacketsCounter < 0)
				dataServer.getPacketsCounter=0;
		}
		// A null PDU, as left by a failed synchronous send, updates no client; only the flags
		// below change.
		if(pdu!=null)
		{
			if(goodPDU(pdu))
			{
				updateClients(pdu);
			}
			else
			{
				onSNMPError(pdu);
			}
		}

		if(interval==0)
			needsFuturePolling=false;
		isWaitingForResponse=false;
	}
	
	public int GetPriority()
	{
		return priority;
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public byte getRequestCommand()
	{
		// SNMP GET request PDU type (0xA0)
		return PDU.GET;
	}
	
	public boolean needsCurrentPoll(int time)
	{
		boolean result=false;

		if (needsFuturePolling() && !isWaitingForResponse)
		{
			// A one-time poll fires on every check while it is still needed, so its zero interval
			// is never used as a divisor below.
			if (interval == SnmpConstants.ONE_TIME_POLL)
				result=true;
			else
			{
				timeLeft-=time;
				if (timeLeft<=0)
				{
					result=true;
					// Carries the overshoot into the next period: with interval 100, timeLeft 0
					// and time 5, timeLeft goes to -5, the poll fires, and timeLeft becomes 100 -
					// 5 = 95.
					timeLeft=interval - ((-timeLeft)%interval);
				}
			}
		}
		return result;
	}

	public boolean needsFuturePolling()
	{
		return needsFuturePolling;
	}

	protected void init(DataModel dataModel,String IP,int port,String community,int timeout,int retries,int interval,int reqId,String[] oids)
	{
		clients.add(new DataModelClient(dataModel,reqId,IP,port));
		this.interval=interval;
		timeLeft=0;
		priority=1;
		
		// getRequestCommand can be overridden, so a subclass's command is built into the PDU.
		initialPduToRequest=new PduWrapper(IP,port,community,timeout,retries, oids,getRequestCommand());

		needsFuturePolling=true;
		isWaitingForResponse=false;
	}
	
	protected void updateClients(SnmpPDU pdu)
	{
		Iterator<DataModelClient> iter=clients.iterator();
		DataModelClient dataModelClient;

		while(iter.hasNext())
		{
			dataModelClient=iter.next();
			DataModel client=dataModelClient.getDataModel();
			if(client != null)
			{
				int reqId = dataModelClient.getReqId();
				Vector<?> variableBindings = pdu.getVariableBindings();
				// Each client gets the replying host from the PDU's UDP options, all variable
				// bindings and its own request id; clients with no data model are skipped.
				client.onUpdateScalar(((UDPProtocolOptions)pdu.getProtocolOptions()).getRemoteHost(),variableBindings,reqId);
			}
		}
	}

	public void onSNMPTimeout()
	{
		if(dataServer!=null)
		{
			dataServer.getPacketsCounter--;
			
			if(dataServer.getPacketsCounter < 0)
				dataServer.getPacketsCounter=0;
		}
		
		if(interval==0)
			needsFuturePolling=false;
		isWaitingForResponse=false;
		
		// No reply exists, so the host is read from the request's own PDU.
		String host=((UDPProtocolOptions)initialPduToRequest.getPDU().getProtocolOptions()).getRemoteHost();

		Iterator<DataModelClient> iter=clients.iterator();
		DataModelClient dataModelClient;
		
		while(iter.hasNext())
		{
			dataModelClient=iter.next();
			DataModel client=dataModelClient.getDataModel();
			if(client != null)
			{
				int reqId = dataModelClient.getReqId();
				client.onSNMPTimeout(host,reqId);
			}
		}
	}
	
	protected void onSNMPError(SnmpPDU pdu)
	{
		Iterator<DataModelClient> iter=clients.iterator();
		DataModelClient dataModelClient;
		
		while(iter.hasNext())
		{
			dataModelClient=iter.next();
			DataModel client=dataModelClient.getDataModel();
			if(client != null)
			{
				int reqId = dataModelClient.getReqId();
				client.onSNMPError(((UDPProtocolOptions)pdu.getProtocolOptions()).getRemoteHost(), pdu.getErrstat(),reqId, pdu.getVariableBindings());
			}
		}
	}

	protected boolean goodPDU(SnmpPDU pdu)
	{
		boolean result=false;

		// Only an error status of zero counts as good; any other status goes to onSNMPError.
		if(pdu!=null && pdu.getErrstat() == SnmpConstants.SNMP_noError)
			result=true;
		return result;
	}
}
