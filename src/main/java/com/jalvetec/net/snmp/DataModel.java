/*
 * Callbacks that a DataServer caller implements to receive traps, table and scalar results,
 * timeouts and errors. AutoDiscovery passes itself as one to addScalar.
 */
package com.jalvetec.net.snmp;

import java.util.Vector;

public interface DataModel
{
    public void onTrap(Vector varBinds, String communityString, String IpAddress);
    public void onUpdateTable(String IpAddress, Vector varBinds, int requestID);
    public void onUpdateScalar(String IpAddress, Vector varBinds, int requestID);
    public void onSNMPTimeout(String IpAddress, int requestID);
    public void onSNMPError(String IpAddress, int errorNumber, int requestID, Vector varBinds);
}
