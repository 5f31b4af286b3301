/*
 * Identifies one subscriber of a request by its DataModel, request ID, target IP and port.
 */
package com.jalvetec.net.snmp;

public class DataModelClient
{
	public DataModelClient(DataModel model, int ID, String target_IP, int target_port)
	{
		dataModel = model;
		reqId = ID;
		targetIP = target_IP;
		targetPort = target_port;
	}
	
	public DataModel getDataModel()
	{
		return dataModel;
	}
	
	public int getReqId()
	{
		return reqId;
	}
	
	public String getTargetIP()
	{
		return targetIP;
	}
	
	/**
	 * Takes a DataModelClient rather than Object, so it is chosen only when the argument's static
	 * type is DataModelClient. It matches the same model instance, request ID and IP string, and
	 * it ignores the port.
	 */
	public boolean equals(DataModelClient dataModelClient)
	{
		boolean result = false;
		if (   (dataModel == dataModelClient.getDataModel())
			&& (reqId == dataModelClient.getReqId())
			&& (targetIP.equals(dataModelClient.getTargetIP()) ) )
			result = true;
		return result;
	}
	
    protected DataModel dataModel = null;
    protected int reqId;
    protected String targetIP = new String();
    /**
     * The constructor always overwrites this value.
     */
    private int targetPort = 161;
	public int getTargetPort() {
		return targetPort;
	}
}
