/*
 * Gives table models a read-only flag that controls cell editing, and guesses each column's class
 * from its first row.
 */
package com.jalvetec.ui.table;

import javax.swing.table.TableModel;

public abstract class WsAbstractSortableTableModel implements TableModel {
  protected boolean readOnly = false;

  public WsAbstractSortableTableModel(boolean readOnly) {
    this.readOnly = readOnly;
  }

  // 获取列类型
  public Class<?> getColumnClass(final int columnIndex) {
    // Only row 0 is checked. An empty table, a column past the end or a null first value all fall
    // back to String.
    if (getRowCount() > 0 && getColumnCount() > columnIndex && getValueAt(0, columnIndex) != null) {
      return getValueAt(0, columnIndex).getClass();
    }
    return String.class;
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return !isReadOnly();
  }

  public boolean isReadOnly() {
    return readOnly;
  }
}
