/*
 * Builds a Swing month-view date picker from absolutely positioned labels: a header with previous
 * and next arrows around the month and year, a row of weekday initials, and up to 31 day cells in
 * a six-by-seven grid. setDate records the reference day and drawCalendar rebuilds every label for
 * the displayed month. One shared inner mouse listener routes hover and press events to handlers
 * that change the month or select a day. The selection is kept as a zero-based day index plus
 * month and year, and is read back through getDate, isChanged and resetSelection.
 */
package com.jalvetec.ui.calendar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class WsCalendar 
extends JPanel {
	/**
	 * Holds the very object passed to setDate, so the month arrows also change the caller's
	 * Calendar.
	 */
	Calendar date;

	TitledBorder border;
	JLabel monthYearLabel;
	JLabel subLabel;
	JLabel addLabel;
	JLabel[] dayNameLabel=new JLabel[7];

	/**
	 * Slot i holds the label for day i+1; after a redraw, slots past the month's last day are
	 * null.
	 */
	JLabel[] dayLabel=new JLabel[31];

	LineBorder dayBorder;

	SymMouse aSymMouse = new SymMouse();


	/**
	 * Zero-based day index, with -1 meaning no day has been picked since construction or
	 * resetSelection.
	 */
	int selectedDay = -1;
	int selectedMonth = -1;
	int selectedYear = -1;

	boolean monthMoved=false;

	/**
	 * The day given to setDate (today when built by the constructor), which is drawn in red
	 * whenever its month is shown.
	 */
	int currentDay = -1;
	int currentMonth = -1;
	int currentYear = -1;

	boolean isEditable=true;



	static final String[] DAY_NAME=new String[]{"S","M","T","W","T","F","S"};

	static final String[] MONTH_NAME=new String[]{"January","February","March","April","May","June",
		"July","August","September","October","November","December"};

	/**
	 * The layout is null because every child label is placed with setBounds, so the panel keeps a
	 * fixed 156 by 145 size.
	 */
	public WsCalendar() {
		setLayout(null);
		setSize(156,145);

		setPreferredSize(new Dimension(156, 145));
		border=new TitledBorder("");
		setBackground(Color.white);
		setBorder(border);

		dayBorder=new LineBorder(Color.gray);

		setDate(Calendar.getInstance());
	}


	/**
	 * Toggles listeners and backgrounds on the current labels; the catches absorb the exceptions
	 * raised on labels that are still null.
	 */
	public void setEditable(boolean p_isEditable) {
		if(!p_isEditable) {
			this.setBackground(Color.lightGray);
			isEditable=false;
			try {
				subLabel.removeMouseListener(aSymMouse);
			}catch(Exception e){

			}

			try {
				addLabel.removeMouseListener(aSymMouse);
			}catch(Exception e){

			}
			try {
				// In a month shorter than 31 days the first null slot throws, which ends the loop
				// there.
				for(int c=0;c<31;c++) {
					dayLabel[c].removeMouseListener(aSymMouse);
					// Blue marks the selected day, which keeps its highlight in either mode.
					if(dayLabel[c].getBackground()!=Color.blue)
						dayLabel[c].setBackground(Color.lightGray);
				}
			}catch(Exception e){

			}
		} else {
			this.setBackground(Color.white);
			isEditable=true;
			try {
				subLabel.addMouseListener(aSymMouse);
			}catch(Exception e){

			}
			try {
				addLabel.addMouseListener(aSymMouse);
			}catch(Exception e){

			}
			try {
				for(int c=0;c<31;c++) {
					dayLabel[c].addMouseListener(aSymMouse);
					if(dayLabel[c].getBackground()!=Color.blue)
						dayLabel[c].setBackground(Color.white);
				}
			}catch(Exception e){

			}

		}

	}

	/**
	 * Sets the red-marked reference day before drawing, so drawCalendar can compare the shown
	 * month against it.
	 */
	public void setDate(Calendar p_cal) {
		currentDay = p_cal.get(Calendar.DAY_OF_MONTH);
		currentMonth = p_cal.get(Calendar.MONTH);
		currentYear = p_cal.get(Calendar.YEAR);

		drawCalendar(p_cal);
	}

	/**
	 * Removes and recreates every label on each call so that old ones never pile up; listeners are
	 * attached only while editable.
	 */
	private void drawCalendar(Calendar p_cal) {

		date = p_cal;

		int year = p_cal.get(Calendar.YEAR);
		int month = p_cal.get(Calendar.MONTH); 
		Calendar c;
		// Add Sub Month Button
		if(subLabel!=null) {
			remove(subLabel);
			subLabel=null;
		}
		subLabel=new JLabel("<");
		subLabel.setBounds(1,1,20,20);
		subLabel.setBackground(Color.blue);
		subLabel.setForeground(Color.white);
		subLabel.setHorizontalAlignment(SwingConstants.CENTER);
		subLabel.setOpaque(true);
		subLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 12)); 
		if(isEditable)
			subLabel.addMouseListener(aSymMouse);
		add(subLabel);
		if(addLabel!=null) {
			remove(addLabel);
			addLabel=null;
		}
		addLabel=new JLabel(">");
		addLabel.setBounds(134,1,20,20);
		addLabel.setBackground(Color.blue);
		addLabel.setForeground(Color.white);
		addLabel.setHorizontalAlignment(SwingConstants.CENTER);
		addLabel.setOpaque(true);
		addLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 12)); 
		if(isEditable)
			addLabel.addMouseListener(aSymMouse);
		add(addLabel);

		if(monthYearLabel!=null) {
			remove(monthYearLabel);
			monthYearLabel=null;
		}
		monthYearLabel=new JLabel(MONTH_NAME[month]+"  "+String.valueOf(year));
		monthYearLabel.setBounds(21,1,113,20);
		monthYearLabel.setBackground(Color.blue);
		monthYearLabel.setForeground(Color.white);
		monthYearLabel.setHorizontalAlignment(SwingConstants.CENTER);
		monthYearLabel.setOpaque(true);
		monthYearLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 12)); 
		add(monthYearLabel);


		// A separate Calendar is used for the scan, so the displayed date keeps its day of month.
		c = Calendar.getInstance();		

		c.set(year, month, 1);
		// DAY_OF_WEEK is 1 for Sunday, matching the first column of DAY_NAME.
		int firstDayOfMonth=c.get(Calendar.DAY_OF_WEEK);
		int lastDayOfMonth = 0;
		// roll wraps the day within the month without touching the month, so counting steps until
		// it returns to 1 gives the length: in a 30-day month the thirtieth roll yields 1, 1 > 30
		// fails, and lastDayOfMonth is 30.
		do {
			c.roll (Calendar.DAY_OF_MONTH, 1);
			lastDayOfMonth++;
		} while (c.get(Calendar.DAY_OF_MONTH) > lastDayOfMonth);

		for(int c1=0;c1<7;c1++) {
			if(dayNameLabel[c1]!=null) {
				remove(dayNameLabel[c1]);
				dayNameLabel[c1]=null;
			}

			dayNameLabel[c1]=new JLabel(DAY_NAME[c1]);
			dayNameLabel[c1].setBounds(0+c1*21,21,28,15);
			dayNameLabel[c1].setBackground(Color.lightGray);
			dayNameLabel[c1].setHorizontalAlignment(SwingConstants.CENTER);
			dayNameLabel[c1].setOpaque(true);
			dayNameLabel[c1].setFont(new java.awt.Font("Dialog", Font.PLAIN, 12)); 
			add(dayNameLabel[c1]);

		}

		for(int c1=0;c1<31;c1++) {
			if(dayLabel[c1]!=null) {
				remove(dayLabel[c1]);
				dayLabel[c1]=null;
			}
		}
		int ix=-1;
		// Six rows of seven give 42 cells, enough for a 31-day month that starts on Saturday (6
		// blanks + 31).
		for(int c1=0;c1<6;c1++) {
			for(int c2=0;c2<7;c2++) {
				// In the first row, a cell gets a day only from the weekday of the 1st onward: if
				// the 1st is a Wednesday (4), columns 0 to 2 stay empty and column 3 gets day 1.
				if(c1==0) {
					if((c2+1)>=firstDayOfMonth) {
						ix++;
					}
				}
				else
					ix++;
				if(ix>=0 && ix<lastDayOfMonth) {
					dayLabel[ix]=new JLabel(String.valueOf(ix+1));
					dayLabel[ix].setBounds(3+c2*21,38+17*c1,22,18);
					dayLabel[ix].setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
					dayLabel[ix].setForeground(Color.black); 
					dayLabel[ix].setHorizontalAlignment(SwingConstants.CENTER);
					dayLabel[ix].setBorder(dayBorder);
					if(isEditable) {
						dayLabel[ix].addMouseListener(aSymMouse);
						dayLabel[ix].setBackground(Color.white);

					} else
						dayLabel[ix].setBackground(Color.lightGray);
					dayLabel[ix].setOpaque(true);
					add(dayLabel[ix]);
				}
			}

		}

		// currentDay is one-based, hence the -1 to reach its label.
		if(month==currentMonth && year==currentYear)
			dayLabel[currentDay-1].setForeground(Color.red);

		// Restores the highlight when the user navigates back to the month holding the selection.
		if(month==selectedMonth && year==selectedYear) {
			dayLabel[selectedDay].setBackground(Color.blue);
			dayLabel[selectedDay].setForeground(Color.white);
		}

		repaint();

	}

	/**
	 * Finds which label fired by identity against the fields, and does nothing while the calendar
	 * is read-only.
	 */
	class SymMouse
	extends MouseAdapter {
		public void mouseEntered(MouseEvent event) {
			if(isEditable) {
				Object object = event.getSource();

				if (object == addLabel)
					addSubLabel_mouseEntered(addLabel);
				else if (object == subLabel)
					addSubLabel_mouseEntered(subLabel);
				else for (int c = 0; c < 31; c++) {
					if (object == dayLabel[c])
						dayLabel_mouseEntered(c);
				}
			}
		}

		public void mouseExited(MouseEvent event) {
			if(isEditable) {
				Object object = event.getSource();

				if (object == addLabel)
					addSubLabel_mouseExited(addLabel);
				else if (object == subLabel)
					addSubLabel_mouseExited(subLabel);
				else for (int c = 0; c < 31; c++) {
					if (object == dayLabel[c])
						dayLabel_mouseExited(c);
				}
			}
		}

		public void mousePressed(MouseEvent event) {
			if(isEditable) {


				Object object = event.getSource();

				if (object == addLabel)
					addSubLabel_mousePressed(addLabel);
				else if (object == subLabel)
					addSubLabel_mousePressed(subLabel);
				else for (int c = 0; c < 31; c++) {
					if (object == dayLabel[c])
						dayLabel_mousePressed(c);
				}
			}
		}
	}

	/**
	 * Calendar.add carries into the year, so December plus one gives January of the next year; the
	 * day may be clamped, for example January 31 becomes the last day of February.
	 */
	private void addSubLabel_mousePressed(JLabel p_label) {
		int delta=0;
		if(p_label==addLabel)
			delta=1;
		else
			delta=-1;
		date.add(Calendar.MONTH,delta);
		drawCalendar(date);
		// Marks the widget as changed even when no day has been picked.
		monthMoved=true;
	}

	private void addSubLabel_mouseEntered(JLabel p_label) {
		p_label.setBackground(Color.lightGray);
		p_label.setForeground(Color.blue);
	}

	private void addSubLabel_mouseExited(JLabel p_label) {
		p_label.setBackground(Color.blue);
		p_label.setForeground(Color.white);
	}

	private void dayLabel_mousePressed(int ix) {

		// The old selection is repainted only if it lies in the shown month, since its index would
		// otherwise point at another day's label.
		if(selectedDay!=-1 && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR)) {
			dayLabel[selectedDay].setBackground(Color.white);
			dayLabel[selectedDay].setForeground(Color.black);
			if(selectedDay==(currentDay-1) && selectedMonth==currentMonth && selectedYear==currentYear)
				dayLabel[selectedDay].setForeground(Color.red);
		}

		dayLabel[ix].setBackground(Color.blue);
		dayLabel[ix].setForeground(Color.white);

		selectedDay=ix;
		selectedMonth=date.get(Calendar.MONTH);
		selectedYear=date.get(Calendar.YEAR);
	}

	/**
	 * Hover paints cyan on every day except the selected one, which stays blue.
	 */
	private void dayLabel_mouseEntered(int ix) {
		if(!(ix==selectedDay && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR)))
			dayLabel[ix].setBackground(Color.cyan);
	}

	/**
	 * Puts back the normal white and black look, or red text for the reference day.
	 */
	private void dayLabel_mouseExited(int ix) {
		if(!(ix==selectedDay && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR))) {
			dayLabel[ix].setBackground(Color.white);
			dayLabel[ix].setForeground(Color.black);
			if(ix==(currentDay-1) && currentMonth==date.get(Calendar.MONTH) && currentYear==date.get(Calendar.YEAR))
				dayLabel[ix].setForeground(Color.red);
		}
	}

	/**
	 * True once a day is picked or the month has moved since construction or the last
	 * resetSelection.
	 */
	public boolean isChanged() {
		if(selectedDay==-1 && !monthMoved)
			return false;
		else
			return true;
	}

	/**
	 * Clears the fields only; label colors stay as they are until the next redraw.
	 */
	public void resetSelection() {
		selectedDay=-1;
		selectedMonth=-1;
		selectedYear=-1;
		monthMoved=false;
	}

	public Calendar getDate() {
		// Without a selection this returns the current moment, not the displayed month; with one,
		// selectedDay 14 becomes day 15, and the time of day is the time of the call.
		Calendar result = Calendar.getInstance();
		if(selectedDay!=-1)
			result.set(selectedYear,selectedMonth,selectedDay+1);
		return result;
	}
}
