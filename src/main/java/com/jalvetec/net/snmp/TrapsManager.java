/*
 * Declares trap registration per DataModel, its removal, and destroy.
 */
package com.jalvetec.net.snmp;

public interface TrapsManager
{
	void registerTrapReceive(DataModel dataModel);
	void unregisterTrapReceive(DataModel dataModel);
	void destroy();
}
