package com.jalvetec.net.snmp;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Iterator;
import java.util.Vector;

import org.snmp4j.PDU;

/**
 * Walks the columns of a table with GETNEXT, one row a response, from the row startRowIdx on
 * and at most maxRows rows, and hands the rows on to onUpdateTable, updateSize rows at a time.
 */
public class TableRequestImpl extends RequestImpl
{
	protected String IP;
	protected int port;
	protected String community;
	protected String[] columns;
	protected int maxRows;
	protected int startRowIdx;
	protected int updateSize;
	
	// the OIDs the walk in progress has reached, null between walks
	protected String[] currentOids = null;
	/**
	 * Table rows reached in this walk, including the rows before startRowIdx.
	 */
	protected int rowIdx;
	/**
	 * Varbinds of the rows not yet handed on, columns.length of them for each row.
	 */
	protected Vector<Object> rows = new Vector<Object>();
	
	public TableRequestImpl(DataServerImpl dataServer, DataModel dataModel, String IP, int port, String community, 
							int interval, int reqId, String[] oids, int maxRows, int startRowIdx, int updateSize, int priority)
	{
		this.dataServer = dataServer;
		init(dataModel, IP, port, community, dataServer.timeout, dataServer.retries, interval, reqId, oids);
		this.priority = priority;
		this.IP = IP;
		this.port = port;
		this.community = community;
		this.maxRows = maxRows;
		this.startRowIdx = startRowIdx;
		this.updateSize = updateSize;
		
		// The OIDs go through SnmpOID so that the prefix tests in updateClients compare OIDs of
		// the same form.
		columns = new String[oids.length];
		for (int i = 0; i < oids.length; i++)
			columns[i] = new SnmpOID(oids[i]).toString();
	}
	
	public byte getRequestCommand()
	{
		// SNMP GETNEXT request PDU type (0xA1)
		return PDU.GETNEXT;
	}
	
	public boolean needsCurrentPoll(int time)
	{
		// A new walk starts only when none is running and super says a poll is due. It starts
		// again from the column OIDs.
		if (currentOids == null && super.needsCurrentPoll(time))
		{
			currentOids = columns.clone();
			rowIdx = 0;
			rows.clear();
		}
		// Keeps at most one request in flight.
		return currentOids != null && !isWaitingForResponse;
	}
	
	public SnmpPDU getNextPolledPdu()
	{
		if (currentOids == null || isWaitingForResponse)
			return null;
		
		isWaitingForResponse = true;
		return new PduWrapper(IP, port, community, dataServer.timeout, dataServer.retries, currentOids, getRequestCommand()).getPDU();
	}
	
	public void OnResponse(SnmpPDU pdu)
	{
		// nothing was sent: the walk ended in an earlier round of this poll
		if (currentOids == null)
			return;
		
		if (pdu == null)
		{
			onSNMPTimeout();
			return;
		}
		
		// an error ends the walk
		if (!goodPDU(pdu))
			currentOids = null;
		
		super.OnResponse(pdu);
		
		// Asks for more polling while the walk continues from the OIDs reached.
		if (currentOids != null)
			needsFuturePolling = true;
	}
	
	public void onSNMPTimeout()
	{
		currentOids = null;
		super.onSNMPTimeout();
	}
	
	// in SNMPv1, noSuchName after a row is the end of the agent's view: it ends the table as leaving its columns does
	protected boolean goodPDU(SnmpPDU pdu)
	{
		return super.goodPDU(pdu) || pdu.getErrstat() == SnmpConstants.SNMP_noSuchName && rowIdx > 0;
	}
	
	protected void updateClients(SnmpPDU pdu)
	{
		Vector<?> varBinds = pdu.getVariableBindings();
		// A noSuchName that goodPDU let through ends the table here, so no varbinds are read.
		boolean inTable = pdu.getErrstat() == SnmpConstants.SNMP_noError;
		
		for (int i = 0; i < columns.length && inTable; i++)
		{
			currentOids[i] = ((SnmpVarBind) varBinds.elementAt(i)).getObjectID().toString();
			inTable = currentOids[i].startsWith(columns[i] + ".");
		}
		
		// Rows before startRowIdx are counted but not kept. With startRowIdx 2 and maxRows 3, rows
		// 2, 3 and 4 are kept, and the walk ends when rowIdx reaches 5.
		if (inTable && rowIdx++ >= startRowIdx)
			rows.addAll(varBinds);
		
		if (!inTable || rowIdx >= startRowIdx + maxRows)
			currentOids = null;
		
		// A batch goes out every updateSize rows, and the remainder when the walk ends. The new
		// Vector leaves clients the one they were handed.
		if (!rows.isEmpty() && (currentOids == null || rows.size() >= updateSize * columns.length))
		{
			Iterator<DataModelClient> iter = clients.iterator();
			while (iter.hasNext())
			{
				DataModelClient dataModelClient = iter.next();
				DataModel client = dataModelClient.getDataModel();
				if (client != null)
					client.onUpdateTable(IP, rows, dataModelClient.getReqId());
			}
			rows = new Vector<Object>();
		}
	}
}
