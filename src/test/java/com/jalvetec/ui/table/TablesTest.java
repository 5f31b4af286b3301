/*
 * Exercises the table package through five tests. The boolean table keeps one true per row,
 * checked through its API and through a synthetic click. The grouping model turns flat rows into a
 * tree keyed by leading columns, read through a recursive printer and a tree table. The paging bar
 * shows a window of rows while edits pass through to the backing model. The sortable models type
 * their columns, and the boolean cell editor has a click threshold and parses values.
 */
package com.jalvetec.ui.table;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

public class TablesTest {

	@Test
	void booleanTableKeepsOneTruePerRowWhenSingleValue() {
		// Rows are named A and B and value columns 1 to 3; each inner boolean array holds one
		// row's values.
		WsBooleanTable table = new WsBooleanTable(new Object[] { "A", "B" }, new Object[] { "1", "2", "3" },
				new boolean[][] { { true, false, false }, { false, false, false } });
		// Looking up by 0 throws IllegalArgumentException at this point.
		assertThrows(IllegalArgumentException.class, () -> table.getValueAt(0));
		table.setSingleValue(true);
		// In single-value mode, setting one cell true clears the row's other trues: view column 3
		// is A's third value, so A goes from {true,false,false} to {false,false,true}.
		table.setValueAt(true, 0, 3);
		assertArrayEquals(new boolean[] { false, false, true }, table.getValuesAt("A"));
		// B holds no true, so its single value reads false.
		assertFalse(table.getValueAt("B"));
		// A non-Boolean value such as the String "yes" is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> table.setValueAt("yes", 1, 1));
		// A row added with exactly one true reports true as its single value.
		table.addRow("C", new boolean[] { false, true, false });
		assertTrue(table.getValueAt("C"));
	}

	@Test
	void clickOnBooleanTableTogglesTheCell() {
		WsBooleanTable table = new WsBooleanTable(new Object[] { "A" }, new Object[] { "1", "2" }, new boolean[][] { { false, true } });
		table.setSingleValue(true);
		// With default column widths, x 80 falls in the second view column, A's first value. The
		// first click sets it and clears the other true, and the second click turns it off and
		// leaves no true.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 80, 5, 1, false));
		assertArrayEquals(new boolean[] { true, false }, table.getValuesAt("A"));
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 80, 5, 1, false));
		assertArrayEquals(new boolean[] { false, false }, table.getValuesAt("A"));
	}

	/**
	 * Prints a group as name(child,child,…) and a leaf as its column 1 value, so the whole
	 * grouping can be compared as one string.
	 */
	static String tree(WsGroupTableModel model, Object node) {
		if (model.isLeaf(node)) return String.valueOf(model.getValueAt(node, 1));
		StringBuilder sb = new StringBuilder(node.toString()).append('(');
		for (int i = 0; i < model.getChildCount(node); i++) sb.append(i > 0 ? "," : "").append(tree(model, model.getChild(node, i)));
		return sb.append(')').toString();
	}

	@Test
	void groupModelNestsRowsUnderTheirOwnKeys() {
		DefaultTableModel flat = new DefaultTableModel(new Object[][] { { "1", "1", "a" }, { "1", "2", "b" }, { "2", "1", "c" }, { "1", "1", "d" } },
				new Object[] { "k1", "k2", "v" });
		// Grouping by two key columns leaves two model columns, with v at index 1. Rows keep their
		// input order inside a group, so d joins a under keys 1 and 1.
		WsGroupTableModel model = new WsGroupTableModel(flat, 2);
		// The root prints with an empty name, so the string starts with an open bracket.
		assertEquals("(1(1(a,d),2(b)),2(1(c)))", tree(model, model.getRoot()));
		assertEquals(2, model.getColumnCount());
		assertEquals("v", model.getColumnName(1));
		JTreeTable treeTable = new JTreeTable(model);
		treeTable.expandAll();
		// Expanded, the visible rows are 1, 1, a, d, 2, b, 2, 1, c, which makes 9 rows without the
		// root, so row 3 is d.
		assertEquals(9, treeTable.getRowCount());
		assertEquals("d", treeTable.getValueAt(3, 1));
		// A null key forms a group of its own that prints with an empty name and comes before keys
		// 1 and 2.
		flat.insertRow(0, new Object[] { null, "1", "e" });
		WsGroupTableModel withEmpty = new WsGroupTableModel(flat, 2);
		assertEquals("((1(e)),1(1(a,d),2(b)),2(1(c)))", tree(withEmpty, withEmpty.getRoot()));
	}

	@Test
	void pagingBarPagesThroughTheRowsAndEditsReachTheData() {
		DefaultTableModel data = new DefaultTableModel(7, 1);
		for (int i = 0; i < 7; i++) data.setValueAt(i, i, 0);
		JTable table = new JTable(data);
		// The returned panel holds the table with the paging bar in its south region, as the next
		// line relies on.
		JPanel panel = WsTablePagingSupport.installPaging(table);
		WsTablePagingSupport bar = (WsTablePagingSupport) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		bar.setPageSize(3);
		// Component 2 of the bar is the field that shows page/total.
		JTextField page = (JTextField) bar.getComponent(2);
		// With page size 3 over 7 rows there are three pages starting at values 0, 3 and 6.
		// Pressing > on the last page stays there, and << returns to the first.
		String[] buttons = { ">", ">>", ">", "<", "<<" };
		String[] pages = { "2/3", "3/3", "3/3", "2/3", "1/3" };
		int[] first = { 3, 6, 6, 3, 0 };
		for (int i = 0; i < buttons.length; i++) {
			for (int c = 0; c < bar.getComponentCount(); c++) {
				if (bar.getComponent(c) instanceof JButton && ((JButton) bar.getComponent(c)).getText().equals(buttons[i])) ((JButton) bar.getComponent(c)).doClick();
			}
			assertEquals(pages[i], page.getText(), buttons[i]);
			assertEquals(first[i], table.getValueAt(0, 0), buttons[i]);
		}
		((JButton) bar.getComponent(4)).doClick();
		assertEquals(1, table.getRowCount());
		// Editing view row 0 of the last page writes to model row 6.
		table.setValueAt(60, 0, 0);
		assertEquals(60, data.getValueAt(6, 0));
		// a window tall enough for all the rows shows them from the first
		bar.setPageSize(7);
		assertEquals("1/1", page.getText());
		assertEquals(60, table.getValueAt(6, 0));
	}

	@Test
	void sortableModelsTypeColumnsByTheirFirstRow() {
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		rows.add(new Vector<Object>(java.util.List.of("x", 1)));
		WsSortableModel model = new WsSortableModel(rows, new Vector<String>(java.util.List.of("s", "n")));
		// Column 1 is typed by the Integer in the first row.
		assertEquals(Integer.class, model.getColumnClass(1));
		// With no rows there is nothing to type by, so the class falls back to Object.
		assertEquals(Object.class, new WsSortableModel(0, 2).getColumnClass(1));
		WsSortableTableModel readOnly = new WsSortableTableModel(rows, new Vector<String>(java.util.List.of("s", "n")));
		assertEquals(String.class, readOnly.getColumnClass(0));
		// Cells are editable until setReadOnly(true).
		assertTrue(readOnly.isCellEditable(0, 0));
		readOnly.setReadOnly(true);
		assertFalse(readOnly.isCellEditable(0, 0));
		// a first row with an empty cell, as a row count leaves them
		assertEquals(Object.class, new WsSortableModel(2, 2).getColumnClass(1));
		assertEquals(Object.class, new WsSortableTableModel(2, 2).getColumnClass(1));
		DefaultTableModel empty = new DefaultTableModel(1, 1);
		// Delegates every call to a one-cell DefaultTableModel whose cell is empty. Unlike the two
		// concrete models, this one still types that column as String.
		WsAbstractSortableTableModel abstractModel = new WsAbstractSortableTableModel(true) {
			public int getRowCount() { return empty.getRowCount(); }
			public int getColumnCount() { return empty.getColumnCount(); }
			public String getColumnName(int c) { return empty.getColumnName(c); }
			public Object getValueAt(int r, int c) { return empty.getValueAt(r, c); }
			public void setValueAt(Object v, int r, int c) { empty.setValueAt(v, r, c); }
			public void addTableModelListener(javax.swing.event.TableModelListener l) { }
			public void removeTableModelListener(javax.swing.event.TableModelListener l) { }
		};
		assertEquals(String.class, abstractModel.getColumnClass(0));
	}

	@Test
	void cellEditorsStartAfterTheClickCountAndGiveBooleans() {
		WsBooleanCellEditor editor = new WsBooleanCellEditor();
		editor.setClickCount(2);
		JTable table = new JTable(1, 1);
		// With a click count of 2, a single-click press doesn't start editing, a double-click
		// does, and a non-mouse event always does.
		assertFalse(editor.isCellEditable(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		assertTrue(editor.isCellEditable(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false)));
		assertTrue(editor.isCellEditable(new java.util.EventObject(table)));
		// The String "TRUE" selects the check box, and a string that is not a boolean word gives
		// Boolean.FALSE.
		assertTrue(((JCheckBox) editor.getTableCellEditorComponent(table, "TRUE", false, 0, 0)).isSelected());
		editor.getTableCellEditorComponent(table, "maybe", false, 0, 0);
		assertEquals(Boolean.FALSE, editor.getCellEditorValue());
	}
}
