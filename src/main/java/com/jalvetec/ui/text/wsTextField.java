/*
 * A text field whose document filters each insertion by a type code. The types cover
 * length-limited text, signed or unsigned integers, decimals, phone strings, dotted IPv4
 * addresses, masks, address/prefix pairs, and integers bounded by a minimum and maximum. setType
 * swaps in a new document, JTextFieldLimit for limit-based types or JTextFieldRange for bounded
 * integers, and both call the outer class's parsers. Each rejection goes through onError. On focus
 * loss, address types and range documents are checked as complete values, and on failure the field
 * reverts to the last setText value.
 */
package com.jalvetec.ui.text;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Limit the number of characters used in a JTextField, and only allow numeric
 * value or IP address.
 * 
 * <br><pre>wsTextField textField; // create the object.
 * // set text validate type
 * wsTextField textField = new wsTextField(50, wsTextField.TEXT);
 * // set numeric validate type and range
 * wsTextField numField = new wsTextField(-16, 80, wsTextField.NUMERIC);
 * numField.setText("-3");
 * // get numerical value
 * int num = numField.getNumricValue();
 * // change numeric value
 * numField.setText("50");
 * 
 * // change the field type
 * textField.setType(wsTextField.NUMERIC, 3);
 * </pre>
 */
public class wsTextField extends JTextField    {

	public static final int TEXT = 1;
	public static final int NUMERIC = 2;
	public static final int IP = 3; // IP address.
	public static final int MASK_IP = 4; // IP mask address.
	public static final int PHONE = 5; // Phone number.
	public static final int POSITIVE_NUMERIC = 6;
	public static final int IP_WITH_MASK = 7; // IP WITH mask address.
	public static final int FLOAT = 8;
	/**
	 * Last value given to setText. The focus listener restores it when the finished entry fails
	 * its check.
	 */
	private String setValue;
	private int type;
	private WsTextFieldListener tfListener;
	
	public int getType() {
		return this.type;
	}

	/**
	 * The new empty document replaces the current text, and its rules apply from then on. A limit
	 * of -1 turns off every check in JTextFieldLimit.
	 */
	public void setType(int type, int limit) {
		this.type = type;
		this.setDocument(new JTextFieldLimit(limit, type));
	}
	
	/**
	 * Only NUMERIC and POSITIVE_NUMERIC are handled; for any other type nothing changes. Setting
	 * the text to minRange also makes minRange the fallback that focus loss restores.
	 */
	public void setType(int type, long minRange, long maxRange) {
		if (type == NUMERIC || type==POSITIVE_NUMERIC) {
			this.type = type;
			this.setDocument(new JTextFieldRange(type, minRange, maxRange));
			setText(String.valueOf(minRange));
		}
	}

	/**
	 * Four slots, where -1 means not typed yet and 65535 marks a syntax error. For example
	 * "10.0.5" gives [10, 0, 5, -1], and "01" or "1..2" gives an error slot.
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

							if (ip.substring(c-1, c).equals(".")) {
								result[0] = 65535;
								return result;
							}
						}
					}

					continue;
				}

				if (chars[c] < '0' || chars[c] > '9') {

					onError();
					result[d] = 65535;
					return result;
				}

				if (result[d] == -1) {
					result[d] = 0;
				}

				result[d] *= 10;
				result[d] += chars[c] - 48;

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
	 * Parse an address of the form a.b.c.d/m into its five parts.
	 */
	private int[] ipWithMaskToInt(String ip) {

		int result[] = new int[5];
		int c, d, start;

		for (c=0; c<5; c++)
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

							if (ip.substring(c-1, c).equals(".")) {
								result[0] = 65535;
								return result;
							}
						}
					}
				} else if (chars[c] == '/' && d == 3) {
					// A '/' only starts the prefix after three dots. Anywhere else it falls
					// through to the digit test below and is reported as an error. Once d is 4,
					// any further dot pushes d past 3 and fails.
					start = c+1;
					d++;

					if (d > 4) {
						result[0] = 65535;
						return result;
					}

					if (c == 0) {
						result[0] = 65535;
						return result;
					} else {

						if (c > 0 && d == 4) {

							if (ip.substring(c-1, c).equals("/") || ip.substring(c-1, c).equals(".")) {
								result[0] = 65535;
								return result;
							}
						}
					}
				} else {
					if (chars[c] < '0' || chars[c] > '9') {

						onError();
						result[d] = 65535;
						return result;
					}
	
					if (result[d] == -1) {
						result[d] = 0;
					}
	
					result[d] *= 10;
					result[d] += chars[c] - 48;
	
					if (c > start)
						if (chars[start] == 48) {
							result[d] = 65535;
							return result;
						}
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
	 * Check if the partially typed string can still form an IP address with mask.
	 */
	private boolean verifyIPWithMask(String ip) {

		int[] address;

		address = ipWithMaskToInt(ip);

		for (int c=0; c<5; c++) {

			// Untyped parts (-1) pass and the first and fourth octets may not be 0. Each typed
			// part, including the prefix, must stay below 255 while typing.
			if (c == 0 || c == 3) {
				if (address[c] == 0) return false;
			}

			if (address[c] >= -1 && address[c] < 255) continue;
				else return false;
		}

		return true;
	}

	/**
	 * Check if the partially typed string can still form an IP mask.
	 */
	private boolean verifyMaskIP(String ip) {

		int[] address;

		address = ipToInt(ip.trim());

		for (int c=0; c<4; c++) {

			// A mask may contain 0 or 255 in any octet, so "255.255.0." passes while it is still
			// being typed.
			if (address[c] >= -1 && address[c] <= 255) continue;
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

			// -1 fails here, so all four octets are required, each must be 0 to 254, and the first
			// and fourth may not be 0.
			if (address[c] >= 0 && address[c] < 255) continue;
				else return false;
		}

		return true;
	}

	
	/**
	 * Check if the input string is an IP mask.
	 */
	private boolean verify_entireMaskIP(String ip) {

		int[] address;

		address = ipToInt(ip.trim());

		for (int c=0; c<4; c++) {

			if (address[c] >= 0 && address[c] <= 255) continue;
				else return false;
		}

		return true;
	}

	/**
	 * Check if the input string is an IP address with mask.
	 */
	private boolean verify_entireIPWithMask(String ip) {

		int[] address;

		address = ipWithMaskToInt(ip.trim());

		for (int c=0; c<4; c++) {

			if (address[c] >= 0 && address[c] <= 255) continue;
				else return false;
		}

		if (address[4] >= 0 && address[4] <= 32) return true;
			else return false;
	}
	
	/**
	 * Validate the input string.
	 */
	private boolean verifyNumeric(String text, int type) {

		char[] chars = text.toCharArray();
		int c;
		// Only NUMERIC allows one leading minus, which is skipped before the digit scan. A lone
		// "-" therefore passes, and POSITIVE_NUMERIC rejects any minus.
		if (type == wsTextField.NUMERIC && chars[0] == '-') {
			c=1;
		} else {
			c=0;
		}

		for (; c<chars.length; c++) {

			if (chars[c] >= '0' && chars[c] <= '9') continue;

			return false;
		}

		return true;
	}

	/**
	 * Validate the input string.
	 */
	private boolean verifyFloat(String text, int type) {

		char[] chars = text.toCharArray();
		int c;
		// FLOAT allows one leading minus and at most one dot after it, so "-1.5" and "3." pass but
		// "1.2.3" fails.
		if (type == wsTextField.FLOAT && chars[0] == '-') {
			c=1;
		} else {
			c=0;
		}
		int dotCount = 0;
		for (; c<chars.length; c++) {
			if (chars[c]=='.') {
				if (dotCount != 0) return false;
				dotCount++;
			} else if (chars[c] < '0' || chars[c] > '9') {
				return false;
			}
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


	public class JTextFieldLimit extends PlainDocument {

		private int limit;
		private int type;

		JTextFieldLimit(int limit, int type) {

			this.limit = limit;
			this.type = type;
		}
		
	    public void insertString(int offset, String str, AttributeSet attr)
	              throws BadLocationException {
	        if (str == null) {
	            return;
	         }

	        if(limit == -1){
	            super.insertString(offset, str, attr);
	            return;
	        }

			if (type == wsTextField.TEXT) {

				if (getLength()+str.length() <= limit) {

					super.insertString(offset, str, attr);

				} else {

					onError();
				}

			} else if (type == wsTextField.NUMERIC || type==POSITIVE_NUMERIC) {

				if (getLength()+str.length() <= limit) {
					
					String txt = str;
					// A single typed character is checked as the whole text with that character
					// spliced in at the caret. With "12", a '-' at offset 0 gives "-12" and passes
					// for NUMERIC, while at offset 1 it gives "1-2" and fails. Longer strings are
					// checked on their own.
					if (txt.length()==1) { 
						txt = getText(0, offset)+str+getText(offset, getLength()-offset);
					}
					
					if (verifyNumeric(txt, type)) {
						
						super.insertString(offset, str, attr);
						
					} else {
						onError();
					}

				} else {
					onError();
				}

			} else if (type == wsTextField.FLOAT ) {

				if (getLength()+str.length() <= limit) {
					
					String txt = str;
					if (txt.length()==1) { 
						txt = getText(0, offset)+str+getText(offset, getLength()-offset);
					}
					
					if (verifyFloat(txt, type)) {
						
						super.insertString(offset, str, attr);
						
					} else {
						onError();
					}

				} else {
					onError();
				}

			} else if (type == wsTextField.IP) {

				if (str.equals("0.0.0.0")) {
					super.insertString(offset, str, attr);
					return;
				}

				// The address types test the field's current text with the new text appended at
				// the end, whatever the offset, and ignore the length limit.
				if (verifyIP(wsTextField.this.getText()+str)) {

					super.insertString(offset, str, attr);

				} else {

					onError();
				}

			} else if (type == wsTextField.MASK_IP) {

				if (verifyMaskIP(wsTextField.this.getText()+str)) {

					super.insertString(offset, str, attr);

				} else {

					onError();
				}

			} else if (type == wsTextField.IP_WITH_MASK) {

				if (str.equals("0.0.0.0/0")) {
					super.insertString(offset, str, attr);
					return;
				}

				if (verifyIPWithMask(wsTextField.this.getText()+str)) {

					super.insertString(offset, str, attr);

				} else {

					onError();
				}

			} else if (type == wsTextField.PHONE) {

				if (getLength()+str.length() <= limit) {

					if (verifyPhone(str)) {
						super.insertString(offset, str, attr);
					} else {

						onError();
					}

				} else {
					onError();
				}
			}
		}
		
	}


	public wsTextField(int limit, int type) {
		super();
		// setType installs the document. aSymFocus is non-null here because field initialisers run
		// after super() and before the rest of the constructor body.
		setType(type, limit);
		this.addFocusListener(this.aSymFocus);
	}


	public wsTextField(long minRange, long maxRange, int type) {
		super();
		setType(type, minRange, maxRange);
		this.addFocusListener(this.aSymFocus);
	}


	public void setText(String t) {
		this.setValue = t;
		super.setText(t);
	}


	/**
	 * Document for bounded integers. Each insertion is checked against maxRange as the text grows,
	 * while minRange is checked only on focus loss. This way, with a minimum of 100, typing "1" on
	 * the way to "150" is not blocked.
	 */
	private class JTextFieldRange extends PlainDocument {
		int type = wsTextField.NUMERIC;
		long minRange = Long.MIN_VALUE;
		long maxRange = Long.MAX_VALUE;

		JTextFieldRange(int type, long minRange, long maxRange) {
			this.type=type;
	    	this.minRange=minRange;
	    	this.maxRange=maxRange;
	    }
	    
		public void insertString(int offset, String str, AttributeSet attr)
				throws BadLocationException {

			if (str == null) return;

			if (type == wsTextField.NUMERIC || type== wsTextField.POSITIVE_NUMERIC) {

				if (verifyNumeric(str, type)) {

					// A minus is accepted only at offset 0; verifyNumeric has already rejected it
					// for POSITIVE_NUMERIC.
					if (str.equals("-")) // allow "-" number.
					{
						if(offset>0)
						{
							onError();
							return;
						}
					}
					else // other integer numbers.
					{
						String curNum = getText(0, getLength());
						// Nothing may be inserted after a leading zero, so "0" cannot grow into
						// "05", though digits can still go in front of it.
						if(curNum.startsWith("0") && offset > 0){
							onError();
							return;
						}
						
						// The full text with str spliced in at offset is parsed and compared with
						// maxRange. For example, with a maximum of 80, "8" then "5" gives 85,
						// which is rejected.
						long l = Long.parseLong(curNum.substring(0, offset) + str + curNum.substring(offset));
						if (l <= maxRange) {
							// valid
						} else {
							onError();
							return;
						}
					}
					super.insertString(offset, str, attr);

				} else {

					onError();
				}

			}
		}

		/**
		 * Called on focus loss to check the finished text against both bounds, inclusive. Empty
		 * text, a lone "-" or a value beyond long's range fails to parse and returns false.
		 */
		boolean verify_entireRange(String text) {
			try {
				long l = Long.parseLong(text);
				return l >= minRange && l <= maxRange;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
	
	class SymFocus extends FocusAdapter {

		public void focusLost(FocusEvent event) {

			if (!isEnabled()||!isEditable()) return;

			// Only the address types and documents of class JTextFieldRange are checked here.
			// Other types keep whatever passed the per-insertion checks.
			if (type == IP) {

				if (verify_entireIP(getText())) {
				} else {
					onError();
					setText(setValue);
				}
			} else if (type == MASK_IP) {

				if (verify_entireMaskIP(getText())) {
				} else {
					onError();
					setText(setValue);
				}

			} else if (type == IP_WITH_MASK) {
				if (verify_entireIPWithMask(getText())) {
				} else {
					onError();
					setText(setValue);
				}
			} else if (getDocument() instanceof JTextFieldRange) {
				if (((JTextFieldRange)getDocument()).verify_entireRange(getText())) {
				} else {
					onError();
					setText(setValue);
				}
			}
		}
	}
	
	private SymFocus aSymFocus = new SymFocus();
	
	/**
	 * Every rejection goes through here: a system beep, plus the listener's onError if one is set.
	 */
	private void onError() {
		Toolkit.getDefaultToolkit().beep();
		if (this.tfListener!= null) this.tfListener.onError();
	}
	
	public void setWsTextFieldListener(WsTextFieldListener listener) {
		tfListener = listener;
	}
	
	/**
	 * Returns the text field as a numeric value, use only when 
	 * the text field NUMERIC or POSITIVE_NUMERIC.
	 * @return the number represented by the text field.
	 */
	public int getNumricValue() {
		// Integer.parseInt throws NumberFormatException for empty text, a lone "-" or a value
		// outside int's range.
		return Integer.parseInt(getText());
    }
	
	
	public static void main(String[] args) {
		JFrame f = new JFrame();
		wsTextField textField = new wsTextField(50, wsTextField.FLOAT);
		textField.setPreferredSize(new Dimension(200, 20));
		f.add(textField);
		textField.setText("1");
		f.pack();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setVisible(true);
	}

	
}
