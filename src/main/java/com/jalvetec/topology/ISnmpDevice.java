/*
 * Device contract that adds the community strings, port, timeout and retry count needed to poll
 * over SNMP.
 */
package com.jalvetec.topology;

public interface ISnmpDevice extends IDevice {
	public String getGetCommunity();

	public String getSetCommunity();

	public int getSnmpPort();

	public int getTimeout();

	public int getRetry();

}
