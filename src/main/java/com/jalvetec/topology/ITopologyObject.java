package com.jalvetec.topology;

import com.jalvetec.util.ID;

import java.io.Serializable;

/**
 * An element of the topology, identified by its ID and placed under a parent.
 */

public interface ITopologyObject extends Serializable {
	public ID getID();

	public String getName();

	public ID getParentID();

	public int getType();

	public int getStatus();

	public void setStatus(int status);

	/**
	 * Changing the parent outside the manager leaves its by-parent index pointing at the old
	 * parent.
	 */
	public void setParentID(ID id);
}
