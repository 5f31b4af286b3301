package com.jalvetec.ui.table;

/**
 * Model of a tree table: a tree whose nodes have a value for each column (the SwingX one)
 */
public interface TreeTableModel extends org.jdesktop.swingx.treetable.TreeTableModel {
}
