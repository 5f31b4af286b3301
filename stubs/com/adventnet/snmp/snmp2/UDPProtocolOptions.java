/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

/**
 * The UDP addresses of a PDU (the agent) or of a session (the local port it listens on).
 */
public class UDPProtocolOptions implements ProtocolOptions
{
	String remoteHost = null;
	int remotePort = 161;
	int localPort = 0;

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}
}
