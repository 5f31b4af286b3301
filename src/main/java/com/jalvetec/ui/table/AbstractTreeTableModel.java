package com.jalvetec.ui.table;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Base of a tree table model on SwingX's, with the child index and the insert event of its subclasses
 */
public abstract class AbstractTreeTableModel extends org.jdesktop.swingx.treetable.AbstractTreeTableModel implements TreeTableModel {

	public AbstractTreeTableModel(Object root) {
		super(root);
	}

	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i) == child) {
				return i;
			}
		}
		return -1;
	}

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent event = null;
		for (TreeModelListener listener : getTreeModelListeners()) {
			if (event == null) {
				event = new TreeModelEvent(source, path, childIndices, children);
			}
			listener.treeNodesInserted(event);
		}
	}
}
