/*
 * Drives the calendar widgets by calling their mouse listeners directly, so no window or event
 * queue is needed. The helpers build a Calendar for a given day and reduce one to a year, month
 * and day list, so assertions ignore the time of day. The first test moves a month, presses a day,
 * and checks the changed flag until reset and when editing is off. The second test checks the
 * combo's popup, width, label text and single date event.
 */
package com.jalvetec.ui.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CalendarsTest {

	/**
	 * Calls each registered listener's mousePressed with a one-click press at (1,1) instead of
	 * posting the event, so the handler runs at once on the calling thread.
	 */
	static void press(Component c) {
		for (MouseListener l : c.getMouseListeners()) l.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
	}

	/**
	 * Calendar.getInstance carries the current time, and set leaves hour, minute and second as
	 * they were, which is why comparisons go through ymd.
	 */
	static Calendar day(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		return cal;
	}

	static List<Integer> ymd(Calendar cal) {
		return List.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	void calendarGivesTheDayClickedInTheMonthShown() {
		WsCalendar calendar = new WsCalendar();
		calendar.setDate(day(2021, Calendar.JANUARY, 15));
		assertFalse(calendar.isChanged());
		// Starting from 15 January, pressing addLabel and then dayLabel[27] gives 28 February, so
		// index 27 is day 28 of the month now shown.
		press(calendar.addLabel);
		press(calendar.dayLabel[27]);
		assertTrue(calendar.isChanged());
		assertEquals(List.of(2021, Calendar.FEBRUARY, 28), ymd(calendar.getDate()));
		calendar.resetSelection();
		assertFalse(calendar.isChanged());
		calendar.setEditable(false);
		press(calendar.dayLabel[3]);
		assertFalse(calendar.isChanged());
	}

	@Test
	void comboCalendarOpensOnClickAndPicksADay() {
		WsComboCalendar combo = new WsComboCalendar();
		combo.setDate(day(2021, Calendar.MARCH, 2));
		assertEquals(List.of(2021, Calendar.MARCH, 2), ymd(combo.getDate()));
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		combo.addPropertyChangeListener("date", events::add);
		press(combo.combo);
		assertTrue(combo.getIsCalendarShown());
		assertEquals(156, combo.getWidth());
		press(combo.dayLabel[9]);
		assertFalse(combo.getIsCalendarShown());
		assertEquals(80, combo.getWidth());
		// The label uses day, abbreviated month and two-digit year: dayLabel[9] in March 2021
		// shows 10-Mar-21.
		assertEquals("10-Mar-21", combo.dateLabel.getText());
		assertEquals(List.of(2021, Calendar.MARCH, 10), ymd(combo.getDate()));
		// Exactly one date event fires for the pick, and its new value is the picked Calendar.
		assertEquals(1, events.size());
		assertEquals(List.of(2021, Calendar.MARCH, 10), ymd((Calendar) events.get(0).getNewValue()));
		// With editing off a press leaves the popup closed; turning editing back on lets it open
		// again.
		combo.setEditable(false);
		press(combo.combo);
		assertFalse(combo.getIsCalendarShown());
		combo.setEditable(true);
		press(combo.combo);
		assertTrue(combo.getIsCalendarShown());
	}
}
