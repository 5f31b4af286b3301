/*
 * Shows a grid of boolean cells, with row labels in column 0 and one data column per column
 * identifier, drawn as icons or as True/False text. A mouse click toggles the cell under the
 * pointer through setValueAt. In single-value mode, setting a cell true clears the rest of its
 * row. Mouse movement stores the hovered row and column in shared fields. The renderer reads those
 * fields to shade cells, and resetHighlighted repaints the cells that were shaded before. Lookups
 * by row identifier scan the labels in column 0.
 */
package com.jalvetec.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * 矩阵布尔值表，可设置为每行只能选其中一列，行标题显示在第一列，可以为行指定一个标识。
 *
 */
public class WsBooleanTable extends JTable {
  private Color highlightBackground = Color.LIGHT_GRAY;
  private Color highlightForeground = Color.BLACK;
  
  /**
   * -1 means nothing is hovered. The mouse listeners write these fields and the renderer reads
   * them.
   */
  private int highlightedRow = -1;
  private int highlightedColumn = -1;
  
  /**
   * When both icons are null, the renderer shows "True"/"False" text instead.
   */
  private Icon trueIcon;
  private Icon falseIcon;
  
  private Color cellBackground = null;
  private Color cellForeground = null;
  /**
   * When true, setting a cell true clears the other data cells of its row. getValueAt(int) also
   * requires this mode.
   */
  private boolean singleValue;
  
  public WsBooleanTable(Object[] rowIdentifiers, Object[] columnIdentifiers, boolean[][] values) {
    // The super call only builds a placeholder model of the right size, which init replaces.
    super(rowIdentifiers.length, columnIdentifiers.length + 1);
    init(rowIdentifiers, columnIdentifiers, values);
  }
  
  /**
   * Builds a model whose first column has an empty name and holds the row identifiers, followed by
   * one column per identifier holding boxed booleans. Example: 2 row ids and 3 column ids give a
   * 2x4 data array. With no row identifiers the model has zero rows.
   */
  private DefaultTableModel getModel(Object[] rowIdentifiers, Object[] columnIdentifiers, boolean[][] values) {
    if(columnIdentifiers == null || columnIdentifiers.length == 0) { throw new IllegalArgumentException("columnIdentifiers should not be null or empty!"); }
    Object[] columns = new Object[columnIdentifiers.length + 1];
    columns[0] = "";
    for (int i = 0; i < columnIdentifiers.length; i++) { columns[i + 1] = columnIdentifiers[i]; }
    Object[][] data = null;
    if (rowIdentifiers != null && rowIdentifiers.length > 0) {
      // Only values[0] is checked against the column count, so the other rows need the same
      // length.
      if (values == null || values.length != rowIdentifiers.length || values[0].length != columnIdentifiers.length) { throw new IllegalArgumentException("values should match the length of columnIdentifiers and rowIdentifiers!"); }
      data = new Object[rowIdentifiers.length][columns.length];
      for (int i = 0; i < rowIdentifiers.length; i++) { data[i][0] = rowIdentifiers[i]; }
      if(values == null || values.length == 0) { values = new boolean[1][columnIdentifiers.length]; }
      // Each value is shifted one column right to leave room for the label, so values[i][0] lands
      // in data[i][1].
      for (int i = 0; i < values.length; i++) { for (int j = 1; j < data[i].length; j++) { data[i][j] = values[i][j - 1]; } }
    }
    if(data == null) { data = new Object[0][columns.length]; }
    return new DefaultTableModel(data, columns);
  }
  
  /**
   * An unknown identifier gives an all-false array with one entry per data column instead of
   * throwing.
   */
  public boolean[] getValuesAt(Object rowIdentifier) {
    int row = findRow(rowIdentifier);
    if(row == -1) { return new boolean[getColumnCount() - 1]; }
    return getValuesAt(row);
  }
  
  private boolean[] getValuesAt(int row) {
    boolean[] values = new boolean[getColumnCount() - 1];
    // Reads columns 1..n, skipping the label column.
    for (int i = 0; i < values.length; i++) { values[i] = (Boolean)getValueAt(row,i + 1); }
    return values;
  }
  
  /**
   * Returns false for an unknown identifier. Otherwise it calls getValueAt(int), which throws
   * unless single-value mode is on.
   */
  public boolean getValueAt(Object rowIdentifier) {
    int row = findRow(rowIdentifier);
    if(row == -1) { return false; }
    return getValueAt(row);
  }
  
  /**
   * Compares each stored label against the argument with equals and returns the first match or -1.
   * If an identifier appears twice, rows after the first are never found.
   */
  private int findRow(Object rowIdentifier) {
    int row = -1;
    for (int i = 0; i < getRowCount(); i++) {
      Object name = getValueAt(i, 0);
      if (name.equals(rowIdentifier)) {
        row = i;
        break;
      }
    }
    return row;
  }
  
  /**
   * Tells whether any data cell in the row is true. In single-value mode that means whether the
   * row has a selection.
   */
  public boolean getValueAt(int row) {
    if(!isSingleValue()) { throw new IllegalArgumentException("The table is not single value, you should not use this method!"); }
    for (int i = 1; i < getColumnCount(); i++) {
      Boolean b = (Boolean)getValueAt(row, i);
      if(b.booleanValue()) { return true; }
    }
    return false;
  }
  
  private void init(Object[] rowIdentifiers, Object[] columnIdentifiers, boolean[][] values) {
    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setResizingAllowed(false);
    // setModel has to run before the renderer loop, because installing a model rebuilds the
    // table's columns and would drop renderers set earlier.
    setModel(getModel(rowIdentifiers,columnIdentifiers,values));
    BooleanTableCellRenderer bRend = new BooleanTableCellRenderer();
    for (int i = 0; i < getColumnCount(); i++) {
      if(i == 0) {
        // Row labels use the header's renderer so they look like header cells. All data columns
        // share one boolean renderer.
        getColumnModel().getColumn(i).setCellRenderer(getTableHeader().getDefaultRenderer());
      } else {
        getColumnModel().getColumn(i).setCellRenderer(bRend);
      }
    }
    addMouseMotionListener(new MouseMotionListener());
    addMouseListener(new MouseListener());
  }
  
  public void setHeaderFont(Font f) { getTableHeader().setFont(f); }
  public void setHeaderBackground(Color c) { getTableHeader().setBackground(c); }
  public void setHeaderForeground(Color c) { getTableHeader().setForeground(c); }
  
  /**
   * Only Boolean values are accepted. Column indices are view indices, which match model indices
   * because init turns off column reordering. Example in single-value mode: a row with column 3
   * true, set column 5 true, ends with every other data column false and only column 5 true.
   * Setting false changes just that one cell.
   */
  @Override
  public void setValueAt(Object aValue, int row, int column) {
    if(aValue instanceof Boolean) {
      // 只能选择其中一个
      if(isSingleValue() && ((Boolean)aValue).booleanValue()) {
        for (int i = 1; i < getColumnCount(); i++) { if(i != column) { super.setValueAt(false, row, i); } }
      }
      super.setValueAt(aValue, row, column);
      
    } else {
      throw new IllegalArgumentException("Value must be boolean!");
    }
  }

  /**
   * No editor ever starts. Values change only through clicks or direct setValueAt calls.
   */
  public boolean isCellEditable(int row, int column) { return false; }

  public int getHighlightedColumn() { return highlightedColumn; }

  public void setHighlightedColumn(int highlightedColumn) { this.highlightedColumn = highlightedColumn; }

  public int getHighlightedRow() { return highlightedRow; }

  public void setHighlightedRow(int highlightedRow) { this.highlightedRow = highlightedRow; }

  private void toggleValue(int row, int column) {
    // Clicks on the label column do nothing. The flip goes through setValueAt so the single-value
    // rule still applies.
    if(column == 0) { return; }
    Boolean value = (Boolean) getValueAt(row, column);
    setValueAt(!value.booleanValue(), row, column);
  }
  
  /**
   * Clears the hover fields, then fires one update for the old row across all columns and one for
   * the old column across all rows, so the shaded cells repaint with normal colors. Negative
   * indices mean nothing was hovered, so there is nothing to repaint.
   */
  private void resetHighlighted(int row, int col) {
    if(row < 0 || col < 0) { return; }
    setHighlightedRow(-1);
    setHighlightedColumn(-1);
    tableChanged(new TableModelEvent(getModel(), row, row, -1, TableModelEvent.UPDATE));
    tableChanged(new TableModelEvent(getModel(), 0, getRowCount(), col, TableModelEvent.UPDATE));
  }

  public Icon getFalseIcon() { return falseIcon; }

  public void setFalseIcon(Icon falseIcon) { this.falseIcon = falseIcon; }

  public Icon getTrueIcon() { return trueIcon; }

  public void setTrueIcon(Icon trueIcon) { this.trueIcon = trueIcon; }

  public Color getCellBackground() { return cellBackground; }

  public void setCellBackground(Color cellBackground) { this.cellBackground = cellBackground; }

  public Color getCellForeground() { return cellForeground; }

  public void setCellForeground(Color cellForeground) { this.cellForeground = cellForeground; }
  
  public Color getHighlightBackground() { return highlightBackground; }

  public void setHighlightBackground(Color highlightBackground) { this.highlightBackground = highlightBackground; }

  public void setHighlightForeground(Color highlightForeground) { this.highlightForeground = highlightForeground; }
  public Color getHighlightForeground() { return highlightForeground; }
  
  /**
   * values needs one entry per data column, and the identifier goes in column 0. A duplicate
   * identifier is accepted, but lookups only reach its first row.
   */
  public void addRow(Object rowIdentifier, boolean[] values) {
    if(values.length != (getColumnCount() - 1)) { throw new IllegalArgumentException("Invalid length of values!"); }
    Vector<Object> row = new Vector<Object>();
    row.add(rowIdentifier);
    for (int i = 0; i < values.length; i++) { 
      row.add(new Boolean(values[i]));
    }
    DefaultTableModel model = (DefaultTableModel) getModel();
    model.addRow(row);
  }
  
  private class BooleanTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
      // The text is cleared first so that only the icon, or the True/False fallback, is shown.
      setText("");
      setHorizontalAlignment(SwingConstants.CENTER);
      // Shades an L shape: the hovered row up to the hovered column, and the hovered column down
      // to the hovered row. Example: hovering at row 2, column 3 shades columns 1-3 of row 2 and
      // rows 0-2 of column 3. Column 0 uses the header renderer and is never shaded. While both
      // fields are -1, no cell matches.
      if((row == getHighlightedRow() && column <= getHighlightedColumn())
          || (row <= getHighlightedRow() && column == getHighlightedColumn())) {
        setBackground(getHighlightBackground());
        setForeground(getHighlightForeground());
      } else {
        setBackground(getCellBackground());
        setForeground(getCellForeground());
      }
      if(value != null) {
        Boolean b = (Boolean)value;
        // 两个图标都没有显示文本信息
        if(getTrueIcon() == null && getFalseIcon() == null) {
          setText(b ? "True" : "False");
        }
        // If only one icon is set, cells holding the other value show neither an icon nor text.
        setIcon(b ? getTrueIcon() : getFalseIcon());
      }
      return this;
    }
  }
  
  /**
   * Clears the old highlight before storing the new position. It then fires updates for the new
   * row and for the new column's rows 0 through the hovered row, so only those cells repaint.
   */
  private class MouseMotionListener extends MouseMotionAdapter {
    @Override
    public void mouseMoved(MouseEvent e) {
      int oldRow = getHighlightedRow();
      int oldCol = getHighlightedColumn();
      resetHighlighted(oldRow,oldCol);
      setHighlightedColumn(columnAtPoint(e.getPoint()));
      setHighlightedRow(rowAtPoint(e.getPoint()));
      // 重置选中的行
      tableChanged(new TableModelEvent(getModel(),getHighlightedRow(),getHighlightedRow(),-1,TableModelEvent.UPDATE));
      // 重置选中的列
      tableChanged(new TableModelEvent(getModel(),0,getHighlightedRow(),getHighlightedColumn(),TableModelEvent.UPDATE));
    }
  }
  
  /**
   * Leaving the table removes the highlight, and a click toggles the cell under the pointer.
   */
  private class MouseListener extends MouseAdapter {
    @Override
    public void mouseExited(MouseEvent e) { resetHighlighted(getHighlightedRow(),getHighlightedColumn()); }
    @Override
    public void mouseClicked(MouseEvent e) { toggleValue(rowAtPoint(e.getPoint()),columnAtPoint(e.getPoint())); }
  }
  
  /**
   * Demo: a 7x8 single-value grid with custom colors and a true icon loaded from a resource beside
   * the class. It adds row H, prints two lookups and shows the grid in a frame.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame(); 
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    String[] rowIdentifiers = { "A","B","C","D","E","F","G" };
    String[] columnIdentifiers = { "1","2","3","4","5","6","7","8" };
    boolean[][] values = 
    { 
      { false,true, false, false, false, false, false, false },
      { false,false, false, false, false, true, false, false },
      { false,false, false, false, true, false, false, false },
      { false,false, true, false, false, false, false, false },
      { false,false, false, false, false, true, false, false },
      { false,false, false, false, false, false, true, false },
      { true, false,false, false, false, false, false, false }
    };
    WsBooleanTable table = new WsBooleanTable(rowIdentifiers, columnIdentifiers, values);
    table.setSingleValue(true);
    table.setTrueIcon(new ImageIcon(WsBooleanTable.class.getResource("icon_checked.gif")));
    table.setHighlightBackground(Color.BLACK);
    table.setHighlightForeground(Color.WHITE);
    table.setHeaderBackground(Color.BLUE);
    table.setHeaderForeground(Color.GREEN);
    table.setCellBackground(Color.YELLOW);
    table.setCellForeground(Color.RED);
    table.setHeaderFont(new Font("Arial",Font.BOLD,12));
    table.addRow("H",new boolean[] { true, false, false, false, false, false, false, false });
    System.out.println(table.getValueAt("B"));
    System.out.println(table.getValuesAt(2));
    f.getContentPane().add(new JScrollPane(table));
    f.pack();
    f.setVisible(true);
  }

  public boolean isSingleValue() { return singleValue; }

  /**
   * Turning the mode on leaves rows that already hold several true values as they are. The rule
   * applies only to later setValueAt calls.
   */
  public void setSingleValue(boolean singleValue) { this.singleValue = singleValue; }
}
