/*
 * Callback contract for observers told when topology objects are added, updated or removed.
 */
package com.jalvetec.topology;

public interface ITopologyListener {

	public void topologyObjectAdded(ITopologyObject ob);

	public void topologyObjectUpdated(ITopologyObject ob);

	public void topologyObjectRemoved(ITopologyObject ob);
}
