/*
 * Wires up a runnable demo of the topology and event framework. main reads the settings, creates
 * missing tables, loads the topology into TopologyServer, and adds a "Network" folder plus one
 * SNMP device for each argument not yet known. It then starts EventServer on the trap port and
 * registers both managers with an HTTP server. Factory turns stored rows into Folder, Device and
 * SnmpDevice, which all share Element's ID-based equality. TopologyServer turns health-check
 * answers into status changes, while EventServer uses the topology to turn a trap's sender IP into
 * a source path.
 */
package com.jalvetec.topology.example;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.jalvetec.event.WsAbstractHttpEventManager;
import com.jalvetec.event.WsEvent;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.topology.IDevice;
import com.jalvetec.topology.IFolder;
import com.jalvetec.topology.ISnmpDevice;
import com.jalvetec.topology.ITopologyListener;
import com.jalvetec.topology.ITopologyObject;
import com.jalvetec.topology.WsAbstractHttpTopologyManager;
import com.jalvetec.topology.WsAbstractTopologyManager;
import com.jalvetec.topology.WsTopologyObjectFactory;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ID;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Starts a WsHttpServer (settings http.server.host and http.server.port) with
 * the topology manager and the event manager of this example, on the database
 * of the settings database.url, database.user and database.password (the
 * tables of dataschema.sql, created when missing). Each argument is the IP
 * address of an SNMP device (community public, port 161) that is added under
 * the folder "Network" when the topology does not hold it. The health check
 * polls every SNMP device and prints its answer; each trap that reaches the
 * UDP port of the setting trapListenerPort (162) becomes an event.
 */
public class TopologyExample {
	/**
	 * Every database connection in this class uses this driver: createTables and both manager
	 * constructors pass it on.
	 */
	public static final String DRIVER = "com.mysql.jdbc.Driver";
	/**
	 * The parent of the "Network" folder that main creates.
	 */
	public static final ID ROOT = new ID(0);
	/**
	 * Every Folder carries TYPE_FOLDER; the devices that main adds carry TYPE_DEVICE.
	 */
	public static final int TYPE_FOLDER = 1, TYPE_DEVICE = 2;
	/* the event type of the traps, a row of the table eventtypes */
	public static final int EVENT_TRAP = 1;
	public static final int SEVERITY_TRAP = 1;
	/**
	 * onTrap compares this text with each varbind's OID string, so the two string forms must match
	 * exactly.
	 */
	public static final String SNMP_TRAP_OID = ".1.3.6.1.6.3.1.1.4.1.0";

	/** An element of the topology; the topology manager copies one into another on update. */
	public static class Element implements ITopologyObject {
		private static final long serialVersionUID = 1L;
		private int type, status;
		private ID id, parentID;
		private String name;

		public Element(int type, ID id, ID parentID, String name, int status) {
			this.type = type;
			this.id = id;
			this.parentID = parentID;
			this.name = name;
			this.status = status;
		}

		public ID getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public ID getParentID() {
			return parentID;
		}

		public void setParentID(ID parentID) {
			this.parentID = parentID;
		}

		public int getType() {
			return type;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		/**
		 * Elements are equal by ID alone, so a folder and a device with the same ID are equal; id
		 * must not be null, because equals and hashCode dereference it.
		 */
		public boolean equals(Object o) {
			return o instanceof Element && ((Element) o).id.equals(id);
		}

		public int hashCode() {
			return id.hashCode();
		}

		public String toString() {
			return name + " (" + id + ")";
		}
	}

	public static class Folder extends Element implements IFolder {
		private static final long serialVersionUID = 1L;

		public Folder(ID id, ID parentID, String name) {
			// Folders have no health check, so they start and stay at STATUS_NA unless set
			// otherwise.
			super(TYPE_FOLDER, id, parentID, name, WsAbstractHttpTopologyManager.STATUS_NA);
		}
	}

	public static class Device extends Element implements IDevice {
		private static final long serialVersionUID = 1L;
		private String ipAddress;

		public Device(int type, ID id, ID parentID, String name, String ipAddress, int status) {
			super(type, id, parentID, name, status);
			this.ipAddress = ipAddress;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		/* the topology table keeps no net mask */
		public String getNetMask() {
			return null;
		}
	}

	public static class SnmpDevice extends Device implements ISnmpDevice {
		private static final long serialVersionUID = 1L;
		private int snmpPort;
		private String getCommunity, setCommunity;

		public SnmpDevice(int type, ID id, ID parentID, String name, String ipAddress, int status, int snmpPort,
				String getCommunity, String setCommunity) {
			super(type, id, parentID, name, ipAddress, status);
			this.snmpPort = snmpPort;
			this.getCommunity = getCommunity;
			this.setCommunity = setCommunity;
		}

		public String getGetCommunity() {
			return getCommunity;
		}

		public String getSetCommunity() {
			return setCommunity;
		}

		public int getSnmpPort() {
			return snmpPort;
		}

		/* the health check's settings */
		public int getTimeout() {
			// Looked up in the settings on every call rather than stored, with a default of 5000;
			// getRetry works the same way with a default of 1.
			return AppConfig.getInstance().getInt("statusSnmpTimeout", 5000);
		}

		public int getRetry() {
			return AppConfig.getInstance().getInt("statusSnmpRetries", 1);
		}
	}

	/** Builds the elements that WsDatabaseTopologyManager.loadTopology reads. */
	public static class Factory implements WsTopologyObjectFactory {
		public ITopologyObject createTopologyObject(int type, ID objectID, ID parentID, String name) {
			// Every plain topology object becomes a Folder whatever its stored type, because the
			// type argument is dropped and Folder fixes TYPE_FOLDER.
			return new Folder(objectID, parentID, name);
		}

		public IDevice createDevice(int type, ID objectID, ID parentID, String name, String ipAddress, int status) {
			return new Device(type, objectID, parentID, name, ipAddress, status);
		}

		public ISnmpDevice createSnmpDevice(int type, ID objectID, ID parentID, String name, String ipAddress, int status,
				int snmpPort, String getCommunity, String setCommunity) {
			return new SnmpDevice(type, objectID, parentID, name, ipAddress, status, snmpPort, getCommunity, setCommunity);
		}
	}

	/** Sets a device normal when it answers the health check, major when it answers with an error. */
	public static class TopologyServer extends WsAbstractHttpTopologyManager {
		public TopologyServer(String url, String user, String password) throws SQLException {
			// Passing this example's Factory makes loadTopology build Folder, Device and
			// SnmpDevice objects.
			super(new Factory(), DRIVER, url, user, password);
		}

		@Override
		protected void statusRequestEnded(ISnmpDevice device, Map<?, ?> vb) {
			System.out.println("Health check of " + device + ": " + vb);
			// An empty answer map counts as a failed poll (major) and any entries count as success
			// (normal); updateTopologyObject runs only when the status actually changes.
			int status = vb.isEmpty() ? STATUS_MAJOR : STATUS_NORMAL;
			if (device.getStatus() != status) {
				device.setStatus(status);
				updateTopologyObject(device);
			}
		}
	}

	/** Turns each trap into an event whose source is the path of its device in the topology. */
	public static class EventServer extends WsAbstractHttpEventManager {
		/**
		 * Used to turn a trap sender's IP into its device and that device's chain of parents.
		 */
		private WsAbstractTopologyManager topology;

		public EventServer(int trapListenerPort, WsAbstractTopologyManager topology, String url, String user,
				String password) throws SQLException, SnmpException {
			super(trapListenerPort, DRIVER, url, user, password);
			this.topology = topology;
		}

		@Override
		public void onTrap(Vector varBinds, String community, String ip) {
			// Stays "SNMPv1 trap" unless some varbind carries the trap OID; if several do, the
			// last one wins.
			String trapOID = "SNMPv1 trap";
			for (Object varBind : varBinds) {
				if (((SnmpVarBind) varBind).getObjectID().toString().equals(SNMP_TRAP_OID)) {
					trapOID = ((SnmpVarBind) varBind).getVariable().toString();
				}
			}
			List<String> path = new ArrayList<String>();
			for (ITopologyObject o = topology.getDevice(ip); o != null; o = topology.getTopololgyObject(o.getParentID())) {
				path.add(0, o.getName());
			}
			WsEvent.EventSource source = new WsEvent.EventSource();
			source.setSourcePath(path.toArray(new String[0]));
			// The device name is set to the IP only when the sender is unknown (empty path);
			// otherwise the path already names the device.
			source.setDeviceName(path.isEmpty() ? ip : "");
			source.setIp(ip);

			WsEvent event = new WsEvent();
			// The event time is the moment the trap is handled, written with WsEvent's own
			// formatter.
			event.setTimeDate(WsEvent.dateForamtter.format(new Date()));
			event.setSeverity(SEVERITY_TRAP);
			event.setAckStatus(new WsEvent.Acknowledgment(null, null, false));
			event.setType(new WsEvent.EventType(EVENT_TRAP, "Trap " + trapOID));
			event.setSource(source);
			addEvent(event);
			System.out.println("Event " + event);
		}
	}

	/** Creates the tables of dataschema.sql (working directory) that are missing and the trap's event type. */
	public static void createTables(String url, String user, String password) throws Exception {
		// Uses a separate connection from a manager created only for setup; the finally block
		// closes it even when the script or the insert fails.
		Connection c = WsDatabaseManager.createManager(DRIVER, url, user, password).openConnection();
		try {
			// The path is resolved against the working directory. CREATE statements for tables
			// that already exist fail and are only logged, so the script can be rerun safely.
			new WsTableCreatorFromSchema().createBySchema("dataschema.sql", c);
			// INSERT IGNORE keeps a rerun from failing on the event type row that is already
			// there.
			c.createStatement().execute("INSERT IGNORE INTO eventtypes VALUES (" + EVENT_TRAP + ", 'Trap')");
		} finally {
			c.close();
		}
	}

	public static void main(String[] args) throws Exception {
		AppConfig config = AppConfig.getInstance();
		String url = config.getString("database.url", "jdbc:mysql://localhost:3306/jalvetec");
		String user = config.getString("database.user", "jalvetec");
		String password = config.getString("database.password", "jalvetec");
		// Runs before either manager is built, so both start on tables that the script has already
		// created.
		createTables(url, user, password);

		TopologyServer topology = new TopologyServer(url, user, password);
		// The topology is loaded before the listener is attached, so the listener reports only
		// changes made after loading.
		topology.loadTopology();
		topology.addTopologyListener(new ITopologyListener() {
			public void topologyObjectAdded(ITopologyObject ob) {
				System.out.println("Topology: added " + ob);
			}

			public void topologyObjectUpdated(ITopologyObject ob) {
				System.out.println("Topology: updated " + ob + ", status " + ob.getStatus());
			}

			public void topologyObjectRemoved(ITopologyObject ob) {
				System.out.println("Topology: removed " + ob);
			}
		});
		// The Network folder always has ID 1 and is added only when there are device arguments and
		// the topology does not yet hold ID 1.
		ID network = new ID(1);
		if (args.length > 0 && topology.getTopololgyObject(network) == null) {
			topology.addTopologyObject(new Folder(network, ROOT, "Network"));
		}
		for (String ip : args) {
			if (topology.getDevice(ip) == null) {
				// The new ID is one more than the largest numeric ID in the topology, and at least
				// 1; a topology holding only Network (ID 1) gives 2. The cast requires every ID
				// value to be a Number. The ID is recomputed for each new device.
				int id = 1;
				for (ITopologyObject o : topology.getTopology()) {
					id = Math.max(id, ((Number) o.getID().getId()).intValue() + 1);
				}
				// Polled on port 161 with get community "public" and set community "private"; the
				// status stays NA until the first health check.
				topology.addTopologyObject(new SnmpDevice(TYPE_DEVICE, new ID(id), network, "device-" + ip, ip,
						WsAbstractHttpTopologyManager.STATUS_NA, 161, "public", "private"));
			}
		}

		// Defaults to 162, the standard SNMP trap port.
		int trapPort = config.getInt("trapListenerPort", 162);
		EventServer events = new EventServer(trapPort, topology, url, user, password);
		events.addTrapSource(args);
		WsHttpServer server = new WsHttpServer();
		server.register(topology);
		server.register(events);
		server.start();
		System.out.println("Topology " + topology.getTopology() + " and events on http://"
				+ config.getString("http.server.host", "localhost") + ":" + server.getPort() + ", traps on UDP port " + trapPort);
	}
}
