/*
 * Bundles a request id, agent IP, returned variable bindings and an error code into one record
 * with public fields.
 */
package com.jalvetec.net.snmp;

import java.util.Vector;

public class SnmpQueueElement
{
	public int requestId;
	public Vector<?> varBinds;
	public String ip;
	public int errorCode;
	
	public SnmpQueueElement(int requestId,String ip,Vector<?> varBinds,int errorCode)
	{
		this.requestId=requestId;
		this.ip=ip;
		this.varBinds=varBinds;
		this.errorCode=errorCode;
	}
}
