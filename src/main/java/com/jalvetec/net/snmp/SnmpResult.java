/*
 * Carries an agent IP, its variable bindings and the request id as a plain record.
 */
package com.jalvetec.net.snmp;

import java.util.Vector;

public class SnmpResult
{
	public String IP;
	public Vector<?> varBinds;
	public int requestID;
	
	public SnmpResult(String IP,Vector<?> varBinds,int requestID)
	{
		this.IP=IP;
		this.varBinds=varBinds;
		this.requestID=requestID;
	}
}
