package com.jalvetec.ui.table;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Table whose first column is the tree of a TreeTableModel (SwingX's JXTreeTable)
 */
public class JTreeTable extends JXTreeTable {

	public JTreeTable(TreeTableModel model) {
		super(model);
	}
}
