/*
 * Checks the input rules of the text components without showing a window, by inserting into their
 * documents one character at a time and firing focus-lost on their listeners. Each field type
 * keeps only the characters its rule allows. Some fields put back earlier text, or clear, when
 * left incomplete or out of range. Further tests cover MAC parsing and formatting, the IP check,
 * the combo label's selection and events, the editor's modified state and value-driven locking,
 * and tool tips for text that doesn't fit.
 */
package com.jalvetec.ui.text;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

public class TextFieldsTest {

	/** Types the keys one at a time at the end, as a user would; returns the text. */
	static String type(JTextComponent field, String keys) throws Exception {
		// Each single-character insert passes through the document's filter on its own, so a
		// rejected key leaves nothing and the later keys are still tried.
		for (char c : keys.toCharArray()) {
			field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
		}
		return field.getDocument().getText(0, field.getDocument().getLength());
	}

	/**
	 * Calls every focus listener's focusLost, which is where fields revert or clear incomplete
	 * input, and returns the text afterwards.
	 */
	static String leave(JTextComponent field) throws Exception {
		for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		return field.getDocument().getText(0, field.getDocument().getLength());
	}

	static wsTextField field(int limit, int type) {
		return new wsTextField(limit, type);
	}

	@Test
	void numericFieldsKeepDigitsWithinTheLimitAndReportEachRejection() throws Exception {
		final int[] errors = { 0 };
		wsTextField number = field(4, wsTextField.NUMERIC);
		// The listener runs once for each rejected insert.
		number.setWsTextFieldListener(() -> errors[0]++);
		// Limit 4: the 'a' is refused, and '4' and '5' would pass four characters, so the result
		// is -123 with three rejections.
		assertEquals("-123", type(number, "-12a345"));
		assertEquals(3, errors[0]);
		// POSITIVE_NUMERIC refuses the minus sign.
		assertEquals("12", type(field(5, wsTextField.POSITIVE_NUMERIC), "-12"));
		number.setText("-3");
		// A digit inserted in front of the sign is refused.
		number.getDocument().insertString(0, "5", null);
		assertEquals("-3", number.getText());
		// FLOAT takes one decimal point, so the second '.' and the 'x' are dropped.
		assertEquals("1.52", type(field(9, wsTextField.FLOAT), "1.5.2x"));
		// PHONE keeps digits and commas and drops letters.
		assertEquals("12,3", type(field(9, wsTextField.PHONE), "12,3a"));
		// TEXT applies only the length limit.
		assertEquals("abc", type(field(3, wsTextField.TEXT), "abcd"));
	}

	@Test
	void rangeFieldIsNumericAndRefusesValuesOutside() throws Exception {
		// The two int arguments are the minimum and maximum, and the field starts at the minimum.
		wsTextField range = new wsTextField(10, 99, wsTextField.NUMERIC);
		assertEquals(wsTextField.NUMERIC, range.getType());
		assertEquals(10, range.getNumricValue());
		range.setText("42");
		assertEquals("42", range.getText());
		// 120 is above the maximum of 99, so setText leaves the field empty.
		range.setText("120");
		assertEquals("", range.getText());
	}

	@Test
	void rangeFieldTakesTheDigitAtItsPlaceAndPutsBackAValueUnderTheMinimum() throws Exception {
		wsTextField range = new wsTextField(-16, 80, wsTextField.NUMERIC);
		range.setText("9");
		// Inserting 1 before 9 gives 19, inside -16 to 80.
		range.getDocument().insertString(0, "1", null);
		assertEquals("19", range.getText());
		// Clears the field. Typing -20, below the minimum, is kept while typing, but on leaving
		// the field shows 9 again.
		range.getDocument().remove(0, 2);
		assertEquals("-20", type(range, "-20"));
		assertEquals("9", leave(range));
	}

	@Test
	void ipFieldsRefuseBadOctetsAndRevertWhenLeftIncomplete() throws Exception {
		wsTextField ip = field(15, wsTextField.IP);
		// The third digit of 300 is refused, so the octet stays 30 and the following .1 completes
		// the address.
		assertEquals("192.168.30.1", type(ip, "192.168.300.1"));
		// A first octet of 0 is refused.
		assertEquals("", type(field(15, wsTextField.IP), "0"));
		// The second dot of an empty octet is refused, and so is the 1 after 0, because 01 has a
		// leading zero. That leaves 1.0.
		assertEquals("1.0", type(field(15, wsTextField.IP), "1..01"));
		ip.setText("10.0.0.1");
		// Removing two characters from offset 6 leaves 10.0.0, an incomplete address, so leaving
		// puts back 10.0.0.1.
		ip.getDocument().remove(6, 2);
		assertEquals("10.0.0.1", leave(ip));
		wsTextField mask = field(15, wsTextField.MASK_IP);
		assertEquals("255.255.0.0", type(mask, "255.255.0.0"));
		assertEquals("255.255.0.0", leave(mask));
		wsTextField withMask = field(18, wsTextField.IP_WITH_MASK);
		withMask.setText("10.0.0.1/24");
		withMask.getDocument().remove(0, 11);
		type(withMask, "10.1.1.1/33");
		assertEquals("10.0.0.1/24", leave(withMask));
	}

	@Test
	void passwordFieldChecksLikeTheTextField() throws Exception {
		// Limit 2: 'a' is refused and '3' is past the limit.
		assertEquals("12", type(new wsPasswordField(2, wsPasswordField.NUMERIC), "1a23"));
		wsPasswordField ip = new wsPasswordField(15, wsPasswordField.IP);
		// The octet 255 is refused, and so is the 2555 after it, so typing stops at 10.1.25.
		// Leaving then empties the incomplete address.
		assertEquals("10.1.25", type(ip, "10.1.2555"));
		assertEquals("", leave(ip));
	}

	@Test
	void editorFieldChecksNumbersMacAndIp() throws Exception {
		WsTextField4Editor number = new WsTextField4Editor(-10, 100, false, 1);
		// With bounds -10 and 100, a leading '.', a '-' after a digit and a second '.' are all
		// refused, giving -5.5.
		assertEquals("-5.5", type(number, ".-5.-5."));
		number.setText("5");
		// After 00 is typed behind 5, leaving shows 5 again.
		type(number, "00");
		assertEquals("5", leave(number));
		WsTextField4Editor mac = new WsTextField4Editor(17, WsTextField4Editor.MAC);
		// MAC mode lets hex digits and colons pass and refuses G, and leaving clears the
		// incomplete address.
		assertEquals("0a:1:B:", type(mac, "0a:1G:B:"));
		assertEquals("", leave(mac));
		assertEquals("10.1.1.1", type(new WsTextField4Editor(15, WsTextField4Editor.IP), "10.1.1.1"));
		// A dot right after a dot is refused.
		assertEquals("10.", type(new WsTextField4Editor(15, WsTextField4Editor.IP), "10.."));
		assertEquals("12,3", type(new WsTextField4Editor(9, WsTextField4Editor.PHONE), "12,3a"));
		number.setText("12.5");
		assertEquals("12.5", number.getText());
	}

	@Test
	void macToIntParsesHexGroupsAndMarksErrors() {
		// Groups split on ':' or '.' and are read as hex: 1A is 26 and FF is 255.
		assertEquals("[0, 26, 43, 60, 77, 255]", Arrays.toString(WsTextField4Editor.macToInt("00:1A:2b.3C:4D:FF")));
		// Groups that are missing come out as -1.
		assertEquals("[1, -1, -1, -1, -1, -1]", Arrays.toString(WsTextField4Editor.macToInt("01")));
		// A bad group gives 0xFFFFFF: at index 1 for 1G, and at index 0 for 00::11.
		assertEquals(0xFFFFFF, WsTextField4Editor.macToInt("00:1G")[1]);
		assertEquals(0xFFFFFF, WsTextField4Editor.macToInt("00::11")[0]);
	}

	@Test
	void macAddressFieldFormatsAsTyped() throws Exception {
		MACAddressTextField field = new MACAddressTextField();
		// Typed separators are dropped, letters are upper-cased and a colon follows every two hex
		// digits: 001-aBb gives 00:1A:BB:.
		assertEquals("00:1A:BB:", type(field, "001-aBb"));
		assertFalse(field.isMacValid());
		// Input past six groups is refused, so the trailing ff doesn't fit.
		assertEquals("00:1A:BB:CC:DD:EE", type(field, "ccddeeff"));
		assertTrue(field.isMacValid());
		assertEquals("00:1A:BB:CC:DD:EE", field.getMacAddress().toString());
	}

	@Test
	void ipVerifyNeedsNonZeroEndsAndOctetsBelow255() {
		// Surrounding spaces are accepted. The first and last octets must not be zero, every octet
		// must be below 255, and there must be exactly four numeric octets.
		assertTrue(IpVerify.Verify(" 10.254.0.1 "));
		assertFalse(IpVerify.Verify("0.1.1.1"));
		assertFalse(IpVerify.Verify("10.1.1.0"));
		assertFalse(IpVerify.Verify("10.255.1.1"));
		assertFalse(IpVerify.Verify("10.1.1.1.5"));
		assertFalse(IpVerify.Verify("10.1.1.a"));
	}

	@Test
	void comboLabelShowsTheChosenItemAndFiresSelection() {
		wsComboLabel combo = new wsComboLabel(true, "none");
		combo.setItems(new Vector<String>(List.of("none", "a", "b")));
		// Component 0 is the label and component 1 is the combo box used for editing.
		JLabel label = (JLabel) combo.getComponent(0);
		JComboBox<?> box = (JComboBox<?>) combo.getComponent(1);
		combo.selectItem("a");
		assertEquals("a", label.getText());
		// Index 0 holds none, the value given to the constructor, and shows as empty text.
		combo.selectItem(0);
		assertEquals("", label.getText());
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		combo.addPropertyChangeListener("selection", events::add);
		box.setVisible(true);
		box.setSelectedIndex(2);
		// Losing focus on the box commits its choice: the label shows b and is visible again, and
		// one selection event carries index 2.
		for (FocusListener l : box.getFocusListeners()) l.focusLost(new FocusEvent(box, FocusEvent.FOCUS_LOST));
		assertEquals("b", label.getText());
		assertTrue(label.isVisible());
		assertEquals(2, events.get(0).getNewValue());
		// Replacing the items keeps the selected item when it is still among them.
		combo.selectItem("a");
		combo.setItems(new Vector<String>(List.of("none", "a", "b", "c")));
		assertEquals("a", combo.getSelectedItem());
	}

	@Test
	void editorKeepsUserEditsUntilResetAndLocksByValue() throws Exception {
		WsEditor editor = new WsEditor("Port", WsEditor.NUMERIC, "10", null, 5, false, 7);
		editor.setEnabled(true);
		Component field = editor.getField();
		// A key press marks the editor modified, and after that setValue doesn't overwrite the
		// value, which stays 10.
		for (KeyListener l : field.getKeyListeners()) l.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
		assertTrue(editor.isModified());
		editor.setValue("20");
		assertEquals("10", editor.getValue());
		// reset clears the modified state so setValue takes effect again.
		editor.reset();
		// Value 0 locks the field, and any other value unlocks it.
		editor.setEditableUponValue(new String[] { "0" }, null);
		editor.setValue("0");
		assertEquals("0", editor.getValue());
		assertFalse(editor.getField().isEditable());
		editor.setValue("20");
		assertTrue(editor.getField().isEditable());
		WsEditor choice = new WsEditor("Mode", WsEditor.ENUM, "a", new String[] { "a", "b" }, 0, false, 8);
		// Changing the options doesn't count as a modification, and setValue then takes one of the
		// new options.
		choice.setOptions(new String[] { "x", "y" });
		assertFalse(choice.isModified());
		choice.setValue("y");
		assertEquals("y", choice.getValue());
	}

	@Test
	void toolTipOnlyWhenTheTextDoesNotFit() {
		// A label narrower than its text gets the full text as its tool tip, one that fits gets
		// none, and a password field never gets one.
		JLabel label = new JLabel();
		label.setSize(30, 10);
		wsTextComponent.setText(label, "a rather long text");
		assertEquals("a rather long text", label.getToolTipText());
		label.setSize(300, 10);
		wsTextComponent.setText(label, "short");
		assertNull(label.getToolTipText());
		javax.swing.JPasswordField password = new javax.swing.JPasswordField();
		password.setSize(10, 10);
		wsTextComponent.setText(password, "a rather long secret");
		assertNull(password.getToolTipText());
	}
}
