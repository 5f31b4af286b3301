/*
 * A Swing window that shows the scheduler's tasks in an upper table and their run logs in a lower
 * table, with buttons to add, delete and rerun tasks. Both table models register with the
 * Scheduler singleton as storage listeners in init and are then seeded from getAllTasks and
 * getAllTaskLogs. Storage events keep the tables current: a TaskDetails update repaints the task
 * table, and TaskLog add or update events append or replace log rows. jbInit builds the layout
 * first, and init sets the scheduler field that bAdd_actionPerformed uses.
 */
package com.jalvetec.schedule.example.gui;

import com.jalvetec.schedule.Scheduler;
import com.jalvetec.schedule.Task;
import com.jalvetec.schedule.TaskDetails;
import com.jalvetec.schedule.TaskLog;
import com.jalvetec.schedule.TaskStatus;
import com.jalvetec.schedule.example.SMTask;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.storage.StorageListener;
import com.jalvetec.util.EventType;
import com.jalvetec.util.UniqueIDGenerator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class Frame1 extends JFrame {

	/**
	 * Backs the task table. getTaskByIndex and getValueAt cast each row to SMTask, so every task
	 * handed to this model must be an SMTask.
	 */
	class TaskModel extends AbstractTableModel implements StorageListener {

		private Vector<Task> mdata = new Vector<Task>();

		public synchronized SMTask getTaskByIndex(int idx) {
			return (SMTask) mdata.elementAt(idx);
		}

		/**
		 * Replaces the current rows instead of appending to them.
		 */
		public synchronized void addAllTasks(List<Task> tasks) {
			mdata.clear();
			mdata.addAll(tasks);
			fireTableDataChanged();
		}

		public synchronized void addTask(SMTask tsk) {
			mdata.add(tsk);
			fireTableDataChanged();
		}

		public synchronized Task removeTask(SMTask tsk) {
			// Removal matches by equals; the argument is returned even when it was not in the
			// list.
			mdata.remove(tsk);
			fireTableDataChanged();
			return tsk;
		}

		/**
		 * An index outside 0..size-1 makes Vector.remove throw.
		 */
		public synchronized Task removeTask(int idx) {
			Task tsk = mdata.remove(idx);
			fireTableDataChanged();
			return tsk;
		}

		private String[] taskcols = { "Name", "Description", "Ones",
				"NextTime", "CurrentStatus" };

		public String getColumnName(int column) {
			return taskcols[column];
		}

		public Object getValueAt(int row, int column) {
			SMTask task = (SMTask) mdata.elementAt(row);
			switch (column) {
			case 0:
				return task.getDetails().getName();
			case 1:
				return task.getDetails().getDescription();
			case 2:
				return task.getDetails().getScheduleOnce() + "";
			case 3:
				// A next time of -1 shows as text; any other value is read as epoch milliseconds
				// and shown with Date.toString.
				if (task.getDetails().getNextTime() == -1)
					return "Will not be ran";
				Date currdate = new Date(task.getDetails().getNextTime());

				return currdate.toString();
			case 4:
				return task.getDetails().getStatus();
			}

			return null;
		}

		public int getColumnCount() {
			return taskcols.length;
		}

		public int getRowCount() {

			return mdata.size();
		}

		public void taskAdded(Task tsk) {

		}

		public void taskUpdated(Task tsk) {
			// Only tasks already in the list are replaced; an unknown task is ignored, not added.
			int idx = mdata.indexOf(tsk);
			if (idx > -1) {
				mdata.set(idx, tsk);
				fireTableDataChanged();
			}

		}

		public void taskDeleted(Task tsk) {

		}

		@Override
		public <T extends WsStorageObject> void storageNotification(
				EventType type, T t) {
			// Each cell reads task.getDetails() when drawn, so one full repaint shows the new
			// values; other object types and other event types are ignored.
			if (t instanceof TaskDetails) {
				switch (type) {
				case Update:
					fireTableDataChanged();
					break;

				}
			}

		}

	}

	/**
	 * Backs the log table with a Vector of TaskLog rows that storage events keep up to date.
	 */
	class MonitorModel extends AbstractTableModel implements StorageListener {

		private Vector<TaskLog> data = new Vector<TaskLog>();

		public synchronized void addAllMonitorObjects(List<TaskLog> list) {
			data.clear();
			data.addAll(list);
			fireTableDataChanged();
		}

		private String[] taskcols = { "Name", "StartTime", "EndTime", "Status",
				"Progress", "Details" };
		public String getColumnName(int column) {
			return taskcols[column];
		}

		public int getColumnCount() {
			return taskcols.length;
		}

		public int getRowCount() {
			return data.size();
		}

		/**
		 * Called for Add events, so new runs appear at the bottom of the table.
		 */
		public void taskLogAdded(TaskLog mon) {
			data.add(mon);
			fireTableDataChanged();
		}

		public void taskLogUpdated(TaskLog mon) {
			// The row is found by equals; an unknown log is ignored.
			int idx = data.indexOf(mon);
			if (idx > -1) {
				data.set(idx, mon);
				fireTableDataChanged();
			}

		}

		public void taskLogDeleted(TaskLog mon) {

		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			TaskLog mon = data.elementAt(rowIndex);
			switch (columnIndex) {
			case 0:
				return mon.getName();
			case 1:
				Date currdate = new Date(mon.getStartTime());
				return currdate.toString();
			case 2:
				// An end time of zero or less shows as a blank cell.
				if (mon.getEndTime() <= 0)
					return "";

				currdate = new Date(mon.getEndTime());
				return currdate.toString();
			case 3:
				return mon.getStatus();
			case 4:
				// The progress value goes to MyTableCellRenderer, which casts it to Integer.
				return mon.getProgress();
			case 5:
				return mon.getProgressMessage();
			}
			return null;
		}

		/**
		 * Redraws only the Progress and Details cells (columns 4 and 5) of the matching row.
		 */
		public void taskCompleted(TaskLog tsk, TaskStatus status) {
			int idx = data.indexOf(tsk);
			fireTableCellUpdated(idx, 4);
			fireTableCellUpdated(idx, 5);

		}

		public void taskProgressUpdate(TaskLog tsk, int progress,
				String message) {

			int idx = data.indexOf(tsk);
			fireTableCellUpdated(idx, 4);
			fireTableCellUpdated(idx, 5);
		}

		@Override
		public <T extends WsStorageObject> void storageNotification(
				EventType type, T t) {
			if (t instanceof TaskLog) {
				switch (type) {
				case Add:
					taskLogAdded((TaskLog) t);
					break;
				case Update:
					taskLogUpdated((TaskLog) t);
					break;
				case Delete:
					taskLogDeleted((TaskLog) t);
					break;
				}
			}

		}

	}

	/**
	 * The same two model instances back the tables and receive the scheduler's storage events.
	 */
	TaskModel tmodel = new TaskModel();
	MonitorModel mmodel = new MonitorModel();
	Scheduler scheduler;
	JPanel topPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel middlePanel = new JPanel();
	JPanel bottomPanel = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JTable tasksTable = new JTable(tmodel);
	BorderLayout borderLayout2 = new BorderLayout();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTable monTable = new JTable(mmodel);

	/**
	 * If jbInit throws, the exception is printed and init still connects the models to the
	 * scheduler.
	 */
	public Frame1() {
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		init();
	}

	/**
	 * If Scheduler.getInstance fails, the scheduler field stays null.
	 */
	private void init() {
		try {
			scheduler = Scheduler.getInstance();
			scheduler.addStorageListener(tmodel);
			scheduler.addStorageListener(mmodel);
			tmodel.addAllTasks(scheduler.getAllTasks());
			mmodel.addAllMonitorObjects(scheduler.getAllTaskLogs());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Places the buttons at the top, the task table in the centre and the log table below it.
	 */
	private void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		middlePanel.setLayout(borderLayout2);
		bDel.setText("Delete Task");
		bDel.addActionListener(new Frame1_bDel_actionAdapter(this));
		bAdd.setText("Add Task");
		bAdd.addActionListener(new Frame1_bAdd_actionAdapter(this));
		bReRun.setText("ReRun");
		bReRun.addActionListener(new Frame1_bReRun_actionAdapter(this));
		this.getContentPane().add(middlePanel, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(tasksTable);
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		this.getContentPane().add(topPanel, BorderLayout.NORTH);
		topPanel.add(bAdd);
		topPanel.add(bDel);
		topPanel.add(bReRun);
		middlePanel.add(jScrollPane1, BorderLayout.CENTER);
		middlePanel.add(jScrollPane2, BorderLayout.SOUTH);
		jScrollPane2.getViewport().add(monTable);
		// The column is looked up by its header, so this text must match the "Progress" entry in
		// MonitorModel.taskcols.
		monTable.getColumn("Progress").setCellRenderer(
				new MyTableCellRenderer());
	}

	/**
	 * One JProgressBar instance is reused to draw every progress cell.
	 */
	class MyTableCellRenderer extends DefaultTableCellRenderer {

		JProgressBar progressBar = new JProgressBar();

		public MyTableCellRenderer() {

		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// the progress column is drawn as a progress bar
			if (column == 4) {
				progressBar.setStringPainted(true);
				// The cast needs an Integer value; for example, 60 draws the bar at 60 with the
				// text "60%".
				progressBar.setValue((Integer) value);
				progressBar.setString(value + "%");
				return progressBar;
			} else
				return super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
		}
	}

	public static void main(String[] args) {
		Frame1 frame1 = new Frame1();
		frame1.pack();
		frame1.setVisible(true);
	}

	/**
	 * Field initializers run before the constructor body, so the buttons exist when jbInit uses
	 * them.
	 */
	JButton bDel = new JButton();

	JButton bAdd = new JButton();

	JButton bReRun = new JButton();

	/**
	 * Builds a task named "Test_" plus a generated ID, with runOnce 0, a 15000 ms period and the
	 * current time as its next time. It is added to the model directly because TaskModel ignores
	 * Add events.
	 */
	public void bAdd_actionPerformed(ActionEvent e) {

		Properties properties = new Properties();
		properties.setProperty("STAM", "STAM");

		SMTask tsk = new SMTask(properties, "Test_"
				+ UniqueIDGenerator.generateIntBasedID(), "Description", 0,
				15000L, System.currentTimeMillis());

		scheduler.addTask(tsk);
		tmodel.addTask(tsk);
	}

	public void bDel_actionPerformed(ActionEvent e) {

		// getSelectedRow returns -1 when nothing is selected. The view row is used as the model
		// index, and no sorter is installed that would change the row order.
		int row = tasksTable.getSelectedRow();
		if (row > -1) {
			// The row is taken out of the table first, and the removed task is then deleted from
			// the scheduler.
			Task tsk = tmodel.removeTask(row);
			Scheduler.getInstance().deleteTask(tsk);
		}
	}

	public void bReRun_actionPerformed(ActionEvent e) {

		int row = tasksTable.getSelectedRow();
		if (row > -1) {
			

			SMTask tsk = tmodel.getTaskByIndex(row);
			// The next time is set to 0, the epoch, and updateTask passes the change to the
			// scheduler.
			tsk.getDetails().setNextTime(0L);
			Scheduler.getInstance().updateTask(tsk);
			
		}
	}

}
