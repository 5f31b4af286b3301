/*
 * Marker type for topology objects that act as folders, with no members of its own.
 */
package com.jalvetec.topology;

public interface IFolder extends ITopologyObject {
}
