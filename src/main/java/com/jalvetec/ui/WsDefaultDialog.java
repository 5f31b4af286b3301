package com.jalvetec.ui;

/**
 * <pre>
 * A default dialog with two button, OK and Cancel
 * this is a abstract class which support a userface with a OK cancel
 * button as default.
 * </pre>
 */
public abstract class WsDefaultDialog extends javax.swing.JDialog {	
	/**
	 * The ok button object
	 */
	protected javax.swing.JButton okButton = new javax.swing.JButton("OK");
	
	/**
	 * The cancel button object
	 */
	protected javax.swing.JButton cancelButton = new javax.swing.JButton("Cancel");
	/**
	 * The buttonpanel object
	 */
	protected javax.swing.JPanel buttonPanel=new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER)); 
	/**
	 * The Dialog result.
	 * It must be JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION 
	 */
	protected int dialogResult = javax.swing.JOptionPane.CANCEL_OPTION;

	/**
	 * Constructor, accept the javax.swing.JDialog's constructor paramers
	 * @param owner The parent of the dialog
	 * @param title The Title of the dialog
	 * @param modal Specifies whether dialog blocks user input to other app windows when shown.
	 *  If true, the modality type  property is set to DEFAULT_MODALITY_TYPE, otherwise the dialog is modeless.
	 * @see javax.swing.JDialog#JDialog(java.awt.Frame, String, boolean)
	 */
	public WsDefaultDialog(java.awt.Frame owner, java.lang.String title, boolean modal) {
		// createButtonPanel is public and overridable; an override runs here, before a subclass's
		// own fields are set.
		super(owner, title, modal);
		// Buttons sit in SOUTH; setContentPane puts the caller's content in CENTER of this same
		// pane.
		getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
	}

	/**
	 * @return the Dialog result:JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION 
	 */
	public int getDialogResult() {
		return dialogResult;
	}
	
	/**
	 * @param result
	 */
	public void setDialogResult(int result) {
		dialogResult = result;
	}

	/**
	 * to get the Jpanel of the buttons
	 * @return to get the button panel
	 */
	public javax.swing.JPanel getButtonPanel(){
		return buttonPanel;
	}

	/**
	 * create the button panel, if you want to add your user-defineded button, 
	 * just get buttonPanel, and add it.
	 * @see #getButtonPanel()
	 * @return to create buttonPanel with 2 basic sub buttons : OK and Cancel
	 */
	public javax.swing.JPanel createButtonPanel(){
		// Each call adds another listener to each button; the constructor calls it once.
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed( java.awt.event.ActionEvent e) {
				// When validation fails the dialog stays open and the result keeps its earlier
				// value.
				if (validateInput()) {
					setDialogResult(javax.swing.JOptionPane.OK_OPTION);
					setVisible(false);
				}
			}
		});
		buttonPanel.add(okButton);

		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed( java.awt.event.ActionEvent e) {
				setDialogResult(javax.swing.JOptionPane.CANCEL_OPTION);
				setVisible(false);
			}
		});
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}

	/**
	 * Validate the input.
	 * @return it return true when all input checked is ok,or return false, so
	 * that the Dialog is showing all the time before inserted the correcting input value.
	 */
	public abstract boolean validateInput();
	
	/**
	 * Set the content panel of the Dialog
	 * @param contentPane The content panel
	 */
	public void setContentPane( java.awt.Container contentPane) {
		// The content pane is not replaced: the container is added at CENTER, so the button panel
		// stays in place.
		super.getContentPane().add(contentPane, java.awt.BorderLayout.CENTER);
	}
}
