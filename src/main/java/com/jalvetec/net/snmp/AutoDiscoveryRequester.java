/*
 * Callback interface through which AutoDiscovery reports progress for each reply and, once, the
 * final device lists and counts.
 */
package com.jalvetec.net.snmp;

public interface AutoDiscoveryRequester
{
    public void updateDiscoveryProgress (String IP, int percent, String status);
    public void discoveredDevices (String[] ip, String[] objId, String[] param, int sendDataCount, int discoCount, int disInObjIdCount);
}
