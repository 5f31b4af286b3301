package com.jalvetec.net.snmp;

import java.util.Vector;

public interface DataModel
{
    public void onTrap(Vector varBinds, String communityString, String IpAddress);
    public void onUpdateTable(String IpAddress, Vector varBinds, int OID_Number);
    public void onUpdateScalar(String IpAddress, Vector varBinds, int OID_Number);
    public void onSNMPTimeout(String IpAddress, int OID_Number);
    public void onSNMPError(String IpAddress, int errorNumber, int OID_Number, Vector varBinds);
}
