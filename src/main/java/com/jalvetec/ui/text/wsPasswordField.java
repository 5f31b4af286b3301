/*
 * A password field whose document filters each insertion by the type given to the constructor. It
 * accepts length-limited text, digits, phone strings made of digits and commas, or a dotted IPv4
 * address built up octet by octet. The inner document calls the outer class's parsing and checking
 * methods, so each insertion is tested against the field's current password plus the new text.
 * When focus leaves an IP field, the whole entry is checked again, and on failure the field goes
 * back to the last value passed to setText.
 */
package com.jalvetec.ui.text;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Limit the number of characters used in a password field, and only allow numeric value,
 * phone number or IP address.
 */
public class wsPasswordField extends JPasswordField    {

	public static final int TEXT = 1;
	public static final int NUMERIC = 2;
	public static final int IP = 3; // IP address.
	public static final int PHONE = 4; // Phone number.
	/**
	 * Last value given to setText. The focus listener puts it back when a finished IP entry is
	 * incomplete or out of range.
	 */
	private String setValue;
	private int type;

	/**
	 * Splits dotted text into four octet values: -1 means the octet has not been typed yet, and
	 * 65535 marks a syntax error. For example "10.0.5" gives [10, 0, 5, -1], while "1..2", a
	 * leading dot, a fifth part, a non-digit or a leading zero such as "01" puts 65535 into a
	 * slot.
	 */
	private int[] ipToInt(String ip) {

		int result[] = new int[4];
		int c, d, start;

		for (c=0; c<4; c++)
			result[c] = -1;

		try {

			char[] chars = ip.toCharArray();
			start = d = 0;

			for (c=0; c<chars.length; c++) {

				if (chars[c] == '.') {

					start = c+1;
					d++;

					if ((d > 3) && (chars[c] == '.' || c == 0)) {
							result[0] = 65535;
							return result;
					}

					if (c == 0) {
						result[0] = 65535;
						return result;
					} else {

						if (c > 0 && d > 0) {

							// Two dots in a row would leave an octet empty, so they are rejected.
							if (ip.substring(c-1, c).equals(".")) {
								result[0] = 65535;
								return result;
							}
						}
					}

					continue;
				}

				if (chars[c] < '0' || chars[c] > '9') {

					Toolkit.getDefaultToolkit().beep();
					result[d] = 65535;
					return result;
				}

				if (result[d] == -1) {
					result[d] = 0;
				}

				result[d] *= 10;
				result[d] += chars[c] - 48;

				// A multi-digit octet whose first digit is '0' is rejected, so "0" is allowed but
				// "05" is not.
				if (c > start)
					if (chars[start] == 48) {
						result[d] = 65535;
						return result;
					}
			}

		} catch (Exception e) {

			result[0] = 65535;
		}

		return result;
	}


	/**
	 * Check if the partially typed string can still form an IP address.
	 */
	private boolean verifyIP(String ip) {

		int[] address;

		// Accepts an unfinished address. Untyped octets (-1) pass, each typed octet must be 0 to
		// 254, and the first and fourth may not be 0, so "192.168." passes but "0." fails.
		address = ipToInt(ip.trim());

		for (int c=0; c<4; c++) {

			if (c == 0 || c == 3) {
				if (address[c] == 0) return false;
			}

			if (address[c] >= -1 && address[c] < 255) continue;
				else return false;
		}

		return true;
	}


	/**
	 * Check if the input string is an IP address.
	 */
	private boolean verify_entireIP(String ip) {

		int[] address;

		address = ipToInt(ip.trim());

		for (int c=0; c<4; c++) {

			if (c == 0 || c == 3) {
				if (address[c] == 0) return false;
			}

			// Unlike verifyIP, -1 fails here, so all four octets must be present; for example
			// "192.168.1" is rejected.
			if (address[c] >= 0 && address[c] < 255) continue;
				else return false;
		}

		return true;
	}

	
	/**
	 * Validate the input string.
	 */
	private boolean verifyNumeric(String text) {

		char[] chars = text.toCharArray();

		for (int c=0; c<chars.length; c++) {

			if (chars[c] >= '0' && chars[c] <= '9') continue;

			return false;
		}

		return true;
	}


	/**
	 * Validate the input string.
	 */
	private boolean verifyPhone(String text) {

		char[] chars = text.toCharArray();

		for (int c=0; c<chars.length; c++) {

			if ((chars[c] >= '0' && chars[c] <= '9') || chars[c] == ',') continue;

			return false;
		}

		return true;
	}


	/**
	 * A non-static inner document, so it can call the outer field's checks and read its current
	 * password.
	 */
	public class JTextFieldLimit extends PlainDocument {

		private int limit;
		private int type;

		JTextFieldLimit(int limit, int type) {

			this.limit = limit;
			this.type = type;
		}

		public void insertString(int offset, String str, AttributeSet attr)
				throws BadLocationException {

			if (str == null) return;

			if (type == wsPasswordField.TEXT) {

				if (getLength()+str.length() <= limit) {

					super.insertString(offset, str, attr);

				} else {

					Toolkit toolkit = Toolkit.getDefaultToolkit();
					toolkit.beep();
				}

			} else if (type == wsPasswordField.NUMERIC) {

				if (getLength()+str.length() <= limit) {

					if (verifyNumeric(str)) {
						super.insertString(offset, str, attr);
					} else {

						Toolkit toolkit = Toolkit.getDefaultToolkit();
						toolkit.beep();
					}

				} else {

					Toolkit toolkit = Toolkit.getDefaultToolkit();
					toolkit.beep();
				}

			} else if (type == wsPasswordField.IP) {

				if (str.equals("0.0.0.0")) {
					super.insertString(offset, str, attr);
					return;
				}

				// The candidate is the current password with the new text appended at the end,
				// whatever the offset, and the length limit is not applied to IP input.
				if (verifyIP(String.valueOf(getPassword())+str)) {

					super.insertString(offset, str, attr);

				} else {

					Toolkit toolkit = Toolkit.getDefaultToolkit();
					toolkit.beep();
				}

			} else if (type == wsPasswordField.PHONE) {

				if (getLength()+str.length() <= limit) {

					if (verifyPhone(str)) {
						super.insertString(offset, str, attr);
					} else {

						Toolkit toolkit = Toolkit.getDefaultToolkit();
						toolkit.beep();
					}

				} else {

					Toolkit toolkit = Toolkit.getDefaultToolkit();
					toolkit.beep();
				}
			}
		}
	}


	public wsPasswordField (int limit, int type) {

		super();
		this.type = type;
		setDocument(new JTextFieldLimit(limit, type));
		// aSymFocus is already set here, because field initialisers run after super() and before
		// the rest of the constructor body.
		this.addFocusListener(this.aSymFocus);
	}


	public void setText(String t) {

		this.setValue = t;
		super.setText(t);
	}


	class SymFocus extends FocusAdapter {

		public void focusLost(FocusEvent event) {

			if (!isEnabled() || !isEditable()) return;

			if (type == IP) {

				if (verify_entireIP(String.valueOf(getPassword()))) {
				} else {
					Toolkit.getDefaultToolkit().beep();
					setText(setValue);
				}
			}
		}
	}
	private SymFocus aSymFocus = new SymFocus();
	
}
