/*
 * A Vector of DataModels is shared between the registering threads and the TrapThread. The first
 * registration opens the UDP session and starts the thread, and destroy stops the thread, closes
 * the session and drops every model.
 */
package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.jalvetec.util.AppConfig;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;

/**
 * Listens for traps on the port of the setting "trapListenerPort" (162), or the one the DataServerImpl
 * is given, once a DataModel registers,
 * and hands each trap to every registered DataModel: onTrap, or onTrapV1 for an SNMPv1 trap
 * to a DataModelExtended.
 */
public class TrapsManagerImpl implements TrapsManager
{
	SnmpAPI api = null;
	SnmpSession trapSession = null;
	TrapThread trapThread = null;
	Vector<DataModel> dataModels = new Vector<DataModel>();
	/**
	 * While this is null, registerTrapReceive takes the port from the setting instead.
	 */
	Integer trapListenerPort = null;
	
	public TrapsManagerImpl(SnmpAPI api)
	{
		this.api = api;
	}
	
	public synchronized void registerTrapReceive(DataModel dataModel)
	{
		// A model registered twice is kept once, so it gets each trap only once.
		if (!dataModels.contains(dataModel))
			dataModels.addElement(dataModel);
		
		// If the session fails to open, trapSession stays null, so the next registration tries
		// again.
		if (trapSession == null)
		{
			UDPProtocolOptions options = new UDPProtocolOptions();
			options.setLocalPort(trapListenerPort != null ? trapListenerPort
				: AppConfig.getInstance().getInt("trapListenerPort", 162));
			SnmpSession session = new SnmpSession(api);
			session.setProtocolOptions(options);
			try
			{
				session.open();
				trapSession = session;
				trapThread = new TrapThread("TrapsListener");
				trapThread.start();
			}
			catch (SnmpException e)
			{
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Cannot listen for traps", e);
			}
		}
	}
	
	public void unregisterTrapReceive(DataModel dataModel)
	{
		dataModels.removeElement(dataModel);
	}
	
	public synchronized void destroy()
	{
		dataModels.clear();
		if (trapSession != null)
		{
			// The thread leaves its loop after its current pass. Clearing the field lets a later
			// registration open a new session.
			trapThread.running = false;
			trapSession.close();
			trapSession = null;
		}
	}
	
	void onTrap(SnmpPDU pdu)
	{
		String ip = ((UDPProtocolOptions) pdu.getProtocolOptions()).getRemoteHost();
		
		// Iterating over a copy lets models register or unregister while a trap is being
		// delivered.
		for (DataModel dataModel : new Vector<DataModel>(dataModels))
		{
			if (pdu.getCommand() == PDU.V1TRAP && dataModel instanceof DataModelExtended)
				((DataModelExtended) dataModel).onTrapV1(pdu.getTrapType(), pdu.getSpecificType(), 
														pdu.getVariableBindings(), pdu.getCommunity(), ip);
			else
				dataModel.onTrap(pdu.getVariableBindings(), pdu.getCommunity(), ip);
		}
	}
	
	class TrapThread extends Thread
	{
		private int waitForTrapsInterval = 5;
		volatile boolean running = true;
		
		public TrapThread(String name)
		{
			super(name);
		}
		
		public void run()
		{
			// The thread keeps the session it was started for, so destroy setting the field to
			// null does not reach this loop.
			SnmpSession session = trapSession;
			SnmpPDU pdu = null;
			
			while (running)
			{
				// Every PDU that receive returns is handed on until it returns null, and then the
				// thread sleeps 5 ms. An interrupt is ignored, so only running ends the loop.
				while ((pdu = session.receive(0)) != null)
					onTrap(pdu);
				
				try
				{
					Thread.sleep(waitForTrapsInterval);
				}
				catch (InterruptedException e) { }
			}
		}
	}
}
