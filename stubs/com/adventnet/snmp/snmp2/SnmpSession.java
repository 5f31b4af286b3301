/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMPv1 session on one local UDP port. send() is asynchronous: the response, or a trap that
 * arrives on the port, is queued for receive(); checkTimeout() tells a request that got no answer.
 */
public class SnmpSession extends Thread
{
	SnmpAPI api;
	Snmp snmp = null;
	int retries = 0;
	int timeout = 5000;
	String community = "public";
	UDPProtocolOptions protocolOptions = new UDPProtocolOptions();
	int lastReqid = 0;
	ConcurrentLinkedQueue<SnmpPDU> received = new ConcurrentLinkedQueue<SnmpPDU>();
	Set<Integer> timedOut = ConcurrentHashMap.newKeySet();

	public SnmpSession(SnmpAPI api)
	{
		this.api = api;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setCommunity(String community)
	{
		this.community = community;
	}

	public void setProtocolOptions(ProtocolOptions protocolOptions)
	{
		this.protocolOptions = (UDPProtocolOptions) protocolOptions;
	}

	public void open() throws SnmpException
	{
		try
		{
			snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), protocolOptions.localPort)));
			snmp.addCommandResponder(new CommandResponder()
			{
				public <A extends Address> void processPdu(CommandResponderEvent<A> event)
				{
					UdpAddress peer = (UdpAddress) event.getPeerAddress();
					UDPProtocolOptions agent = new UDPProtocolOptions();
					agent.setRemoteHost(peer.getInetAddress().getHostAddress());
					agent.setRemotePort(peer.getPort());
					received.add(SnmpPDU.valueOf(event.getPDU(), new String(event.getSecurityName()), agent));
					event.setProcessed(true);
				}
			});
			snmp.listen();
		}
		catch (IOException e)
		{
			throw new SnmpException("Cannot open the session: " + e.getMessage());
		}
		api.sessions.add(this);
	}

	public void close()
	{
		api.sessions.remove(this);
		try
		{
			if (snmp != null)
				snmp.close();
		}
		catch (IOException e) { }
	}

	/**
	 * Sends the PDU without waiting and returns the request id its response will carry.
	 */
	public int send(final SnmpPDU pdu) throws SnmpException
	{
		final int reqid = nextReqid();
		try
		{
			snmp.send(pdu.toPDU(), target(pdu), null, new ResponseListener()
			{
				public <A extends Address> void onResponse(ResponseEvent<A> event)
				{
					((Snmp) event.getSource()).cancel(event.getRequest(), this);
					if (event.getResponse() == null)
						timedOut.add(reqid);
					else
						received.add(response(pdu, event, reqid));
				}
			});
		}
		catch (IOException e)
		{
			throw new SnmpException(e.getMessage());
		}
		return reqid;
	}

	/**
	 * The next queued PDU (reqid 0: of any request), or null.
	 */
	public SnmpPDU receive(int reqid)
	{
		for (SnmpPDU pdu : received)
		{
			if ((reqid == 0 || pdu.getReqid() == reqid) && received.remove(pdu))
				return pdu;
		}
		return null;
	}

	/**
	 * True once the request has used all its retries without an answer.
	 */
	public boolean checkTimeout(int reqid)
	{
		return timedOut.remove(reqid);
	}

	/**
	 * Sends the PDU and waits for the response; null when none came.
	 */
	public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException
	{
		try
		{
			ResponseEvent<UdpAddress> event = snmp.send(pdu.toPDU(), target(pdu));
			return event.getResponse() == null ? null : response(pdu, event, pdu.getReqid());
		}
		catch (IOException e)
		{
			throw new SnmpException(e.getMessage());
		}
	}

	synchronized int nextReqid()
	{
		lastReqid = lastReqid == Integer.MAX_VALUE ? 1 : lastReqid + 1;
		return lastReqid;
	}

	String community(SnmpPDU pdu)
	{
		return pdu.getCommunity() == null ? community : pdu.getCommunity();
	}

	SnmpPDU response(SnmpPDU request, ResponseEvent<?> event, int reqid)
	{
		SnmpPDU response = SnmpPDU.valueOf(event.getResponse(), community(request), (UDPProtocolOptions) request.getProtocolOptions());
		response.setReqid(reqid);
		return response;
	}

	CommunityTarget<UdpAddress> target(SnmpPDU pdu) throws IOException
	{
		UDPProtocolOptions options = (UDPProtocolOptions) pdu.getProtocolOptions();
		if (options == null || options.getRemoteHost() == null)
			throw new IOException("The PDU names no remote host");
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
			new UdpAddress(InetAddress.getByName(options.getRemoteHost()), options.remotePort), new OctetString(community(pdu)));
		target.setVersion(SnmpConstants.version1);
		target.setTimeout(pdu.timeout > 0 ? pdu.timeout : timeout);
		target.setRetries(pdu.retries >= 0 ? pdu.retries : retries);
		return target;
	}
}
