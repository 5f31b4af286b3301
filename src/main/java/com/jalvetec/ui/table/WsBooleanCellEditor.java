/*
 * Edits a cell with one shared check box. Its background follows the table's selection colors, and
 * its checked state is returned as the cell's value.
 */
package com.jalvetec.ui.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class WsBooleanCellEditor 
extends WsTableCellEditor 
implements TableCellEditor {
  /**
   * The same check box is reused for every cell that gets edited.
   */
  private JCheckBox checkBox = new JCheckBox();

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column) {
    if(isSelected) {
      checkBox.setBackground(table.getSelectionBackground());
    } else {
      checkBox.setBackground(table.getBackground());
    }
    if(value != null) {
      String s = value.toString();
      try {
        // The value goes through its text form, and Boolean.valueOf gives true only for "true" in
        // any letter case. So text such as "1" or "yes" leaves the box unchecked.
        boolean b = Boolean.valueOf(s);
        checkBox.setSelected(b);
      } catch (Exception ex) {
        checkBox.setSelected(false);
      }
    } else {
      checkBox.setSelected(false);
    }
    return checkBox;
  }

  @Override
  public Object getCellEditorValue() {
    return new Boolean(checkBox.isSelected());
  }
}
