/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMP message: a request to send, or a response or trap received by a session.
 */
public class SnmpPDU
{
	byte command;
	String community = null;
	ProtocolOptions protocolOptions = null;
	int timeout = 0;	// 0: the session's
	int retries = -1;	// -1: the session's
	int reqid = 0;
	int errstat = 0;
	int trapType = 0;
	int specificType = 0;
	Vector<SnmpVarBind> variableBindings = new Vector<SnmpVarBind>();

	public void addNull(SnmpOID oid)
	{
		addVariableBinding(new SnmpVarBind(oid, new SnmpVar(new Null())));
	}

	public void addVariableBinding(SnmpVarBind varBind)
	{
		variableBindings.addElement(varBind);
	}

	public Vector<SnmpVarBind> getVariableBindings()
	{
		return variableBindings;
	}

	public SnmpVar getVariable(int index)
	{
		return variableBindings.elementAt(index).getVariable();
	}

	public void setCommand(byte command)
	{
		this.command = command;
	}

	public byte getCommand()
	{
		return command;
	}

	public void setProtocolOptions(ProtocolOptions protocolOptions)
	{
		this.protocolOptions = protocolOptions;
	}

	public ProtocolOptions getProtocolOptions()
	{
		return protocolOptions;
	}

	public void setCommunity(String community)
	{
		this.community = community;
	}

	public String getCommunity()
	{
		return community;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public void setReqid(int reqid)
	{
		this.reqid = reqid;
	}

	public int getReqid()
	{
		return reqid;
	}

	public int getErrstat()
	{
		return errstat;
	}

	/**
	 * The generic trap type of an SNMPv1 trap.
	 */
	public int getTrapType()
	{
		return trapType;
	}

	/**
	 * The specific trap type of an SNMPv1 trap.
	 */
	public int getSpecificType()
	{
		return specificType;
	}

	public SnmpPDU copy()
	{
		SnmpPDU copy = new SnmpPDU();
		copy.command = command;
		copy.community = community;
		copy.protocolOptions = protocolOptions;
		copy.timeout = timeout;
		copy.retries = retries;
		copy.reqid = reqid;
		copy.errstat = errstat;
		copy.trapType = trapType;
		copy.specificType = specificType;
		copy.variableBindings.addAll(variableBindings);
		return copy;
	}

	/**
	 * This PDU as SNMP4J sends it (SNMPv1).
	 */
	PDU toPDU()
	{
		PDU pdu = new PDUv1();
		pdu.setType(command);
		for (SnmpVarBind varBind : variableBindings)
			pdu.add(new VariableBinding((OID) varBind.getObjectID().variable, varBind.getVariable().variable));
		return pdu;
	}

	/**
	 * A PDU that SNMP4J received, from the given community and agent.
	 */
	static SnmpPDU valueOf(PDU pdu, String community, UDPProtocolOptions agent)
	{
		SnmpPDU result = new SnmpPDU();
		result.command = (byte) pdu.getType();
		result.community = community;
		result.protocolOptions = agent;
		result.errstat = pdu.getErrorStatus();
		if (pdu.getType() == PDU.V1TRAP)
		{
			result.trapType = ((PDUv1) pdu).getGenericTrap();
			result.specificType = ((PDUv1) pdu).getSpecificTrap();
		}
		for (VariableBinding varBind : pdu.getVariableBindings())
			result.addVariableBinding(new SnmpVarBind(new SnmpOID(varBind.getOid()), SnmpVar.valueOf(varBind.getVariable())));
		return result;
	}
}
