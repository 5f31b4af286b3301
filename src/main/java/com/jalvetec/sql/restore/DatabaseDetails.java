/*
 * A modal dialog with four text fields for the JDBC URL, driver class, user and password, laid out
 * as label and field rows in a GridBagLayout. The OK button only hides the dialog. Because the
 * dialog is modal, a caller's setVisible(true) returns once it is hidden, and callers read the
 * entered values through the field getters.
 */
package com.jalvetec.sql.restore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The Database &gt; Configure... dialog of {@link WsDatabaseRestore}: the JDBC
 * URL, driver, user and password of the database to restore.
 */
public class DatabaseDetails extends JDialog {

	/**
	 * Defaults to a local MySQL URL and driver; the user and password fields start empty.
	 */
	private JTextField urlText = new JTextField("jdbc:mysql://localhost:3306/sampledb", 30);
	private JTextField driverText = new JTextField("com.mysql.jdbc.Driver", 30);
	private JTextField userText = new JTextField(30);
	private JPasswordField passText = new JPasswordField(30);

	public DatabaseDetails(WsDatabaseRestore owner) {
		super(owner, "Database Details", true);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Bottom and right insets of 5 pixels separate the rows and keep each label apart from its
		// field.
		gbc.insets = new Insets(0, 0, 5, 5);

		String[] labels = { "JDBC URL", "Driver", "User", "Password" };
		JTextField[] fields = { urlText, driverText, userText, passText };
		// Row i holds labels[i] in column 0 with no extra width and fields[i] in column 1, which
		// takes all extra width, so both arrays must keep the same length and order.
		for (int i = 0; i < fields.length; i++) {
			gbc.gridy = i;
			gbc.gridx = 0;
			gbc.weightx = 0;
			JLabel label = new JLabel(labels[i]);
			// Links the label to its field so that accessibility tools announce them together.
			label.setLabelFor(fields[i]);
			mainPanel.add(label, gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
			mainPanel.add(fields[i], gbc);
		}

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// The button goes in the row after the last field and in column 1, because gridx is still
		// 1 from the loop, right-aligned at its natural size.
		gbc.gridy = fields.length;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		mainPanel.add(okButton, gbc);
		// Pressing Enter in any field triggers OK.
		getRootPane().setDefaultButton(okButton);

		setContentPane(mainPanel);
		pack();
	}

	public JTextField getUrlText() {
		return urlText;
	}

	public JTextField getDriverText() {
		return driverText;
	}

	public JTextField getUserText() {
		return userText;
	}

	public JPasswordField getPassText() {
		return passText;
	}
}
