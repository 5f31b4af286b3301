/*
 * Static helpers build small input dialogs for a phone number, a date and a single text or numeric
 * value. Each dialog shares a ReturnValue holder with its OK and Cancel listeners, blocks in
 * showAndWait until it is hidden, is disposed, and only then converts its fields into the result.
 * A cancelled or closed dialog yields null. calcLocation and the centerWindow overloads centre a
 * window over its owner or the screen, shrinking the size used for the offset so the window never
 * starts left of or above the area.
 */
package com.jalvetec.ui;

import com.jalvetec.ui.calendar.WsCalendar;
import com.jalvetec.ui.text.wsTextField;
import com.jalvetec.util.ReturnValue;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 *<code>
 *<p>To modify this, we just simply give a string as return value. Success will
 *be a string. And failed will be a null value. We can use ret == null to
 *determine.</p>
 *</code>
 */
public class WsDialog extends javax.swing.JDialog{


	/**
	 * Tags passed as the check argument by the two public showInputDialog overloads.
	 */
	private static int RANGE_CHECK= 0;
    private static int LENGTH_CHECK= 1;
	/**
	 * to show a message dialog to set a phone number
	 * @param owner this window's parent
	 * @param initalNumber 
	 * @return to return the Phone Number
	 */
	public static java.lang.Object showPhoneInputDialog(
			java.awt.Frame owner,
			java.lang.String initalNumber,
			boolean modal
		){

			// The holder starts at CANCEL_OPTION, so closing the window without pressing a button
			// still makes the method return null.
			final ReturnValue rv = new ReturnValue(new Integer(JOptionPane.CANCEL_OPTION));
			final javax.swing.JDialog dialog = new javax.swing.JDialog(owner, "Phone Number", modal);
			dialog.getContentPane().setLayout( new java.awt.BorderLayout());
			dialog.getContentPane().setBackground(new java.awt.Color(212,208,200));
			dialog.setResizable(false);
			dialog.setSize(300, 180);
			// Must follow setSize, because the centring offset is computed from the dialog's
			// current size.
			calcLocation(owner, dialog);

			final javax.swing.JPanel mainPane = new javax.swing.JPanel(new java.awt.FlowLayout());
			dialog.getContentPane().add(mainPane, java.awt.BorderLayout.CENTER);
			final java.awt.Dimension labelSize = new java.awt.Dimension(125, 23);
			final java.awt.Dimension textFieldSize = new java.awt.Dimension(100, 23);
			final java.awt.Dimension buttonSize = new java.awt.Dimension(80, 23);
			final java.awt.Font font = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
			
        final javax.swing.JLabel label = new javax.swing.JLabel("Phone:");
        label.setPreferredSize(new java.awt.Dimension(50, 25));
        label.setFont(font);
        mainPane.add(label);

        final javax.swing.JLabel resultLabel = new javax.swing.JLabel();
        resultLabel.setPreferredSize(new java.awt.Dimension(175, 25));
        resultLabel.setFont(font);
        mainPane.add(resultLabel);

        // label objects
        final javax.swing.JLabel countryCodeLabel = new javax.swing.JLabel("Country/Region Code:");
        final javax.swing.JLabel cityCodeLabel = new javax.swing.JLabel("City/Area Code:");
        final javax.swing.JLabel localNumberLabel = new javax.swing.JLabel("Local Number: ");

        // text field objects
        final javax.swing.JTextField countryCodeTextField = new wsTextField(15,wsTextField.NUMERIC);
        final javax.swing.JTextField cityCodeTextField = new wsTextField(15,wsTextField.NUMERIC);
        final javax.swing.JTextField localNumberTextField = new wsTextField(15,wsTextField.NUMERIC);

        countryCodeLabel.setPreferredSize(labelSize);
        countryCodeLabel.setFont(font);
        mainPane.add(countryCodeLabel);

        countryCodeTextField.setPreferredSize(textFieldSize);
        countryCodeTextField.setFont(font);
        countryCodeTextField.addKeyListener(new java.awt.event.KeyAdapter () {
            public void keyReleased ( java.awt.event.KeyEvent e ) {
                // Rebuilds the preview from all three fields on each key release, so editing any
                // one field refreshes the whole number.
                java.lang.String s = buildNumber (
                                     countryCodeTextField.getText(),
                                     cityCodeTextField.getText(),
                                     localNumberTextField.getText()
                                     );
                resultLabel.setText(s);
            }
        });
        mainPane.add(countryCodeTextField);

        cityCodeLabel.setPreferredSize(labelSize);
        cityCodeLabel.setFont(font);
        mainPane.add(cityCodeLabel);

        cityCodeTextField.setPreferredSize(textFieldSize);
        cityCodeTextField.setFont(font);
        cityCodeTextField.addKeyListener(new java.awt.event.KeyAdapter () {
            public void keyReleased ( java.awt.event.KeyEvent e ) {
                java.lang.String s = buildNumber (
                                     countryCodeTextField.getText(),
                                     cityCodeTextField.getText(),
                                     localNumberTextField.getText()
                                     );
                resultLabel.setText(s);
            }
        });
        mainPane.add(cityCodeTextField);

        localNumberLabel.setPreferredSize(labelSize);
        localNumberLabel.setFont(font);
        mainPane.add(localNumberLabel);

        localNumberTextField.setPreferredSize(textFieldSize);
        localNumberTextField.setFont(font);
        localNumberTextField.addKeyListener(new java.awt.event.KeyAdapter () {
            public void keyReleased ( java.awt.event.KeyEvent e ) {
                java.lang.String s = buildNumber (
                                     countryCodeTextField.getText(),
                                     cityCodeTextField.getText(),
                                     localNumberTextField.getText()
                                     );
		resultLabel.setText(s);
            }
        });
        mainPane.add(localNumberTextField);

		JButton okButton = new JButton("OK");
		okButton.setPreferredSize(buttonSize);
		// Together with setDefaultButton below, pressing Enter in a field acts as OK.
		okButton.setDefaultCapable(true);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				rv.setValue(new Integer(JOptionPane.OK_OPTION));
				dialog.setVisible(false);
			}
		});
		mainPane.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setPreferredSize(buttonSize);
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				rv.setValue(new Integer(JOptionPane.CANCEL_OPTION));
				dialog.setVisible(false);
			}
		});
		mainPane.add(cancelButton);

		dialog.getRootPane().setDefaultButton(okButton);
		if(initalNumber != null){
            // Parses the display form that buildNumber writes. "+86 (10) 1234 5678" splits into
            // four parts: the country field gets 86, the city field 10, and parts from index 2 on
            // are joined into 12345678. A single part fills only the country field, with its plus
            // signs removed.
            java.lang.String []split = initalNumber.split(" ");
            if (split != null ) {
                if ( split.length == 1) {
                    split[0] = split[0].replaceAll("\\+","");
                    countryCodeTextField.setText(split[0]);
                }
                if ( split.length == 2) {
                    split[0] = split[0].replaceAll("\\+","");
                    countryCodeTextField.setText(split[0]);
                    split[1] = split[1].replaceAll("\\(","");
                    split[1] = split[1].replaceAll("\\)","");
                    cityCodeTextField.setText(split[1]);
                }
                if ( split.length >= 3 ) {
                    split[0] = split[0].replaceAll("\\+","");
                    countryCodeTextField.setText(split[0]);
                    split[1] = split[1].replaceAll("\\(","");
                    split[1] = split[1].replaceAll("\\)","");
                    cityCodeTextField.setText(split[1]);
                    java.lang.String s = "";
                    for ( int i = 2; i < split.length; i++) {
                        s += split[i];
                    }
                    localNumberTextField.setText(s);
                }
            }

            // Key listeners have not fired yet, so the preview is filled once from the parsed
            // fields.
            java.lang.String s = buildNumber (
                                 countryCodeTextField.getText(),
                                 cityCodeTextField.getText(),
                                 localNumberTextField.getText()
                                 );
            resultLabel.setText(s);
	}
        // Blocks for both modal and modeless dialogs; the fields stay readable after dispose
        // releases the window.
        showAndWait(dialog);
		dialog.dispose();
		int v = ((Integer)rv.getValue()).intValue();
		if (v == JOptionPane.OK_OPTION){
            // The value is rebuilt from the fields rather than taken from the label, giving the
            // same format as the preview.
            return buildNumber (
                    countryCodeTextField.getText(),
                    cityCodeTextField.getText(),
                    localNumberTextField.getText()
                    );

        }else
			return null;
	}

    /*
     *<p>user friendly number</p>
     *<p>Country Code + " " + (City Code) + " " + Local Number</p>
     */
    private static java.lang.String buildNumber (java.lang.String countryCode,java.lang.String cityCode,java.lang.String number) {
        // Empty parts are skipped along with their decoration: ("86", "10", "12345678") gives "+86
        // (10) 12345678", ("", "", "555") gives "555", and ("86", "", "") gives "+86 " with its
        // trailing space. All empty gives "".
        java.lang.StringBuffer sb = new java.lang.StringBuffer();
        if (countryCode.length() > 0) {
            sb.append('+');
            sb.append(countryCode);
            sb.append(' ');
        }
        if (cityCode.length() > 0) {
            sb.append('(');
            sb.append(cityCode);
            sb.append(')');
            sb.append(' ');
        }
        if ( number.length() > 0 ) {
            sb.append(number);
        }
        return sb.toString();
    }

    /*
     * <p>show the dialog and wait until it is hidden; a modeless dialog
     * leaves the other windows working meanwhile</p>
     */
    private static void showAndWait (final javax.swing.JDialog dialog) {
        // A modal dialog's setVisible already blocks until the dialog is hidden, so nothing more
        // is needed.
        if (dialog.isModal()) {
            dialog.setVisible(true);
            return;
        }
        // For a modeless dialog a secondary event loop blocks this call while events keep being
        // dispatched, so the dialog and other windows stay usable.
        final java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // Hiding the dialog through OK, Cancel or the window's close button fires componentHidden,
        // which ends the loop and lets showAndWait return.
        dialog.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentHidden(java.awt.event.ComponentEvent e) {
                loop.exit();
            }
        });
        dialog.setVisible(true);
        loop.enter();
    }

    private static void calcLocation (java.awt.Frame owner,javax.swing.JDialog dialog) throws java.awt.HeadlessException {
        /*
         * <p>calculate location<p>
         */
        java.awt.Dimension dialogSize = dialog.getSize();
        if(owner != null){
            java.awt.Dimension frameSize = owner.getSize();
            if (dialogSize.height > frameSize.height)
                dialogSize.height = frameSize.height;
            if (dialogSize.width > frameSize.width)
                dialogSize.width = frameSize.width;
            // For an 800x600 frame at (100, 50) and a 300x180 dialog, the location is
            // ((800-300)/2+100, (600-180)/2+50) = (350, 260). A dialog larger than the frame is
            // clamped to offset 0 and lines up with the frame's corner.
            dialog.setLocation((frameSize.width - dialogSize.width)/2+owner.getX(), (frameSize.height - dialogSize.height)/2+owner.getY());
        }else{
            // With no owner the dialog is centred on the screen; in a headless environment
            // getScreenSize throws HeadlessException.
            java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            if (dialogSize.height > screenSize.height)
                dialogSize.height = screenSize.height;
            if (dialogSize.width > screenSize.width)
                dialogSize.width = screenSize.width;
            dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);
        }
    }
    /**
	 * to show a message dialog for User to pick a date from a calendar 
	 * 
	 * @param owner to set it's parent
	 * @return return user pick date
	 */
    public static java.lang.Object showDatePicker(
            java.awt.Frame owner
            ,java.util.Date initalDate
            ,boolean modal ) {

        final ReturnValue rv = new ReturnValue(new Integer(JOptionPane.CANCEL_OPTION));
        final java.awt.Dimension buttonSize = new java.awt.Dimension(80, 23);
        final javax.swing.JDialog dialog = new javax.swing.JDialog(owner, "Date Picker",modal);
        dialog.setSize(new java.awt.Dimension(200,210));
        dialog.getContentPane().setBackground(new java.awt.Color(212,208,200));
        calcLocation(owner, dialog);

    javax.swing.JPanel mainPane = new javax.swing.JPanel (new java.awt.FlowLayout());
        dialog.getContentPane().add(mainPane, java.awt.BorderLayout.CENTER);

        WsCalendar calendar = new WsCalendar();
        mainPane.add(calendar);
        if(initalDate != null){
            // The calendar's current Calendar is moved to initalDate and handed back through
            // setDate; a null date leaves it unchanged.
            java.util.Calendar cal = calendar.getDate();
            cal.setTime(initalDate);
            calendar.setDate(cal);
        }
        final JButton okButton = new JButton("OK");
        okButton.setPreferredSize(buttonSize);
        okButton.setDefaultCapable(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        rv.setValue(new Integer(JOptionPane.OK_OPTION));
                        dialog.setVisible(false);
                    }
                });
        mainPane.add(okButton);
        dialog.getRootPane().setDefaultButton(okButton);
            final JButton cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(buttonSize);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        rv.setValue(new Integer(JOptionPane.CANCEL_OPTION));
                        dialog.setVisible(false);
                    }
                });
        mainPane.add(cancelButton);

        showAndWait(dialog);
        dialog.dispose();
        int v = ((Integer)rv.getValue()).intValue();
        if (v == JOptionPane.OK_OPTION) {

	        // The calendar is still read after dispose, and its time is returned as a
	        // java.util.Date.
	        return calendar.getDate().getTime();
        }
        return null;
    }

     /**
     * the frame centered to parent component
     * and this method would make sure the window is fit within
     * parent component.
     * @param ownerSize
     * @param windowSize
     * @return the recommend location of frame.
     */
    public static java.awt.Point centerWindow( java.awt.Dimension ownerSize,  java.awt.Dimension windowSize) {
       // Clamps windowSize in place, so a caller passing a shared Dimension sees the change. For
       // an 800x600 owner and a 250x100 window the result is (275, 250), measured from the owner's
       // top-left corner without adding the owner's position.
       if ( windowSize.height > ownerSize.height ) {
            windowSize.height = ownerSize.height;
        }
        if ( windowSize.width > ownerSize.width ) {
            windowSize.width = ownerSize.width;
        }
        return new java.awt.Point((ownerSize.width - windowSize.width)/2, (ownerSize.height - windowSize.height)/2);
    }
    /**
	* put a windows in the middle of the parent
	* @param parent to set Center parent Frame
	* @param window to set Center childrenframe
	*/
    public static void centerWindow(java.awt.Window parent, java.awt.Window window){
        java.awt.Dimension windowSize = window.getSize();
        // Same clamp as the Dimension overload, but on a copy from getSize. The parent's position
        // is added, so a 400x300 window over an 800x600 parent at (100, 50) lands at (300, 200).
        if ( windowSize.height > parent.getSize().height ) {
            windowSize.height = parent.getSize().height;
        }
        if ( windowSize.width > parent.getSize().width ) {
            windowSize.width = parent.getSize().width;
        }
        window.setLocation(new java.awt.Point ((parent.getSize().width -
            windowSize.width)/2 + parent.getX(), (parent.getSize().height -
               windowSize.height)/2 + parent.getY()));
    }

    /**
     * To show the a dialog for user to input string with length specified.
     * @param owner
     * @param modal
     * @param maxLength
     * @return the object of the input Dialog
     */
    public static java.lang.Object showInputDialog (
            java.awt.Frame owner,
            boolean modal,
            int maxLength,
            int type
            ) {
        // Builds a wsTextField from maxLength and type and hands it to the shared dialog builder.
        return showInputDialog(owner,modal,new wsTextField(maxLength,type),LENGTH_CHECK);
    }

    private static java.lang.Object showInputDialog (
            java.awt.Frame owner,
            boolean modal,
            wsTextField text,
            int check
            ) {

        final ReturnValue rv = new ReturnValue(new Integer(JOptionPane.CANCEL_OPTION));
        final javax.swing.JDialog dialog = new javax.swing.JDialog(owner, "Input", modal );
        dialog.getContentPane().setLayout( new java.awt.FlowLayout());
        dialog.getContentPane().setBackground(new java.awt.Color(212,208,200));
        dialog.setSize(new java.awt.Dimension(250,100));
        dialog.setResizable(false);
        // With no owner the dialog keeps its default location.
        if ( owner != null ) {
            dialog.setLocation( centerWindow(owner.getSize(),dialog.getSize()));
        }
        text.setPreferredSize(new java.awt.Dimension(205, 23));
        dialog.getContentPane().add(text );
        final JButton okButton = new JButton("OK");
        okButton.setPreferredSize(new java.awt.Dimension(80, 23));
        okButton.setDefaultCapable(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        rv.setValue(new Integer(JOptionPane.OK_OPTION));
                        dialog.setVisible(false);
                    }
                });
       dialog.getContentPane().add(okButton );
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new java.awt.Dimension(80, 23));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        rv.setValue(new Integer(JOptionPane.CANCEL_OPTION));
                        dialog.setVisible(false);
                    }
                });
        dialog.getContentPane().add(cancelButton );

        dialog.getRootPane().setDefaultButton(okButton);
        showAndWait(dialog);
        dialog.dispose();

        int v = ((Integer)rv.getValue()).intValue();
        if (v == JOptionPane.OK_OPTION) {
            // A NUMERIC field returns an Integer and any other type returns the raw text. Text
            // that Integer cannot parse, including an empty field, returns null, the same as
            // Cancel.
            if ( text.getType() == wsTextField.NUMERIC ) {
                try {
                    return new java.lang.Integer(text.getText());
                }catch (java.lang.NumberFormatException ex) {
                    return null;
                }
            }else {
                return text.getText();
            }
	}
	return null;
    }

    public static java.lang.Object showInputDialog (
        java.awt.Frame owner,
        boolean modal,
        int minRange,
        int maxRange,
        int type
        ) {
        // Builds a wsTextField from the range and type, then reuses the same dialog and conversion
        // as the length variant.
        return showInputDialog(owner,modal,new wsTextField(minRange,maxRange,type),RANGE_CHECK);
    }


}
