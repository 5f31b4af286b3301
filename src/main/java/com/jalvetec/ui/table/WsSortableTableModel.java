/*
 * Table model that works out column types from its first row and adds a read-only switch. When the
 * switch is on, editing is turned off for every cell; when it is off, the inherited editability
 * rules apply.
 */
package com.jalvetec.ui.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WsSortableTableModel extends DefaultTableModel
{
    /**
     * Only the boolean constructor sets this; every other constructor leaves the model editable
     * until setReadOnly is called.
     */
    protected boolean readOnly = false;
	
    public WsSortableTableModel(boolean readOnly)
    {
		super();
		this.readOnly = readOnly;
    }

    public WsSortableTableModel(int rowCount, int columnCount)
    {
		super(rowCount, columnCount);
    }

    public WsSortableTableModel(Object[] columnNames, int rowCount)
    {
		super(columnNames, rowCount);
    }

    public WsSortableTableModel(Vector<?> columnNames, int rowCount)
    {
		super(columnNames, rowCount);
    }

    public WsSortableTableModel(Object[][] data, Object[] columnNames)
    {
		super(data, columnNames);
    }

    public WsSortableTableModel(Vector<? extends Vector> data, Vector<?> columnNames)
    {
		super(data, columnNames);
    }

    /**
     * Row 0 decides the type of the whole column; with no rows, or a null in that row,
     * Object.class is returned.
     */
    public Class<?> getColumnClass(int columnIndex)
    {
		if (getRowCount() == 0 || getValueAt(0, columnIndex) == null)
		{
	    	return Object.class;
		}
	
		return getValueAt(0, columnIndex).getClass();
    }

    /**
     * The flag is read on every call, so setReadOnly takes effect on the next edit attempt without
     * any event being fired.
     */
    public boolean isCellEditable(int row, int column)
    {
		if (isReadOnly())
	    	return false;
		else
	   		return super.isCellEditable(row, column);
    }	

    public boolean isReadOnly()
    {
		return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
		this.readOnly = readOnly;
    }
}
