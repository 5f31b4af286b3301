package com.jalvetec.ui.text;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class wsTextComponent {

	/**
	 * Return true if the text is too wide for the component and needs a tool tip.
	 */
	public static boolean isToolTipNeeded(JComponent o, String text) {

		// Compares pixel width with the current width. Before layout the width is 0, so any text,
		// even empty, needs a tool tip.
		int w = o.getFontMetrics(o.getFont()).stringWidth(text);

		if (w >= o.getWidth()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the text for the object. It will add the tool tip for the text field
	 * if it is too long (never for a password field).
	 */
	public static void setText(JComponent o, String text) {

		//JLabel
		if (o instanceof JLabel) {
			JLabel l = (JLabel) o;
			l.setText(text);
		}

		//JTextField
		if (o instanceof JTextField) {
			JTextField t = (JTextField) o;
			t.setText(text);
		}

		//Jbutton
		if (o instanceof JButton) {
			JButton b = (JButton) o;
			b.setText(text);
		}
		
		//JPasswordField
		if (o instanceof JPasswordField) {
			JPasswordField p = (JPasswordField) o;
			p.setText(text);
		}

		//Tool Tip
		if (!(o instanceof JPasswordField) && wsTextComponent.isToolTipNeeded(o, text)) {
			o.setToolTipText(text);
		} else {
			o.setToolTipText(null);
		}
	}

	/**
	 * Get the short format (hh:mm:ss) of up time.
	 */
	public static String getShortUpTime(long upTime) {

		// upTime is in hundredths of a second: 360000 per hour, 6000 per minute and 100 per
		// second. For example, 366150 gives "1:01:01". Hours are neither padded nor wrapped at 24.
		int hours, minutes, seconds;
		String result = null;

		// Get h:m:s format.
		hours = (int) (upTime / 360000);

		minutes = (int) (upTime - (hours*360000L)) / 6000;

		seconds = (int) (upTime - (hours*360000L) - (minutes*6000)) / 100;

		result = String.valueOf(hours) + ":";

		if (minutes < 10) {
			result += ("0");
		}

		result += (String.valueOf(minutes) + ":");

		if (seconds < 10) {
			result += ("0");
		}

		result += (String.valueOf(seconds));
		
		return result;
	}
}
