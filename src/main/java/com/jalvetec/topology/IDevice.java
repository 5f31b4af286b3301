package com.jalvetec.topology;

/* A network element. Defines the most basic model for a network element. Any
 * device in the topology must implement this interface which defines a name, an
 * IP adress and a type of the network element. */

public interface IDevice extends ITopologyObject {

	/**
	 * Device status codes 0 to 3. Here STATUS_NA is 3, while
	 * WsAbstractHttpTopologyManager.STATUS_NA is -1.
	 */
	public final static int STATUS_OK = 0;
	public final static int STATUS_FAILED = 1;
	public final static int STATUS_UNKOWN = 2;
	public final static int STATUS_NA = 3;

	public String getIpAddress();

	public String getNetMask();

}
