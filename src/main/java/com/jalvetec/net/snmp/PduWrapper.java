/*
 * Builds an SnmpPDU for one target, and compares wrappers by remote host, community and the set of
 * OIDs. Two constructors add each OID with a null value, one of them copying the OIDs of an
 * existing PDU; the third adds the given varbinds with their values. getPDU hands out a copy whose
 * request ID is 0 whenever copying succeeds.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.Iterator;
import java.util.Vector;

public class PduWrapper 
{
	/**
	 * Only this constructor sets the port, timeout and retries on the PDU.
	 */
	public PduWrapper (
		String IP, int port, String community, 
		int timeout, int retries, String[] OIDs, byte snmpCommand)
	{
		pdu = new SnmpPDU();
		for (int i = 0; i < OIDs.length; i++)
		{
			SnmpOID snmpOid = new SnmpOID(OIDs[i]);
			pdu.addNull(snmpOid);
		}
		pdu.setCommand(snmpCommand);
		
		UDPProtocolOptions ops = new UDPProtocolOptions();
		ops.setRemoteHost(IP);
		ops.setRemotePort(port);
		pdu.setProtocolOptions(ops);
		pdu.setCommunity(community);
		pdu.setTimeout(timeout);
		pdu.setRetries(retries);
	}
	
	 
	public PduWrapper (
		String IP, String community, SnmpPDU newPdu, byte snmpCommand)
	{
		pdu = new SnmpPDU();
		// Only the OIDs of newPdu are kept, each with a null value, so its values are dropped.
		Vector<?> newVarBinds = newPdu.getVariableBindings();
		Iterator<?> iter = newVarBinds.iterator();
		while (iter.hasNext())
		{
			SnmpOID newSnmpOid = ((SnmpVarBind)(iter.next())).getObjectID();
			pdu.addNull(newSnmpOid);
		}
		
		UDPProtocolOptions ops = new UDPProtocolOptions();
		ops.setRemoteHost(IP);
		pdu.setProtocolOptions(ops);
		pdu.setCommand(snmpCommand);
		pdu.setCommunity(community);
	}
	/*
	 *Construct PduWrapper by SnmpVarBind[]
	 */
	public PduWrapper (
		        String IP, String community, SnmpVarBind[] varBinds, byte snmpCommand)
	{
		    pdu = new SnmpPDU();
			// Unlike the other constructors, each varbind keeps its value.
			for (int i = 0; i < varBinds.length; i++)
			{
					pdu.addVariableBinding(varBinds[i]);
			}		
			    UDPProtocolOptions ops = new UDPProtocolOptions();
			    ops.setRemoteHost(IP);
			    pdu.setProtocolOptions(ops);
			    pdu.setCommand(snmpCommand);
			    pdu.setCommunity(community);
			
	}
	
	/**
	 * Host and community must match, and both PDUs must hold the same number of varbinds. Each OID
	 * of the other wrapper must also appear here, compared as strings, so OID order does not
	 * matter. The port is not compared.
	 */
	public boolean equals(Object pduWrapper)
	{
		boolean result = false;
		
		if (pduWrapper instanceof PduWrapper)
		{
			SnmpPDU snmpPDU = ((PduWrapper)pduWrapper).getPDU();
			UDPProtocolOptions opt = (UDPProtocolOptions)(snmpPDU.getProtocolOptions());
						
			
			if (     opt.getRemoteHost().equals
				( ((UDPProtocolOptions)(pdu.getProtocolOptions())).getRemoteHost() )        && 
				  ((PduWrapper)pduWrapper).getPDU().getCommunity().equals(pdu.getCommunity())  )
			{
				Vector<?> newVarBinds = ((PduWrapper)pduWrapper).pdu.getVariableBindings();
				Vector<?> currVarBinds = pdu.getVariableBindings();
				
				int newSize = newVarBinds.size();
				int currsize = currVarBinds.size();
				boolean missing = false;
				
				if (newSize == currsize)
				{
					Iterator<?> newIter = newVarBinds.iterator();
					while (newIter.hasNext() && ! missing)
					{
						SnmpOID newSnmpOid = ((SnmpVarBind)(newIter.next())).getObjectID();
						Iterator<?> currIter = currVarBinds.iterator();
						boolean found = false;
						while (currIter.hasNext())
						{
							SnmpOID currSnmpOid = ((SnmpVarBind)(currIter.next())).getObjectID();
							if (currSnmpOid.toString().equals(newSnmpOid.toString()))
							{
								found = true;
								break;
							}
						}
						if (! found)
						{
							missing = true;
						}
					}
				}
				else
				{
					missing = true;
				}
				
				if (! missing)
				{
					result = true;
				}
			}
		}
	
		return result;
	}
	/**
	 * Gets Pdu with Zero request ID
	 * Replys will be switch by request ID
	 * This is usefull to compare request
	 * @return SnmpPDU
	 */
	public SnmpPDU getPDU()
	{
		try 
		{
			// If copy() throws, the stored PDU itself is returned with its request ID untouched.
			SnmpPDU result = pdu.copy();
			result.setReqid(0);
			return result;
		} catch (Exception e)
		{
			return pdu;	
		}
	}
	/**
	 * Set once by a constructor, and read in this class only by getPDU and equals.
	 */
	protected SnmpPDU pdu = null;
}
