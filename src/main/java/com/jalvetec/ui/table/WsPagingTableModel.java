/*
 * Shows one page of another table model at a time, mapping view row r to source row startIndex +
 * r. Paging methods move startIndex in steps of pageSize and fire a data change. Reads, writes and
 * editability go to the source after that row shift. The model also listens to the source and
 * refreshes itself on inserts and deletes.
 */
package com.jalvetec.ui.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class WsPagingTableModel extends AbstractTableModel implements TableModelListener {
  private TableModel actualModel;
  private int startIndex = 0;
  private int pageSize;

  public WsPagingTableModel(TableModel origTableModel, int pageSize) {
      this.actualModel = origTableModel;
      this.pageSize = pageSize;
      this.actualModel.addTableModelListener(this);
  }

  @Override
  public int getColumnCount() {
      return actualModel.getColumnCount();
  }

  @Override
  public int getRowCount() {
    // A source no longer than one page is shown whole. Otherwise the last page shows only the rows
    // left over. Example: 25 rows, page size 10 and startIndex 20 give 5 rows.
    if(actualModel.getRowCount() <= pageSize) { return actualModel.getRowCount(); }
    if(actualModel.getRowCount() - startIndex < pageSize) { return actualModel.getRowCount() - startIndex; }
    return pageSize;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
      return actualModel.getValueAt(convertViewIndexToModel(rowIndex), columnIndex);
  }

  public void tableChanged(TableModelEvent e) {
    switch(e.getType()) {
    // A delete fires a structure change and an insert fires a data change. Updates to the source
    // are not passed on.
    case TableModelEvent.DELETE: fireTableStructureChanged(); break;    
    case TableModelEvent.INSERT: fireTableDataChanged(); break;
    default: break;
    }
  }

  @Override
  public Class<?> getColumnClass(final int columnIndex) { return actualModel.getColumnClass(columnIndex); }

  @Override
  public String getColumnName(final int column) { return actualModel.getColumnName(column); }
    

  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
      return actualModel.isCellEditable(convertViewIndexToModel(rowIndex), columnIndex);
  }

  @Override
  public void setValueAt(final Object value, final int rowIndex, final int columnIndex) { actualModel.setValueAt(value, convertViewIndexToModel(rowIndex), columnIndex); }
    
  private int convertViewIndexToModel(final int index) { 
    if(startIndex == 0) { return index; }
    return startIndex + index; 
  }

  public void next() {
    // Advances only while at least one row lies beyond the current page.
    if(startIndex + pageSize < actualModel.getRowCount()) {
        startIndex += pageSize;
        this.fireTableDataChanged();
    }
  }
    
  public void prev() {
    if (startIndex - pageSize >= 0) {
        startIndex -= pageSize;
        this.fireTableDataChanged();
    }
  }
    
  /**
   * <p>Return the current page number.
   * 
   * @return current page number
   */
  public int getCurrentPageIndex() {
    if(pageSize <= 0) { return 0; }
    if(actualModel.getRowCount() == 0) { return 0; }
    // Page numbers start at 1. Example: startIndex 20 with page size 10 gives page 3.
    return (startIndex / pageSize) + 1;
  }

  public TableModel getActualModel() { return actualModel; }

  public void goToFirst() {
    startIndex = 0;
    fireTableDataChanged();
  }

  public void goToLast() {
    // Example: with 25 rows and page size 10, the remainder 5 puts startIndex at 20. With 30 rows
    // the remainder is 0, which also gives 20.
    int lastPageRowCount = actualModel.getRowCount() % pageSize;
    if(lastPageRowCount > 0) {
      startIndex = actualModel.getRowCount() - lastPageRowCount;
    } else {
      startIndex = actualModel.getRowCount() - pageSize;
    }
    fireTableDataChanged();
  }

  public int getPageCount() {
    if(pageSize <= 0) { return 0; }
    // Rounds up. Example: 25 rows at size 10 give 3 pages.
    if(actualModel.getRowCount() % pageSize != 0) {
      return (actualModel.getRowCount() / pageSize) + 1;
    } else {
      return actualModel.getRowCount() / pageSize;
    }
  }

  public void setPageSize(int pageSize) {
    if(this.pageSize != pageSize) {
      this.pageSize = pageSize;
      // Snaps startIndex down to a multiple of the new size, so the current first row stays on the
      // page shown. Example: startIndex 25 with new size 10 gives 20.
      startIndex = pageSize > 0 ? startIndex - startIndex % pageSize : 0;
      fireTableDataChanged();
    }
  }
}
