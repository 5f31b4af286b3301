/*
 * Builds the three kinds of topology objects from stored column values; the database topology
 * manager picks which method to call from a row's device and SNMP flags.
 */
package com.jalvetec.topology;

import com.jalvetec.util.ID;

public interface WsTopologyObjectFactory {
  public ITopologyObject createTopologyObject(int type, ID objectID, ID parentID, String name);
  public IDevice         createDevice        (int type, ID objectID, ID parentID, String name, String ipAddress, int status);
  public ISnmpDevice     createSnmpDevice    (int type, ID objectID, ID parentID, String name, String ipAddress, int status, int snmpPort, String getCommunity, String setCommunity);
}
