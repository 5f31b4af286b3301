/*
 * Plays the user for the dialog helpers. answer runs the show call in a FutureTask on a new thread
 * and polls Window.getWindows for a showing JDialog. It then runs the user's actions on the event
 * thread and returns the dialog's result. find walks the component tree, click presses buttons by
 * their text, and field picks the i-th text field found, so each test just names the button or
 * field to use.
 */
package com.jalvetec.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.jalvetec.ui.text.wsTextField;

/** The dialogs run modal on their own thread, as a caller's would; the test acts as the user. */
public class WsDialogTest {

	/**
	 * If no dialog shows within 5 seconds, d stays null and the user action fails. If the dialog
	 * never closes, result.get throws a TimeoutException after 5 seconds. When several dialogs are
	 * showing, the last one listed is taken.
	 */
	static Object answer(Callable<Object> show, Consumer<JDialog> user) throws Exception {
		FutureTask<Object> result = new FutureTask<Object>(show);
		new Thread(result).start();
		JDialog dialog = null;
		for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
			}
		}
		final JDialog d = dialog;
		// invokeAndWait runs the user actions on the event thread, as Swing requires, and returns
		// only after they finish.
		SwingUtilities.invokeAndWait(() -> user.accept(d));
		return result.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Searches depth-first in component order and appends every match to found, which it returns.
	 * Matches are searched inside as well, so nested components are reached.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Clicks every button whose text matches. If none matches, nothing happens.
	 */
	static void click(JDialog d, String text) {
		for (AbstractButton b : find(d, AbstractButton.class, new ArrayList<AbstractButton>())) {
			if (b.getText().equals(text)) b.doClick();
		}
	}

	/**
	 * i counts text fields in find's depth-first order. In the phone dialog, index 1 is the second
	 * field.
	 */
	static wsTextField field(JDialog d, int i) {
		return find(d, wsTextField.class, new ArrayList<wsTextField>()).get(i);
	}

	@Test
	void inputDialogReturnsIntegerForNumbersTextOrNullOnCancel() throws Exception {
		// A numeric field yields an Integer, a text field yields a String, and Cancel yields null
		// even after text was typed.
		assertEquals(123, answer(() -> WsDialog.showInputDialog(null, true, 5, wsTextField.NUMERIC),
				d -> { field(d, 0).setText("123"); click(d, "OK"); }));
		// the range form starts at its minimum and is numeric too
		assertEquals(10, answer(() -> WsDialog.showInputDialog(null, true, 10, 99, wsTextField.NUMERIC), d -> click(d, "OK")));
		assertEquals("ab", answer(() -> WsDialog.showInputDialog(null, true, 2, wsTextField.TEXT),
				d -> { field(d, 0).setText("ab"); click(d, "OK"); }));
		assertNull(answer(() -> WsDialog.showInputDialog(null, true, 5, wsTextField.NUMERIC),
				d -> { field(d, 0).setText("7"); click(d, "Cancel"); }));
	}

	@Test
	void phoneDialogSplitsAndRebuildsTheNumber() throws Exception {
		// "+86 (10) 1234 5678" comes back as "+86 (10) 12345678", with the space in the local part
		// dropped. Clearing the second field also drops the parentheses: "+972 555". With a null
		// number, Cancel returns null.
		assertEquals("+86 (10) 12345678", answer(() -> WsDialog.showPhoneInputDialog(null, "+86 (10) 1234 5678", true), d -> click(d, "OK")));
		assertEquals("+972 555", answer(() -> WsDialog.showPhoneInputDialog(null, "+972 (3) 555", true),
				d -> { field(d, 1).setText(""); click(d, "OK"); }));
		assertNull(answer(() -> WsDialog.showPhoneInputDialog(null, null, true), d -> click(d, "Cancel")));
	}

	@Test
	void datePickerReturnsTheDayClicked() throws Exception {
		// set leaves the current time of day in place, which is why only year, month and day are
		// compared.
		Calendar march = Calendar.getInstance();
		march.set(2020, Calendar.MARCH, 15);
		Date picked = (Date) answer(() -> WsDialog.showDatePicker(null, march.getTime(), true), d -> {
			for (JLabel l : find(d, JLabel.class, new ArrayList<JLabel>())) {
				if (l.getText().equals("10")) {
					// Delivers a press straight to each listener of the label reading "10": time
					// 0, no modifiers, at (1, 1), one click, not a popup trigger.
					for (MouseListener m : l.getMouseListeners()) m.mousePressed(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				}
			}
			click(d, "OK");
		});
		Calendar got = Calendar.getInstance();
		got.setTime(picked);
		assertEquals(List.of(2020, Calendar.MARCH, 10), List.of(got.get(Calendar.YEAR), got.get(Calendar.MONTH), got.get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	void defaultDialogClosesOnOkOnlyWhenInputIsValid() {
		// An array, so the anonymous subclass reads the value that the test changes later.
		final boolean[] valid = { false };
		WsDefaultDialog dialog = new WsDefaultDialog(null, "Edit", false) {
			public boolean validateInput() { return valid[0]; }
		};
		// -1 marks the starting result, so the test can see that a refused OK leaves it untouched.
		dialog.setDialogResult(-1);
		dialog.setVisible(true);
		// When validation fails, OK leaves the dialog showing with result -1. Once it passes, OK
		// hides the dialog with OK_OPTION, and Cancel then sets CANCEL_OPTION.
		dialog.okButton.doClick();
		assertTrue(dialog.isVisible());
		assertEquals(-1, dialog.getDialogResult());
		valid[0] = true;
		dialog.okButton.doClick();
		assertFalse(dialog.isVisible());
		assertEquals(JOptionPane.OK_OPTION, dialog.getDialogResult());
		dialog.cancelButton.doClick();
		assertEquals(JOptionPane.CANCEL_OPTION, dialog.getDialogResult());
		dialog.dispose();
	}

	@Test
	void modelessDialogsWaitForTheAnswer() throws Exception {
		// With modal set to false, the show methods still return the user's answer, so they wait
		// until the dialog closes.
		assertEquals("+86 (10) 12345678", answer(() -> WsDialog.showPhoneInputDialog(null, "+86 (10) 1234 5678", false), d -> click(d, "OK")));
		assertEquals(7, answer(() -> WsDialog.showInputDialog(null, false, 5, wsTextField.NUMERIC),
				d -> { field(d, 0).setText("7"); click(d, "OK"); }));
		assertNotNull(answer(() -> WsDialog.showDatePicker(null, null, false), d -> click(d, "OK")));
	}

	@Test
	void defaultDialogClosedByTheWindowIsCancelled() {
		WsDefaultDialog dialog = new WsDefaultDialog(null, "Edit", false) {
			public boolean validateInput() { return true; }
		};
		dialog.setVisible(true);
		// A window-closing event is handled like Cancel: the dialog hides and the result is
		// CANCEL_OPTION.
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertFalse(dialog.isVisible());
		assertEquals(JOptionPane.CANCEL_OPTION, dialog.getDialogResult());
		dialog.dispose();
	}

	@Test
	void centerWindowPlacesTheWindowInTheMiddleOfItsParent() {
		JFrame parent = new JFrame();
		parent.setBounds(100, 50, 400, 300);
		JDialog window = new JDialog(parent);
		window.setSize(200, 500);
		// Example: x = 100 + (400 − 200) / 2 = 200. The centred y would be 50 + (300 − 500) / 2 =
		// −50, but the expected y is 50, the parent's top.
		WsDialog.centerWindow(parent, window);
		assertEquals(new java.awt.Point(200, 50), window.getLocation());
		parent.dispose();
	}
}
