/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * A value of a variable binding.
 */
public class SnmpVar
{
	Variable variable;

	public SnmpVar(Variable variable)
	{
		this.variable = variable;
	}

	static SnmpVar valueOf(Variable variable)
	{
		return variable instanceof OID ? new SnmpOID((OID) variable) : new SnmpVar(variable);
	}

	/**
	 * Integer for INTEGER, Long for Counter, Gauge and TimeTicks, null for NULL, else the text.
	 */
	public Object toValue()
	{
		if (variable instanceof Integer32)
			return Integer.valueOf(variable.toInt());
		if (variable instanceof UnsignedInteger32 || variable instanceof Counter64)
			return Long.valueOf(variable.toLong());
		if (variable instanceof Null)
			return null;
		return toString();
	}

	public Object getVarObject()
	{
		return toValue();
	}

	public String toString()
	{
		return variable.toString();
	}
}
