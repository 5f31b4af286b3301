/*
 * Table model that works out each column's type from its data, so a JTable showing it can choose
 * type-specific renderers, editors and sort comparators.
 */
package com.jalvetec.ui.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WsSortableModel extends DefaultTableModel {

	public WsSortableModel() {
		super();
	}

	public WsSortableModel(int rowCount, int columnCount) {
		super(rowCount, columnCount);
	}

	public WsSortableModel(Object[] columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	public WsSortableModel(Vector<?> columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	public WsSortableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public WsSortableModel(Vector<? extends Vector> data, Vector<?> columnNames) {
		super(data, columnNames);
	}

	/**
	 * The runtime class of the row-0 value stands for the whole column, e.g. an Integer there
	 * gives Integer.class; an empty model or a null first cell gives Object.class.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		if (getRowCount() == 0 || getValueAt(0, columnIndex) == null) {
			return Object.class;
		}

		return getValueAt(0, columnIndex).getClass();
	}
}
