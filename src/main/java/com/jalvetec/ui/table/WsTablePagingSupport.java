/*
 * Adds a bar of first, previous, next and last buttons with a page indicator under a JTable, so
 * the table shows its rows one page at a time. installPaging is the entry point: it wraps the
 * table's model in a WsPagingTableModel, puts that wrapper on the table and returns a panel
 * holding the table and the bar. Button clicks are passed to the paging model, and the bar listens
 * to that model's table events to redraw the indicator. The page size is the number of rows that
 * fit in the visible area and is recomputed whenever the panel is resized.
 */
package com.jalvetec.ui.table;

import com.jidesoft.swing.ContentContainer;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class WsTablePagingSupport extends ContentContainer implements
		ActionListener, TableModelListener {
	private WsPagingTableModel pagingModel;

	private int pageSize;

	private JButton nextButton;

	private JButton prevButton;

	private JButton goToLastButton;

	private JButton goToFirstButton;

	private JTextField currentPageTextField;

	/**
	 * Private, so instances come only from installPaging. init must run before tableChanged, which
	 * writes into the text field, and setModel must run before any setPageSize call, which reads
	 * pagingModel.
	 */
	private WsTablePagingSupport(TableModel model) {
		super();
		if (model == null) {
			throw new IllegalArgumentException("null model");
		}
		init();

		setModel(model);

		// Fills the indicator at once, instead of leaving the placeholder "1" until the first
		// model event.
		tableChanged(new TableModelEvent(model));
	}

	public TableModel getPagingModel() {
		return pagingModel;
	}

	public void setModel(TableModel model) {
		// Each call creates a new wrapper with the current pageSize and registers this bar on it;
		// the table is not switched to that wrapper here, and installPaging sets it on the table
		// only once.
		pagingModel = new WsPagingTableModel(model, pageSize);
		pagingModel.addTableModelListener(this);
	}

	/**
	 * Called from the resize listener with the number of rows that fit, e.g. a 200-pixel viewport
	 * with 16-pixel rows gives 12 rows per page.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		pagingModel.setPageSize(pageSize);
	}

	private void init() {
		// All four buttons share one 25 by 20 size and zero margins so the short arrow labels fit;
		// the order of the add calls below sets the left-to-right order of the bar.
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 5));
		prevButton = new JideButton("<");
		prevButton.setPreferredSize(new Dimension(25, 20));
		prevButton.setMargin(new Insets(0, 0, 0, 0));
		prevButton.addActionListener(this);

		nextButton = new JideButton(">");
		nextButton.setPreferredSize(prevButton.getPreferredSize());
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(this);

		goToLastButton = new JideButton(">>");
		goToLastButton.setPreferredSize(prevButton.getPreferredSize());
		goToLastButton.setMargin(new Insets(0, 0, 0, 0));
		goToLastButton.addActionListener(this);

		goToFirstButton = new JideButton("<<");
		goToFirstButton.setPreferredSize(prevButton.getPreferredSize());
		goToFirstButton.setMargin(new Insets(0, 0, 0, 0));
		goToFirstButton.addActionListener(this);

		currentPageTextField = new JTextField("1");
		currentPageTextField.setHorizontalAlignment(JTextField.CENTER);
		currentPageTextField.setEditable(false);
		currentPageTextField.setPreferredSize(new Dimension(80, 20));

		add(goToFirstButton);
		add(prevButton);
		add(currentPageTextField);
		add(nextButton);
		add(goToLastButton);
	}

	/**
	 * Clicks are told apart by comparing the event source with each button, since this bar is the
	 * listener on all four.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == nextButton) {
			pagingModel.next();
		} else if (e.getSource() == prevButton) {
			pagingModel.prev();
		} else if (e.getSource() == goToFirstButton) {
			pagingModel.goToFirst();
		} else if (e.getSource() == goToLastButton) {
			pagingModel.goToLast();
		}
	}

	/**
	 * Shows the current page index and the page count as "index/count", read from the paging model
	 * after each change.
	 */
	public void tableChanged(TableModelEvent e) {
		currentPageTextField.setText(pagingModel.getCurrentPageIndex() + "/"
				+ pagingModel.getPageCount());
	}

	public static JPanel installPaging(final JTable table) {
		TableModel model = table.getModel();
		final WsTablePagingSupport support = new WsTablePagingSupport(model);

		JPanel containerPanel = new JPanel(new BorderLayout());
		final JScrollPane scrollPane = new JScrollPane(table);
		// Both scroll bars are turned off because paging, not scrolling, brings other rows into
		// view.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		containerPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// page size follows the number of rows that fit in the viewport
				int height = scrollPane.getViewport().getHeight();
				int rows = height / table.getRowHeight();
				support.setPageSize(rows);
			}
		});
		// The swap comes after the support is built, because the support took the table's original
		// model as the source it pages over.
		table.setModel(support.getPagingModel());
		containerPanel.add(scrollPane);
		containerPanel.add(support, BorderLayout.SOUTH);
		return containerPanel;
	}

	/**
	 * Demo that fills ten columns, A to J, with 54 rows of random numbers below 10000 and shows
	 * them paged in a frame.
	 */
	public static void main(String[] args) {
		JTable table = new JTable();
		DefaultTableModel model = new DefaultTableModel();
		model.setColumnIdentifiers(new Object[] { "A", "B", "C", "D", "E", "F",
				"G", "H", "I", "J" });
		Random r = new Random();

		for (int i = 0; i < 54; i++) {
			Vector<Integer> row = new Vector<Integer>();
			for (int j = 0; j < 10; j++) {
				row.add(r.nextInt(10000));
			}
			model.addRow(row);

		}
		table.setModel(model);

		JFrame f = new JFrame();
		f.add(installPaging(table));
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);
	}
}
