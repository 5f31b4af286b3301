/*
 * A compact date field: an image panel shows the chosen date, and pressing it enlarges the
 * component to show a month grid built by drawCalendar. The arrow labels move the shared date
 * Calendar by one month and redraw the grid. Pressing a day stores the selection, updates the
 * text, collapses the grid and fires a "date" property change. The date from setDate is drawn red
 * and the selection blue. A single SymMouse instance handles every mouse event, and each handler
 * does nothing unless isEditable is true.
 */
package com.jalvetec.ui.calendar;

import com.jalvetec.ui.wsImagePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class WsComboCalendar extends JPanel
{
	/**
	 * Its year and month decide which month the grid shows. It is the same object passed to
	 * setDate, so the arrow labels change that object.
	 */
	Calendar date;
	TitledBorder border;
	JLabel monthYearLabel;
	JLabel subLabel;
	JLabel addLabel;
	JLabel[] dayNameLabel= new JLabel[7];
	JLabel[] dayLabel= new JLabel[31];
	JPanel calendarPanel;
	JPanel topPanel;
	JPanel line;
	SymMouse symMouse= new SymMouse();
	wsImagePanel combo= new wsImagePanel();
	public JLabel dateLabel= new JLabel();

	
	/**
	 * This is zero-based, since it indexes dayLabel directly (day 1 is 0), unlike currentDay. A
	 * value of -1 means no day has been picked.
	 */
	int selectedDay= -1;
	int selectedMonth= -1;
	int selectedYear= -1;
	/**
	 * Set by either arrow, so isChanged reports true even when no day was picked.
	 */
	boolean monthMoved= false;
	
	/**
	 * Taken from the last setDate call. This day is drawn red whenever its month and year are the
	 * month on display.
	 */
	int currentDay= -1;
	int currentMonth= -1;
	int currentYear= -1;
	
	boolean isEditable= true;
	
	boolean isCalendarShown= false;
	
	final static String[] DAY_NAME = {"S","M","T","W","T","F","S"};
	final static String[] MONTH_NAME={"January","February","March","April","May","June","July","August","September","October","November","December"};
	
	public WsComboCalendar()
	{
		// With a null layout every child uses absolute bounds. The collapsed size 80x20 matches
		// the combo panel, and toggleCalendarView restores it.
		setLayout(null);
		setOpaque(false);
		setSize(80, 20);
		// If the image fails to load, the stack trace is printed and the combo panel is still
		// added.
		try
		{
			combo.setBounds(0,0,80,20);
			combo.setImageURL(WsComboCalendar.class.getResource("images/combo.png"));
			combo.setStyle(wsImagePanel.SCALED);
			combo.setVisible(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		this.add(combo);
		
		dateLabel.setBounds(2, 2, 62, 15);
		dateLabel.setFont(new Font("Dialog", Font.BOLD, 11));
		dateLabel.setForeground(Color.BLACK);
		dateLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dateLabel.setVerticalAlignment(SwingConstants.CENTER);
		dateLabel.setVisible(true);
		
		combo.add(dateLabel);
		// isEditable starts true, so this attaches symMouse to the combo panel.
		setEditable(isEditable);
		
		setDate(Calendar.getInstance());
	}
	
	public void setEditable(boolean editable)
	{
		if(editable==false)
		{
			isEditable= false;
			try{combo.removeMouseListener(symMouse);}catch(Exception e){}
		}
		else
		{
			isEditable= true;
			// Removing the listener before adding it stops repeated calls with true from
			// registering it twice.
			try{combo.removeMouseListener(symMouse);combo.addMouseListener(symMouse);}catch(Exception e){}
		}
	}
	
	public void setDate(Calendar cal)
	{
		date= cal;
		currentDay= cal.get(Calendar.DAY_OF_MONTH);
		currentMonth= cal.get(Calendar.MONTH);
		currentYear= cal.get(Calendar.YEAR);
		// The label is formatted with US month names, for example "5 Mar 24". The stored selection
		// is left as it is.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy", Locale.US);
		this.dateLabel.setText(sdf.format(new Date(cal.getTimeInMillis())));
	}
	
	private void drawCalendar()
	{
		int year= date.get(Calendar.YEAR);
		int month= date.get(Calendar.MONTH);
		
		if(calendarPanel!=null)
		{
			this.remove(calendarPanel);
			calendarPanel=null;
		}
		// The whole grid panel and its children are rebuilt on every call, so the labels always
		// match the month in date.
		calendarPanel= new JPanel(null);
		calendarPanel.setBounds(0,20,135,128);
		calendarPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		calendarPanel.setBackground(Color.WHITE);
		this.add(calendarPanel);
		if(this.topPanel!=null)
		{
			calendarPanel.remove(this.topPanel);
			this.topPanel=null;
		}
		this.topPanel=new JPanel(null);
		this.topPanel.setBounds(1,1,134,20);
		this.topPanel.setBorder(new EtchedBorder());
		this.topPanel.setBackground(Color.LIGHT_GRAY);
		this.calendarPanel.add(this.topPanel);
		
		if(this.subLabel!=null)
		{
			this.remove(this.subLabel);
			this.subLabel=null;
		}
		this.subLabel=new JLabel("<"); 
		this.subLabel.setBounds(8,2,15,16);
		this.subLabel.setBackground(Color.lightGray);
		this.subLabel.setForeground(Color.black);
		this.subLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.subLabel.setOpaque(true);
		this.subLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		if(isEditable)
			this.subLabel.addMouseListener(symMouse);
		this.topPanel.add(this.subLabel);
		
		if(this.addLabel!=null)
		{
			this.remove(this.addLabel);
			this.addLabel=null;
		}
		this.addLabel=new JLabel(">"); 
		this.addLabel.setBounds(111,2,15,16);
		this.addLabel.setBackground(Color.lightGray);
		this.addLabel.setForeground(Color.black);
		this.addLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.addLabel.setOpaque(true);
		this.addLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		if(isEditable)
			this.addLabel.addMouseListener(symMouse);
		this.topPanel.add(this.addLabel);
		
		if(this.monthYearLabel!=null)
		{
			this.remove(this.monthYearLabel);
			this.monthYearLabel=null;
		}
		this.monthYearLabel= new JLabel(MONTH_NAME[month] +"  "+ String.valueOf(year));
		this.monthYearLabel.setBounds(11,2,113,16);
		this.monthYearLabel.setForeground(Color.black);
		this.monthYearLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.monthYearLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
		this.topPanel.add(this.monthYearLabel);
		
		if(this.line!=null)
		{
			this.calendarPanel.remove(this.line);
			this.line=null;
		}
		this.line = new JPanel(null);
		this.line.setBackground(Color.darkGray);
		this.line.setBounds(8,35,121,1);
		this.calendarPanel.add(this.line);
		
		//get firstDayOfMonth and lastDayOfMonth
		Calendar firstDay= Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches the order of
		// DAY_NAME.
		firstDay.set(year, month, 1);
		int firstDayOfMonth= firstDay.get(Calendar.DAY_OF_WEEK);
		int lastDayOfMonth;
		
		// roll moves DATE within the month without changing the month, and wraps from the last day
		// back to 1. The loop stops after that wrap. For a 30-day month, when the counter is 29
		// the date is 30; rolling gives 1, the counter becomes 30, and 1>30 ends the loop, so the
		// result is 30.
		for(lastDayOfMonth= 0; firstDay.get(Calendar.DATE)>lastDayOfMonth; lastDayOfMonth++)
		{
			firstDay.roll(Calendar.DATE, 1);
		}

		for(int c= 0; c< 7; c++)
		{
			if(this.dayNameLabel[c]!=null)
			{
				this.remove(this.dayNameLabel[c]);
				this.dayNameLabel[c]=null;
			}
			this.dayNameLabel[c]= new JLabel(DAY_NAME[c]);
			this.dayNameLabel[c].setBounds(0+c*18,21,28,15);
			this.dayNameLabel[c].setHorizontalAlignment(SwingConstants.CENTER);
			this.dayNameLabel[c].setForeground(Color.black);
			this.dayNameLabel[c].setOpaque(false);
			this.dayNameLabel[c].setFont(new Font("Dialog", Font.PLAIN, 10));
			this.calendarPanel.add(this.dayNameLabel[c]);
		}
		
		for(int c=0; c<31; c++)
		{
			if(this.dayLabel[c]!=null)
			{
				this.remove(this.dayLabel[c]);
				this.dayLabel[c]=null;
			}
		}
		
		int ix= -1;
		// The grid has 6 rows of 7 columns, and ix starts counting at column firstDayOfMonth-1 of
		// the first row. If the 1st is a Wednesday (DAY_OF_WEEK 4), cells c=0..2 leave ix at -1
		// and c=3 holds day 1. Only cells with ix below lastDayOfMonth get a label.
		for(int d= 0; d< 6; d++)
		{
			for(int c= 0; c< 7; c++)
			{
				if((d==0 && (c+1)>= firstDayOfMonth)|| d>0)
				{
					ix++;
				}
				
				if(ix>=0 && ix<lastDayOfMonth)
				{
					this.dayLabel[ix]= new JLabel(String.valueOf(ix+1));
					this.dayLabel[ix].setBounds(3+c*18,36+d*14,22,18);
					this.dayLabel[ix].setFont(new Font("Dialog", Font.PLAIN, 10));
					this.dayLabel[ix].setForeground(Color.black);
					this.dayLabel[ix].setHorizontalAlignment(SwingConstants.CENTER);
					if(isEditable)
					{
						this.dayLabel[ix].addMouseListener(symMouse);
						this.dayLabel[ix].setBackground(Color.white);
					}
					else
					{
						this.dayLabel[ix].setBackground(Color.lightGray);
					}
					this.dayLabel[ix].setOpaque(true);
					this.calendarPanel.add(this.dayLabel[ix]);
				}
			}
		}
		
		if(month==currentMonth && year==currentYear)
		{
			// currentDay is a day of the month, hence the -1. selectedDay is already zero-based.
			this.dayLabel[currentDay-1].setForeground(Color.red);
		}
		if(month==selectedMonth && year==selectedYear)
		{
			this.dayLabel[selectedDay].setForeground(Color.blue);
		}
		
		this.repaint();
	}
	
	void toggleCalendarView()
	{
		if(!isCalendarShown)
		{
			// The expanded height 148 is the 20-pixel combo plus the 128-pixel grid panel placed
			// at y=20.
			this.setSize(156,148);
			this.drawCalendar();
		}
		else
		{
			this.setSize(80,20);
		}
		isCalendarShown=!isCalendarShown;
		this.grabFocus();
	}
	
	/**
	 * Events are matched by the identity of their source component. Day labels are found by
	 * scanning dayLabel, and empty slots never match.
	 */
	class SymMouse extends MouseAdapter
	{
		public void mouseEntered(MouseEvent event)
		{
			if(isEditable)
			{
				Object object = event.getSource();
				if (object == addLabel)
				addSubLabel_mouseEntered(addLabel);
				else if(object==subLabel)
				addSubLabel_mouseEntered(subLabel);
				else
				{
					for(int c= 0; c< 31 ; c++)
					{
						if (object == dayLabel[c])
						dayLabel_mouseEntered(c);
					}
				}
			}
		}
		
		public void mouseExited(MouseEvent event)
		{
			if(isEditable)
			{
				Object object = event.getSource();
				if (object == addLabel)
				addSubLabel_mouseExited(addLabel);
				else if(object==subLabel)
				addSubLabel_mouseExited(subLabel);
				else
				{
					for(int c= 0; c< 31 ; c++)
					{
						if (object == dayLabel[c])
						dayLabel_mouseExited(c);
					}
				}
			}
		}
		
		public void mousePressed(MouseEvent event)
		{
			if(isEditable)
			{
				Object object = event.getSource();
				// Pressing the combo panel opens or closes the grid.
				if (object == combo)
				toggleCalendarView();
				else if (object == addLabel)
				addSubLabel_mousePressed(addLabel);
				else if(object==subLabel)
				addSubLabel_mousePressed(subLabel);
				else
				{
					for(int c= 0; c< 31 ; c++)
					{
						if (object == dayLabel[c])
						dayLabel_mousePressed(c);
					}
				}
			}
		}
	}
	
	private void addSubLabel_mousePressed(JLabel label)
	{
		int delta=0;
		if(label==addLabel)
			delta=1;
		else
			delta=-1;
		
		// Calendar.add carries over into the year, so December plus 1 gives January of the next
		// year. The grid is then redrawn for the new month.
		date.add(Calendar.MONTH, delta);
		monthMoved= true;
		drawCalendar();
	}
	
	private void addSubLabel_mouseEntered(JLabel label)
	{
		label.setForeground(Color.white);
	}
	
	private void addSubLabel_mouseExited(JLabel label)
	{
		label.setForeground(Color.black);
	}
	
	private void dayLabel_mousePressed(int ix)
	{
		// The old selection is recolored only if its month is still on display. It goes back to
		// black, or to red when it is the setDate day.
		if(selectedDay!=-1 && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR))
		{
			dayLabel[selectedDay].setForeground(Color.black);
			
			if(selectedDay==currentDay-1 && selectedMonth==currentMonth && selectedYear==currentYear)
			{
				dayLabel[selectedDay].setForeground(Color.red);
			}
		}
		
		dayLabel[ix].setForeground(Color.blue); //selected date
		
		
		selectedDay= ix;
		selectedMonth= date.get(Calendar.MONTH);
		selectedYear= date.get(Calendar.YEAR);

		Calendar cal= Calendar.getInstance();
		// selectedDay+1 turns the index back into a day of the month. This format uses a dash and
		// the default locale, so the label text differs from setDate's.
		cal.set(selectedYear, selectedMonth, selectedDay+1);
		SimpleDateFormat sdf = new SimpleDateFormat("d-MMM-yy");
		this.dateLabel.setText(sdf.format(new Date(cal.getTimeInMillis())));
		
		// A day can only be pressed while the grid is shown, so this toggle always collapses it.
		toggleCalendarView();
		
		// Because the old value is null, the event is always delivered, even when the same day is
		// picked again.
		firePropertyChange("date", null, cal);
	}
	
	private void dayLabel_mouseEntered(int ix)
	{
		// The selected day keeps its blue color while hovered over.
		if(!(ix==selectedDay && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR)))
		{
			dayLabel[ix].setForeground(Color.cyan);
		}
	}
	
	private void dayLabel_mouseExited(int ix)
	{
		if(!(ix==selectedDay && selectedMonth==date.get(Calendar.MONTH) && selectedYear==date.get(Calendar.YEAR)))
		{
			dayLabel[ix].setForeground(Color.black);
			// On exit, a day that is not selected returns to black, or to red when it is the
			// setDate day in the month on display.
			if(ix==currentDay-1 && currentMonth==date.get(Calendar.MONTH) && currentYear== date.get(Calendar.YEAR))
			{
				dayLabel[ix].setForeground(Color.red);
			}
		}
	}

	//return true or false to indicate that this Control is changed.
	public boolean isChanged()
	{
		// The result is false only while no day is picked and no arrow has been pressed since the
		// last reset.
		return (selectedDay==-1 && !monthMoved)?false:true;
	}
	
	//clear the selection so the control is unchanged again
	public void resetSelection()
	{
		selectedDay= -1;
		selectedMonth= -1;
		selectedYear= -1;
		monthMoved= false;
	}
	
	public Calendar getDate()
	{
		// This is a fresh instance, so the time of day is the present time, and only the year,
		// month and day are overwritten.
		Calendar result= Calendar.getInstance();
		// When a day is picked, its date is returned; for example, selectedDay 4 in March gives 5
		// March. Otherwise the setDate values are returned, not the month the arrows moved to.
		if(selectedDay!=-1)
			result.set(selectedYear, selectedMonth, selectedDay+1);
		else
			result.set(currentYear, currentMonth, currentDay);
		return result;
	}
	
	public boolean getIsCalendarShown()
	{
		return isCalendarShown;
	}
	
}
