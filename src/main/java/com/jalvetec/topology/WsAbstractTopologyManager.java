/*
 * Keeps an in-memory topology in two maps: objects by ID, and lists of objects grouped by parent
 * ID. Add, update and remove must keep these two maps in step. Lookups by ID, IP address, IP and
 * port, name or type read the ID map under the instance lock, and getTopology hands out a copy of
 * the values. Removal walks the parent map depth first, so children go before their parent.
 * Listeners are kept in a vector without duplicates, and the protected fire methods notify them;
 * the map operations here do not call the fire methods themselves.
 */
package com.jalvetec.topology;

import com.jalvetec.util.ID;
import com.jalvetec.util.WsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WsAbstractTopologyManager {

	/**
	 * Primary index, with each object keyed by its own ID; addTopologyObject rejects an object
	 * whose ID is already present.
	 */
	protected Map<ID, ITopologyObject> topology = new HashMap<ID, ITopologyObject>();
	/**
	 * Secondary index from a parent ID to the objects placed under it; an entry is created with
	 * the first child and stays in the map after its list empties.
	 */
	protected Map<ID, List<ITopologyObject>> topologyByParent = new HashMap<ID, List<ITopologyObject>>();
	private Vector<ITopologyListener> topoListeners = new Vector<ITopologyListener>();

	private Logger logger;

	public WsAbstractTopologyManager() {
		this.logger = Logger.getLogger(this.getClass().getName());
	}

	public synchronized ITopologyObject getTopololgyObject(ID objectID) {
		return this.topology.get(objectID);
	} // End of getTopololgyObject

	public synchronized IDevice getDevice(String ipAddress) {
		// Linear scan that returns the first IDevice with a matching IP in HashMap order, so when
		// two devices share an IP, which one is returned is not defined.
		for (Map.Entry<ID, ITopologyObject> entry : this.topology.entrySet()) {
			ITopologyObject topoObject = entry.getValue();
			if ((topoObject instanceof IDevice) && ((IDevice) topoObject).getIpAddress().equals(ipAddress)) {
				return (IDevice) topoObject;
			}
		}
		return null;
	} // End of getDevice

	/**
	 * Matches both IP and SNMP port, so two agents on one address, on ports 161 and 1161, are told
	 * apart.
	 */
	public synchronized ISnmpDevice getSnmpDevice(String ipAddress, int port) {
		for (Map.Entry<ID, ITopologyObject> entry : this.topology.entrySet()) {
			ITopologyObject topoObject = entry.getValue();
			if (topoObject instanceof ISnmpDevice) {
				if (((ISnmpDevice) topoObject).getIpAddress().equals(ipAddress)) {
					if (((ISnmpDevice) topoObject).getSnmpPort() == port) {
						return (ISnmpDevice) topoObject;
					}
				}
			}
		}
		return null;
	} // End of getSnmpDevice

	public boolean addTopologyObject(ITopologyObject topoObject) {
		// Returns false without any change when the ID is already taken.
		if (this.getTopololgyObject(topoObject.getID()) == null) {
			this.topology.put(topoObject.getID(), topoObject);
			List<ITopologyObject> l = null;
			// The parent's list is created with the first child placed under that parent.
			if (!this.topologyByParent.containsKey(topoObject.getParentID())) {
				l = new ArrayList<ITopologyObject>();
			} else {
				l = this.topologyByParent.get(topoObject.getParentID());
			}
			l.add(topoObject);
			// Needed to store a newly created list; for an existing list it stores the same list
			// again.
			this.topologyByParent.put(topoObject.getParentID(), l);
			return true;
		}
		return false;
	} // End of addTopologyObject

	/* removes the object and, recursively, all of its children */
	public boolean removeTopologyObject(ITopologyObject topoObject) {
		boolean success = true;
		try {
			// Children go first. The list is copied because each recursive call removes the child
			// from this same list, which would shift the indexes during the loop.
			if (this.topologyByParent.containsKey(topoObject.getID())) {
				List<ITopologyObject> children = null;
				children = this.topologyByParent.get(topoObject.getID());
				children = new ArrayList<ITopologyObject>(children);
				for (int i = 0; i < children.size(); i++) {
					this.removeTopologyObject(children.get(i));
				}
			}
			// The result reflects only this object's own removal, not whether each child was
			// removed.
			success = this.topology.remove(topoObject.getID()) != null;
			// Unlinks the object from its parent's list; the entry keyed by this object's own ID
			// remains in the map, now empty.
			if (this.topologyByParent.containsKey(topoObject.getParentID())) {
				List<ITopologyObject> l = this.topologyByParent.get(topoObject.getParentID());
				if (l != null && l.size() > 0) {
					l.remove(topoObject);
				}
			}
		} catch (Exception e) {
			this.logger.warning("Error occured while removing " + topoObject + ": " + e.getMessage());
			this.logger.log(Level.WARNING, e.getMessage(), e);
			success = false;
		}
		return success;
	} // End of removeTopologyObject

	/** updateTopologyObject (ITopologyObject sourceObject) */
	public boolean updateTopologyObject(ITopologyObject newObject) {
		ITopologyObject currObject = this.getTopololgyObject(newObject.getID());
		if (currObject != null) {
			try {
				// The old parent ID is saved before the copy. The object then moves from that list
				// to the list of its current parent: going from parent A to parent B, it is
				// removed from A's list and appended to B's, with B's list created if needed.
				ID parentID = currObject.getParentID();
				WsUtils.copy(newObject, currObject);
				// Runs even when the parent is unchanged, so the object moves to the end of its
				// own parent's list.
				this.topologyByParent.get(parentID).remove(currObject);
				this.topologyByParent.computeIfAbsent(currObject.getParentID(), k -> new ArrayList<ITopologyObject>()).add(currObject);
				return true;
			} catch (Exception e) {
				// Any exception, including one from the copy, is logged and the method returns
				// false.
				this.logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		{
			return false;
		}
	} // End of updateTopologyObject

	public synchronized Vector<ITopologyObject> getTopology() {
		// Returns a new Vector, so callers can iterate over it after the lock is released.
		return new Vector<ITopologyObject>(this.topology.values());
	} // End of getTopology

	public synchronized Vector<ISnmpDevice> getSnmpDeviceList() {
		Vector<ISnmpDevice> v = new Vector<ISnmpDevice>();
		Iterator<ITopologyObject> iter = this.topology.values().iterator();
		while (iter.hasNext()) {
			ITopologyObject topoObject = iter.next();
			if (topoObject instanceof ISnmpDevice) {
				v.add((ISnmpDevice) topoObject);
			}
		}
		return v;
	} // End of getSnmpDeviceList

	public void addTopologyListener(ITopologyListener listener) {
		// Adding the same listener twice has no effect.
		if (!this.topoListeners.contains(listener)) {
			this.topoListeners.add(listener);
		}
	} // End of addTopologyListener

	public void removeTopologyListener(ITopologyListener listener) {
		this.topoListeners.remove(listener);
	} // End of removeTopologyListener

	/** fireTopologyObjectAdded (ITopologyObject topoObject) */
	protected void fireTopologyObjectAdded(ITopologyObject topoObject) {
		// Listeners run on the caller's thread, in the order they were added.
		for (int i = 0; i < this.topoListeners.size(); i++) {
			this.topoListeners.get(i).topologyObjectAdded(topoObject);
		}
	} // End of fireTopologyObjectAdded

	/** fireTopologyObjectUpdated (ITopologyObject topoObject) */
	protected void fireTopologyObjectUpdated(ITopologyObject topoObject) {
		for (int i = 0; i < this.topoListeners.size(); i++) {
			this.topoListeners.get(i).topologyObjectUpdated(topoObject);
		}
	} // End of fireTopologyObjectUpdated

	/** fireTopologyObjectRemoved (ITopologyObject topoObject) */
	protected void fireTopologyObjectRemoved(ITopologyObject topoObject) {
		for (int i = 0; i < this.topoListeners.size(); i++) {
			this.topoListeners.get(i).topologyObjectRemoved(topoObject);
		}
	} // End of fireTopologyObjectRemoved

	/** getTopologyObjectsByType (Class<T> type) return List ITopology object
	 * that are assignable to this type, including objects of derived
	 * classes. */
	protected synchronized <T extends ITopologyObject> List<T> getTopologyObjectsByType(Class<T> type) {
		List<T> objectsByType = new ArrayList<T>();
		Iterator<ITopologyObject> iterator = topology.values().iterator();
		while (iterator.hasNext()) {
			ITopologyObject topoObject = iterator.next();
			// Tests the runtime class, so passing ISnmpDevice matches every stored object whose
			// class implements it.
			if (type.isAssignableFrom(topoObject.getClass())) {
				objectsByType.add((T) topoObject);
			}
		}
		return objectsByType;
	}

	/** isTopologyObjectExists (String name) loops over the topology Objects
	 * looking for the given name. IMPLEMENTATION NOTE WE USE O(n) here! */
	protected synchronized boolean isTopologyObjectExists(String name) {
		Iterator<?> iter = topology.values().iterator();
		while (iter.hasNext()) {
			ITopologyObject topologyObject = (ITopologyObject) iter.next();
			// Exact, case-sensitive comparison; returns true at the first object whose name
			// matches.
			if (topologyObject.getName().equals(name)) {
				return true;
			}
		}
		return false;
	} // End of isTopologyObjectExists

} // End of Class WsAbstractTopologyManager
