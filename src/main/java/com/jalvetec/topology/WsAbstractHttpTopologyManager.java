package com.jalvetec.topology;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.net.snmp.DataModel;
import com.jalvetec.net.snmp.DataServerImpl;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.WsUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves topology requests over HTTP. A background thread polls SNMP devices for status, and the
 * replies reach the subclass through statusRequestEnded.
 */
public abstract class WsAbstractHttpTopologyManager extends WsDatabaseTopologyManager
		implements WsHttpServerUpdateable, ActionListener, DataModel {

	public static enum Keys {
		ID, Name, IpAddress
	}

	/**
	 * Fixed application ID returned by getAppID and used as the source of every fired message.
	 */
	public static final ID APP_ID = new ID(new Integer(1199752369));

	/* DEVICE STATUS ALERTS
	 * *************************************************************** */
	public final static int STATUS_TIMEOUT = 19;
	/**
	 * Alert levels 0 to 3, with -1 for no data. STATUS_TIMEOUT above is set by onSNMPTimeout.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_MINOR = 1;
	public static final int STATUS_MAJOR = 2;
	public static final int STATUS_CRITICAL = 3;
	public static final int STATUS_NA = -1;
	/**
	 * Requests are dispatched by equals against these opcodes. Any other opcode is answered with
	 * null and then ignored.
	 */
	public static final OpCode OPCODE_ADD_ELEMENT = new OpCode("Add Element");
	public static final OpCode OPCODE_REMOVE_ELEMENT = new OpCode("Remove Element");
	public static final OpCode OPCODE_UPDATE_ELEMENT = new OpCode("Update Element");
	public static final OpCode OPCODE_GET_ELEMENT = new OpCode("Get Element");

	protected DataServerImpl dataServer;

	/**
	 * Sleep between health-check rounds when networkHealthCheckInterval is not configured: 10000
	 * ms is 10 s.
	 */
	private static final int DEF_STATUS_POLLING_INTERVAL = 10000;
	protected Thread healthCheckTimer = null;
	protected Vector<String> statusOIDList = new Vector<String>();
	/**
	 * Each poll request takes the next value. It is never reset, so on int overflow it wraps to
	 * negative values.
	 */
	protected int requestIdCounter = 1;

	/** * * Construction * */

	public WsAbstractHttpTopologyManager(WsTopologyObjectFactory objectFactory, final String jdbcDriverName,
			final String connectionURL, final String username, final String password, boolean enableHealthCheck)
					throws SQLException {
		super(objectFactory, jdbcDriverName, connectionURL, username, password);
		// init runs after the superclass constructor and field initializers, so the topology and
		// statusOIDList exist before the polling thread starts.
		init(enableHealthCheck);
	}

	public WsAbstractHttpTopologyManager(WsTopologyObjectFactory objectFactory, final String jdbcDriverName,
			final String connectionURL, final String username, final String password) throws SQLException {
		super(objectFactory, jdbcDriverName, connectionURL, username, password);
		// The health check is enabled by default.
		init(true);
	}

	public WsAbstractHttpTopologyManager(WsTopologyObjectFactory objectFactory, final String jdbcDriverName,
			final String connectionURL) throws SQLException {
		super(objectFactory, jdbcDriverName, connectionURL);
		init(true);
	}

	/** * * Implement WsHttpServerUpdateable * */
	/* onHttpRequest (...) handles the topology requests. a get with no data
	 * returns the whole topology, a get with a Map of Keys looks up a device
	 * by IP address or an object by name, a get with a topology object returns
	 * the object of its ID. other requests are answered at once
	 * and then applied to the topology. */
	public void onHttpRequest(WsRequeststHandler reqHandler, String requestID, ID sessionID, ID sourceAppID,
			OpCode opcode, Object data) throws Exception {
		Object returnValue = null;

		// Every GET returns after answering. A GET whose data is none of null, Map or
		// ITopologyObject falls through and is answered with null.
		if (data == null && opcode.equals(OPCODE_GET_ELEMENT)) {
			returnValue = getTopology();
			reqHandler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, returnValue);
			return;
		}

		if (data instanceof Map<?, ?> && opcode.equals(OPCODE_GET_ELEMENT)) {
			if (data instanceof Map<?, ?>) {

				Map<?, ?> params = (Map<?, ?>) data;
				// IpAddress wins when both keys are present, and with neither key the reply is
				// null. The IP lookup replies with the device or null, the name lookup with a
				// Boolean.
				if (params.containsKey(Keys.IpAddress)) {
					returnValue = isDeviceExists(params.get(Keys.IpAddress).toString());
				} else if (params.containsKey(Keys.Name)) {
					returnValue = isTopologyObjectExists(params.get(Keys.Name).toString());
				}
			}
			reqHandler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, returnValue);
			return;
		}

		if (data instanceof ITopologyObject && opcode.equals(OPCODE_GET_ELEMENT)) {
			returnValue = getTopololgyObject(((ITopologyObject) data).getID());
			reqHandler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, returnValue);
			return;
		}

		// Add, update and remove are acknowledged with null before the change is applied. The
		// outcome reaches other applications only through fireEvent.
		reqHandler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, null);

		if (data == null) {
			return;
		}
		/* add, update or remove the topology object(s) given in data and
		 * notify the other applications when the operation did not return an
		 * error message. */

		if (data instanceof ITopologyObject) {
			if (opcode.equals(OPCODE_ADD_ELEMENT)) {
				// On success the object itself is sent on; otherwise an ErrorMessage is built and
				// nothing is fired.
				returnValue = addTopologyObject((ITopologyObject) data) ? data : new ErrorMessage(OBJECT_NOT_FOUND);
				if (!(returnValue instanceof ErrorMessage)) {
					// send an add message
					fireEvent(sourceAppID, getAppID(), opcode, sessionID, returnValue);
				}

			} else if (opcode.equals(OPCODE_UPDATE_ELEMENT)) {
				returnValue = updateTopologyObject((ITopologyObject) data) ? data : new ErrorMessage(OBJECT_NOT_FOUND);
				if (!(returnValue instanceof ErrorMessage)) {
					// send an update message
					fireEvent(sourceAppID, getAppID(), opcode, sessionID, returnValue);
				}

			} else if (opcode.equals(OPCODE_REMOVE_ELEMENT)) {
				returnValue = removeTopologyObject((ITopologyObject) data) ? data : new ErrorMessage(OBJECT_NOT_FOUND);
				if (!(returnValue instanceof ErrorMessage)) {
					// send a remove message
					fireEvent(sourceAppID, getAppID(), opcode, sessionID, returnValue);
				}
			}

		} else if (data instanceof List<?>) {
			if (opcode.equals(OPCODE_REMOVE_ELEMENT)) {
				// Removal by list takes IDs, and unknown IDs are skipped. An element that is not
				// an ID throws outside the try and ends the loop. A failed removal is printed and
				// the loop goes on.
				List<?> idList = (List<?>) data;
				for (int i = 0; i < idList.size(); i++) {
					ID deviceId = (ID) idList.get(i);
					ITopologyObject topologyObject = getTopololgyObject(deviceId);
					if (topologyObject != null) {
						try {
							returnValue = removeTopologyObject(topologyObject) ? topologyObject : new ErrorMessage(OBJECT_NOT_FOUND);
							if (!(returnValue instanceof ErrorMessage)) {
								// send a remove message
								fireEvent(sourceAppID, getAppID(), opcode, sessionID, returnValue);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}
			} else if (opcode.equals(OPCODE_UPDATE_ELEMENT)) {
				// Update by list takes whole objects, and null entries are skipped. A failure on
				// one entry is printed and the loop goes on.
				List<?> topoObjects = (List<?>) data;
				for (int i = 0; i < topoObjects.size(); i++) {
					ITopologyObject topologyObject = (ITopologyObject) topoObjects.get(i);
					if (topologyObject != null) {
						try {
							returnValue = updateTopologyObject(topologyObject) ? topologyObject : new ErrorMessage(OBJECT_NOT_FOUND);
							if (!(returnValue instanceof ErrorMessage)) {
								// send an update message
								fireEvent(sourceAppID, getAppID(), opcode, sessionID, returnValue);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}
			}
		}
	}

	/* returns the device with the given IP address, or null if there is none. */
	private Object isDeviceExists(String ipAddress) {
		return getDevice(ipAddress);
	}

	/* return the ID for this server */
	@Override
	public ID getAppID() {
		return APP_ID;
	}

	/* add a message for the target application. if sessionID is available, it
	 * is collected in an except list. note session ID is null when adding an
	 * element from an outside application. */
	protected void fireEvent(ID targetID, ID sourceID, OpCode opcode, ID sessionID, Object data) {
		Vector<ID> exceptList = new Vector<ID>();
		if (sessionID != null) {
			exceptList.add(sessionID);
		}
		// Callers pass the requesting application as targetID and APP_ID as sourceID.
		WsMessagesManagerImpl.getInstance().addMessage(targetID, sourceID, opcode, data);
	}

	/* actionPerformed (ActionEvent e) handle a timer event to check for network
	 * health */
	@Override
	public void actionPerformed(ActionEvent e) {
		networkHealthCheck();
	}

	/**
	 * One polling round queues one request per SNMP device, each with the next requestIdCounter
	 * and this object as callback. Replies arrive later through the DataModel methods.
	 */
	protected void networkHealthCheck() {
		Vector polledDevices = new Vector();
		// The OID array is built once per round and shared by every device of that round.
		String[] oids = new String[statusOIDList.size()];
		for (int i = 0; i < oids.length; i++) {
			oids[i] = statusOIDList.get(i).toString();
		}
		List<ISnmpDevice> devices = getTopologyObjectsByType(ISnmpDevice.class);
		for (int i = 0; i < devices.size(); i++) {
			polledDevices.add(devices.get(i));
		}
		for (int i = 0; i < polledDevices.size(); i++) {
			ISnmpDevice snmpDevice = (ISnmpDevice) polledDevices.get(i);
			dataServer.addScalar(this, new String[] {
					snmpDevice.getIpAddress()
				}, new String[] {
					snmpDevice.getGetCommunity()
					}, oids, requestIdCounter++, 0);
		}
	}

	/**
	 * Polls a single device now with the current OID list, outside the timed rounds.
	 */
	public void networkHealthCheck(ISnmpDevice snmpDevice) {

		String[] oids = new String[statusOIDList.size()];
		for (int i = 0; i < oids.length; i++) {
			oids[i] = statusOIDList.get(i).toString();
		}
		dataServer.addScalar(this, new String[] {
				snmpDevice.getIpAddress()
			}, new String[] {
				snmpDevice.getGetCommunity()
			}, oids, requestIdCounter++, 0);
	}

	/* DataModel implementation */
	@Override
	public void onSNMPError(String IP, int ErrorNumber, int requestID, Vector varBinds) {
		// An SNMP error is passed on as a finished poll with an empty map. The device is null when
		// the IP is no longer in the topology.
		statusRequestEnded((ISnmpDevice) getDevice(IP), new HashMap());
	}

	@Override
	public void onSNMPTimeout(String IP, int requestID) {
		// Status and storage change only on the first timeout, so repeated timeouts of one device
		// cause a single update. Unknown IPs are ignored.
		ISnmpDevice device = (ISnmpDevice) getDevice(IP);
		if (device != null) {
			if (device.getStatus() != STATUS_TIMEOUT) {
				device.setStatus(STATUS_TIMEOUT);
				updateTopologyObject(device);
			}
		}
	}

	@Override
	public void onTrap(Vector varBinds, String community, String ip) {
	}

	@Override
	public void onUpdateScalar(String IP, Vector varBinds, int requestID) {
		Iterator iter = varBinds.iterator();
		Map values = new HashMap();
		while (iter.hasNext()) {
			SnmpVarBind varBind = (SnmpVarBind) iter.next();
			// Keyed by OID string; a repeated OID keeps its last value.
			values.put(varBind.getObjectID().toString(), varBind.getVariable().getVarObject());
		}
		// A reply with any null value is dropped, so the subclass never sees a partial map. With
		// no varbinds, the empty map is still passed on.
		if (!values.containsValue(null)) {
			statusRequestEnded((ISnmpDevice) getDevice(IP), values);
		}
	}

	@Override
	public void onUpdateTable(String IP, Vector varBinds, int requestID) {
	}

	/**
	 * init (boolean enableHealthCheck) do here all initalizatio actions
	 */
	protected void init(boolean enableHealthCheck) {
		/* create the SNMP data server. */
		try {
			// Defaults are 1 retry, a 5000 ms timeout and 100 packets. If construction throws, the
			// message is printed and dataServer stays null.
			dataServer = new DataServerImpl(AppConfig.getInstance().getInt("statusSnmpRetries", 1),
					AppConfig.getInstance().getInt("statusSnmpTimeout", 5000),
					AppConfig.getInstance().getInt("statusSnmpNumOfPackets", 100),
					AppConfig.getInstance().getInt("statusSnmpNumOfSetPackets", 100));
		} catch (SnmpException ex) {
			System.out.println(ex.getMessage());
		}
		/* get the oids to pull for monitoring */
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(WsAbstractHttpTopologyManager.class.getResourceAsStream("healthcheck.properties")));
		// healthcheck.properties is read from this class's package, and every line, trimmed,
		// becomes one OID.
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				statusOIDList.add(line.trim());
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
		if (enableHealthCheck) {
			/* start the thread for network health check. */
			healthCheckTimer = new Thread("NetworkHealthCheckThread") {
				@Override
				public void run() {
					// Loops for as long as the process runs. A Throwable from one round is logged
					// and the loop continues, and the sleep in finally keeps a failing round from
					// spinning.
					while (true) {
						try {
							networkHealthCheck();
						} catch (final Throwable th) {

							final Logger logger = Logger.getLogger("KeepAliveLogger");
							if (logger.isLoggable(Level.WARNING)) {
								logger.warning("Error occured while network health check");
								logger.log(Level.WARNING, th.getMessage(), th);
							}
						} finally {
							// The interval is read again on every round.
							WsUtils.sleep(AppConfig.getInstance().getLong("networkHealthCheckInterval",
									DEF_STATUS_POLLING_INTERVAL));
						}
					}
				}
			};
			healthCheckTimer.start();
		}
	}

	/**
	 * statusRequestEnded (ISnmpDevice device, Map vb) once we get an answer
	 * from an element (or error) we call this function. the derieved class
	 * will get the element and the variables we need to set it accardingly
	 */
	protected abstract void statusRequestEnded(ISnmpDevice device, Map<?, ?> vb);

	/* addStatusOID (String statusOID) add a new SNMP-RETRIEVE task */
	public void addStatusOID(String statusOID) {
		// Duplicates are not checked; an OID added twice is requested twice in each poll.
		statusOIDList.add(statusOID);
	}

	/* removeStatusOID (String statusOID) remove it from the list! (no need to
	 * clean the timer until needed again. */
	public void removeStatusOID(String statusOID) {
		// Removes the first matching OID; this takes effect from the next round.
		statusOIDList.remove(statusOID);
	} // End of removeStatusOID
}
