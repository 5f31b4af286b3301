/*
 * Turns a flat table model into a tree. The first endIndex columns become nested group levels, and
 * each distinct value forms one node under its parent group. Every source row then becomes a leaf
 * under its deepest group. Tree column 0 shows the group value, and the other columns show the
 * source columns that follow the grouped ones. The tree is built once, in the constructor, by
 * rebuildModel.
 */
package com.jalvetec.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * 支持树形显示的分组表
 *
 */
public class WsGroupTableModel extends AbstractTreeTableModel {
  protected TableModel tableModel = null;
  /**
   * Source column indices used as group levels, in nesting order. The constructor fills it with
   * 0..endIndex-1.
   */
  protected List<Integer> groups = new ArrayList<Integer>();
  
  public WsGroupTableModel(TableModel tableModel, final int endIndex) {
    // The root passed here is replaced by the one rebuildModel creates.
    super(new Row(null, new ArrayList<Object>(), -1, true));
    this.tableModel = tableModel;
    //[0,endIndex)
    for (int i = 0; i < endIndex; i++) {
      groups.add(i);
    }
    rebuildModel();
  }
  
  /**
   * Finds a direct child whose group value equals the argument, with two nulls counting as equal.
   * Returns null if there is none.
   */
  protected Row search(Row row, Object rowIndex) {
    for (int i = 0; i < row.children.size(); i++) {
      Row child = row.children.get(i);
      if(java.util.Objects.equals(rowIndex, child.rowIndex)) { return child; }
    }
    return null;
  }
  
  /**
   * Follows row rowIdx's values down through the first level group columns, and returns the root
   * when level is 0. Every node along the way must already exist, which rebuildModel ensures by
   * building one level at a time.
   */
  protected Row parent(int rowIdx, int level) {
    Row row = (Row)getRoot();
    for (int i = 0; i < level; i++) { row = search(row, tableModel.getValueAt(rowIdx, groups.get(i))); }
    return row;
  }
  
  /**
   * Collects nodes from the given one up to the root, leaving the root out. The array runs from
   * the bottom up, and is empty for the root.
   */
  protected Object[] path(Row row) {
    List<Object> path = new ArrayList<Object>();
    while(row.parent != null) {
      path.add(row);
      row = row.parent;
    }
    return path.toArray();
  }
  
  /**
   * Builds one level at a time. For each level, every source row either finds its group node under
   * its parent or creates one. So all parents exist before the next level looks them up. A new
   * group node keeps the non-group values of the first row that created it. Example with the demo
   * data: level 0 makes 1 and 2, level 1 makes 1/1, 1/2 and 2/1, and the last loop hangs all ten
   * rows as leaves.
   */
  protected void rebuildModel() {
    this.root = new Row(null, new ArrayList<Object>(), -1, false);
    for (int i = 0; i < groups.size(); i++) {
      for (int j = 0; j < tableModel.getRowCount(); j++) {
        final int columnIndex = groups.get(i);
        Object currentIndex = tableModel.getValueAt(j, columnIndex);
        Row current = new Row(currentIndex,convertTableRowToList(j),columnIndex, false);
        if(i == 0 && search((Row)getRoot(), currentIndex) == null) {
          ((Row)getRoot()).addChild(current);
          fireTreeNodesInserted(this, path(((Row)getRoot())), new int[]{ ((Row)getRoot()).children.size() }, new Object[]{current});
        } else if(search(parent(j, i), currentIndex) == null) {
          Row parent = parent(j, i);
          parent.addChild(current);
          fireTreeNodesInserted(this, path(parent), new int[]{ parent.children.size() }, new Object[]{current});
        }
      }
    }
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      Row parent = parent(i, groups.size());
      // Leaves have a null group value, so their tree column is empty.
      Row current = new Row(null,convertTableRowToList(i),-1,false);
      parent.addChild(current);
    }
  }
  
  protected List<Object> convertTableRowToList(int rowIdx) {
    List<Object> values = new ArrayList<Object>();
    for (int i = groups.size(); i < tableModel.getColumnCount(); i++) {
      values.add(tableModel.getValueAt(rowIdx, i));
    }
    return values;
  }

  /**
   * Columns after the tree column map to source column column-1+groups.size(). Example: with 2
   * groups, tree column 1 shows source column 2.
   */
  public Class<?> getColumnClass(int column) { if(column == 0) { return TreeTableModel.class; } return tableModel.getColumnClass(column - 1 + groups.size()); }
  public int getColumnCount() {  return tableModel.getColumnCount() - groups.size() + 1; }
  public String getColumnName(int column) { if(column == 0) { return ""; } return tableModel.getColumnName(column - 1 + groups.size()); }
  public Object getValueAt(Object node, int column) {
    Row row = (Row)node;
    return row.valueAt(column);
  }
  
  public Object getChild(Object parent, int index) {
    Row row = (Row)parent;
    return row.children.get(index);
  }
  public int getChildCount(Object parent) {
    Row row = (Row)parent;
    return row.children.size();
  }
  
  static class Row {
    Row parent = null;
    Object rowIndex;
    List<Row> children = new ArrayList<Row>();
    List<Object> values = null;
    int columnIndex = -1;
    boolean root = false;
    public Row(Object rowIndex, List<Object> values, int columnIndex, boolean root) {
      this.rowIndex = rowIndex;
      this.values = values;
      this.columnIndex = columnIndex;
      this.root = root;
    }
    public void addChild(Row child) {
      child.parent = this;
      children.add(child);
    }
    public boolean isRoot() { return root; }
    public String toString() { return rowIndex == null ? "" : rowIndex.toString(); }
    /**
     * Column 0 gives the group value. A column past the stored values gives an empty string
     * instead of throwing.
     */
    public Object valueAt(int column) { 
      if(column == 0) { return rowIndex; } 
      if(values.size() <= column - 1) { return ""; }
      return values.get(column - 1); 
    }
    /**
     * Rows are equal when their group values are equal. A row whose group value is null equals
     * nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
      if((obj instanceof Row) && rowIndex != null) {
        Row row = (Row)obj;
        return rowIndex.equals(row.rowIndex);
      }
      return false;
    }
  }
 
  /**
   * Demo: groups the three-column sample by col1 and col2, so col3 is the only data column.
   */
  public static void main(String[] args) {
    DefaultTableModel model = new DefaultTableModel(
      new Object[][] {
      { "1", "1", "1" }, //0 0 
      { "1", "1", "2" }, //0 0
      { "1", "1", "3" }, //0 0
      { "1", "2", "1" }, //0 1
      { "1", "2", "2" }, //0 1
      { "1", "2", "3" }, //0 1
      { "1", "2", "4" }, //0 1
      { "2", "1", "1" }, //1 0
      { "2", "1", "2" }, //1 0
      { "2", "1", "3" }  //1 0
      }, 
      new Object[] { "col1","col2","col3" });
    WsGroupTableModel groupModel = new WsGroupTableModel(model, 2);
    System.out.println(groupModel);
    
    JFrame f = new JFrame(); 
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JTreeTable treeTable = new JTreeTable(groupModel);
    f.getContentPane().add(new JScrollPane(treeTable));
    f.pack();
    f.setVisible(true);
  }
}
