/*
 * Presents a Swing window for restoring a MySQL database from dated zip backups kept in a chosen
 * folder. Typing or browsing to a folder fills the date list from matching archive names. Pressing
 * Restore checks the inputs, parses host, port and database from the JDBC URL in the
 * DatabaseDetails dialog, and runs a MySQLRestoreHandler on a separate thread. The window
 * registers itself as that handler's progress listener, and bar and log changes are queued onto
 * the Swing event thread with invokeLater. main can load a DatabaseRestoreListener class named by
 * the first argument and hands it to each handler.
 */
package com.jalvetec.sql.restore;

import com.jalvetec.sql.DatabaseVendor;
import com.jalvetec.util.WsProgressListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Class WsDatabaseRestore.
 */
public class WsDatabaseRestore extends JFrame implements ActionListener, WsProgressListener {

	/**
	 * Renders each Date in the backup list; it formats only and is never used to parse file names.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

	private JTextField backupFolderText = new JTextField();
	private JTextArea restoreLogArea = new JTextArea();
	private JList datesList = new JList();

	private JProgressBar currentProgressBar = new JProgressBar();
	private JProgressBar progressBar = new JProgressBar();

	private JButton restoreButton = new JButton();
	private JButton closeButton = new JButton();

	private JFileChooser fileChooser = new JFileChooser("\u2026");

	/**
	 * Dialog whose driver, URL, user and password fields are read by restore() each time a restore
	 * starts.
	 */
	private DatabaseDetails details = new DatabaseDetails(this);
	private static final String VERSION = "Database Restore 1.0.1";

	/**
	 * Stays null when no class name is given or loading it fails; it is handed to the handler as
	 * is.
	 */
	private DatabaseRestoreListener listener = null;

	/**
	 * Last message sent to the log, so that consecutive identical messages produce one line.
	 */
	private String lastMessage = null;
	
	/**
	 * Set by restore(); exit() asks for confirmation only while this thread is alive.
	 */
	private Thread runningThread;

	/**
	 * Instantiates a new ws database restore.
	 */
	public WsDatabaseRestore() {
		super(VERSION);
		init();
	}

	/**
	 * Initialises the UI and the menu.
	 */
	private void init() {
		initUI();
		initMenu();
	}

	/**
	 * Inits the ui.
	 */
	private void initUI() {

		// main sets DO_NOTHING_ON_CLOSE, so closing the window goes through exit() and its
		// confirmation only.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.weightx = 0;
		gbc.gridy = 1;
		gbc.gridx = 0;

		JLabel bfLabel = new JLabel("Backup Directory");
		bfLabel.setDisplayedMnemonic('B');
		bfLabel.setLabelFor(backupFolderText);
		mainPanel.add(bfLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 1);
		gbc.weightx = 1;
		gbc.gridx = 1;
		// Every edit to the folder path, including each keystroke, lists the folder again and
		// rebuilds the date list.
		backupFolderText.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				showBackupDates();
			}

			public void insertUpdate(DocumentEvent e) {
				showBackupDates();
			}

			public void removeUpdate(DocumentEvent e) {
				showBackupDates();
			}
		});
		mainPanel.add(backupFolderText, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.weightx = 0;
		JButton browseButton = new JButton("\u2026");
		browseButton.setToolTipText("Select the backup directory");
		browseButton.setPreferredSize(new Dimension(21, 21));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileChooser.setFileHidingEnabled(true);
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int approveOption = fileChooser.showOpenDialog(WsDatabaseRestore.this);
				// setText already fires the document listener, so the folder is scanned once by
				// the listener and once by the explicit call.
				if(approveOption==JFileChooser.APPROVE_OPTION) {
					backupFolderText.setText(fileChooser.getSelectedFile().toString());
					showBackupDates();
				}
			}
		});
		mainPanel.add(browseButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weighty = 0.3f;
		JLabel dLabel = new JLabel("Backup Date");
		dLabel.setLabelFor(datesList);
		dLabel.setDisplayedMnemonic('D');
		mainPanel.add(dLabel, gbc);

		gbc.gridx = 1;
		gbc.weighty = 0.3f;
		// REMAINDER makes the list span the text field and browse button columns; it stays in
		// effect for the log panel and both progress bars until the button panel resets it to 1.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		datesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		datesList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The cast holds because showBackupDates fills the model only with parsed Date
				// objects.
				Date date = (Date) value;
				setText(formatter.format(date));
				return this;
			}
		});

		JScrollPane scrollPane = new JScrollPane(datesList);
		scrollPane.setMinimumSize(new Dimension(100, 100));
		mainPanel.add(scrollPane, gbc);

		// With gridwidth still REMAINDER, the log panel starts at column 0 and spans the full row,
		// taking most of the vertical space through weighty 0.7.
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 0.7f;
		JPanel restoreLogPanel = new JPanel(new BorderLayout());
		restoreLogPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Restore Log"));
		mainPanel.add(restoreLogPanel, gbc);
		restoreLogArea.setEditable(false);
		restoreLogPanel.setMinimumSize(new Dimension(100, 100));
		restoreLogPanel.setPreferredSize(new Dimension(100, 100));
		restoreLogPanel.add(new JScrollPane(restoreLogArea), BorderLayout.CENTER);
		// Row 4 shows progress of the current step and row 5 the overall progress; both start at
		// "0%" until updateProgress changes them.
		gbc.gridy = 4;
		gbc.insets = new Insets(5, 1, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		currentProgressBar.setStringPainted(true);
		currentProgressBar.setString("0%");
		mainPanel.add(currentProgressBar, gbc);

		gbc.gridy = 5;
		gbc.insets = new Insets(5, 1, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		progressBar.setStringPainted(true);
		progressBar.setString("0%");
		mainPanel.add(progressBar, gbc);

		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.weighty = 0;
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		mainPanel.add(buttonPanel, gbc);
		// The field is reassigned here, replacing the button created by its field initializer.
		restoreButton = new JButton("Restore");
		restoreButton.setActionCommand("restore");
		restoreButton.addActionListener(this);

		closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.5;
		buttonPanel.add(restoreButton, gbc);
		gbc.gridx= 1;
		gbc.anchor = GridBagConstraints.WEST;
		buttonPanel.add(closeButton, gbc);

		// Gives Close the same preferred size as Restore so the two buttons match.
		closeButton.setPreferredSize(restoreButton.getPreferredSize());

		setContentPane(mainPanel);
	}

	/**
	 * Inits the menu.
	 */
	private void initMenu() {
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		menuBar.add(fileMenu);

		JMenuItem exitItem = new JMenuItem("Exit");
		// Alt+X triggers the same exit() path as closing the window.
		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		fileMenu.add(exitItem);

		JMenu dbMenu = new JMenu("Database");
		dbMenu.setMnemonic('D');
		menuBar.add(dbMenu);

		JMenuItem configMenu = new JMenuItem("Configure\u2026");
		configMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				configure();
			}

		});
		dbMenu.add(configMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');
		menuBar.add(helpMenu);

		JMenuItem aboutItem = new JMenuItem("About");
		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				about();
			}
		});

		helpMenu.add(aboutItem);
	}

	/**
	 * Configure.
	 */
	protected void configure() {
		details.setLocationRelativeTo(this);
		details.setVisible(true);
	}

	/**
	 * Show backup dates.
	 */
	protected void showBackupDates() {
		File f = new File(backupFolderText.getText());
		// A missing folder returns early and leaves the previously shown dates in place.
		if(!f.exists()) 
			return;

		String[] files = f.list();
		// not a directory
		if(files == null)
			return;

		List<Date> backupDates = new ArrayList<Date>();
		// Matches names ending in an underscore, digits and a zip extension in any case; for
		// "a_b_42.zip" the greedy ".+" takes "a_b", so group 1 is "42".
		Pattern p = Pattern.compile(".+_([0-9]+)\\.[zZ][iI][pP]");
		Matcher m = null;
		for(int i=0; i<files.length; i++){
			m = p.matcher(files[i]);
			if(m.matches()){
				try {
					// The digits are parsed with the handler's shared timestamp format; names
					// whose digits fail to parse are printed and left out of the list.
					Date date = WsDatabaseRestoreHandler.timestamp.parse(m.group(1));
					backupDates.add(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		// Dates appear in the order the directory listing returned them, unsorted, and the new
		// model clears any previous selection.
		datesList.setModel(new DefaultComboBoxModel(backupDates.toArray()));
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		
		DatabaseRestoreListener listener = null;

		// A missing class or failed instantiation prints the error and continues with a null
		// listener, but the IllegalArgumentException for a wrong type escapes main before the
		// window is shown.
		if(args!=null && args.length>0){
			try {
				Class<?> c = Class.forName(args[0]);
				if(!DatabaseRestoreListener.class.isAssignableFrom(c)){
					throw new IllegalArgumentException(c + " not a instance of DatabaseRestoreListener");
				}
				listener = (DatabaseRestoreListener)c.newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}


		WsDatabaseRestore restore = new WsDatabaseRestore();
		restore.setRestoreListener(listener);
		// Closing is left to the window listener so that exit() can ask before killing a running
		// restore.
		restore.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		restore.pack();
		restore.setLocationRelativeTo(null);
		restore.setVisible(true);
	}

	/**
	 * Sets the restore listener.
	 *
	 * @param listener the new restore listener
	 */
	private void setRestoreListener(DatabaseRestoreListener listener){
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The commands are those set on the Close and Restore buttons in initUI.
		if(e.getActionCommand().equals("close")){
			exit();
		} else if(e.getActionCommand().equals("restore")){
			// Disabled up front; restore() re-enables it on each validation failure, and the catch
			// below re-enables both buttons if anything throws before the thread starts.
			restoreButton.setEnabled(false);
			try {
				restore();
			} catch(Throwable e1) {
				JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				restoreLogArea.append(e1.getMessage());
				restoreButton.setEnabled(true);
				closeButton.setEnabled(true);
			}
		}
	}

	/**
	 * Exit.
	 */
	private void exit() {
		// Answering No leaves the window open and the restore thread running.
		if(runningThread!=null && runningThread.isAlive()){
			int value = JOptionPane.showConfirmDialog(this, "You are in the process of database restore. Are you sure you want to exit?", "Confirm", JOptionPane.YES_NO_OPTION);
			if(value == JOptionPane.YES_OPTION)
			System.exit(0);			
		}else{
			System.exit(0);
		}
	}

	/**
	 * Restore.
	 *
	 * @throws ParseException the parse exception
	 * @throws SQLException the SQL exception
	 */
	private void restore() throws ParseException, SQLException{
		if(backupFolderText.getText().trim().length() == 0){
			JOptionPane.showMessageDialog(this, "Please provide the location of the backup directory", "Invalid Input", JOptionPane.ERROR_MESSAGE);
			restoreButton.setEnabled(true);
			return;
		}
		if(datesList.getSelectedIndex()==-1){
			JOptionPane.showMessageDialog(this, "Please select backup date", "Invalid Input", JOptionPane.ERROR_MESSAGE);
			restoreButton.setEnabled(true);
			return;
		}

		restoreLogArea.setText("");
		// the port is optional, 3306 by default
		Pattern p = Pattern.compile("jdbc:mysql://([^:/]+)(?::([0-9]+))?/(.*?)");
		Matcher m = p.matcher(details.getUrlText().getText());
		if(!m.matches()){
			JOptionPane.showMessageDialog(this, "Please provide a JDBC URL of the form jdbc:mysql://host[:port]/database", "Invalid Input", JOptionPane.ERROR_MESSAGE);
			restoreButton.setEnabled(true);
			return;
		}
		// The schema list is fixed to these two SQL file names for every restore.
		final WsDatabaseRestoreHandler handler = new MySQLRestoreHandler(DatabaseVendor.MySQL, m.group(1), m.group(2) == null ? 3306 : Integer.parseInt(m.group(2)),
				details.getDriverText().getText(), m.group(3), details.getUserText().getText(), new String(details.getPassText().getPassword()), new String[]{"dataschema.sql", "securityschema.sql"});
		// The listener may be null here when main loaded none.
		handler.setRestoreListener(listener);
		handler.addProgressListener(this);
		closeButton.setEnabled(false);
		restoreButton.setEnabled(false);
		// The selected date and folder text are read when the thread runs, not when Restore was
		// pressed; the outcome is reported in a dialog in each case.
		runningThread = new Thread("Restore Thread"){
			public void run() {
				try {
					if(!handler.restore((Date)datesList.getSelectedValue(), backupFolderText.getText())){
						JOptionPane.showMessageDialog(WsDatabaseRestore.this, handler.getErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(WsDatabaseRestore.this, "Database restore completed successfully");
					}
				} catch(Throwable t){
					JOptionPane.showMessageDialog(WsDatabaseRestore.this, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally{
					// Resets both bars to "0%" (a zero maximum yields 0) and sets lastMessage to
					// "", so the first message of the next run is logged even if it repeats this
					// run's last one.
					updateProgress(0,0,0,0);
					appendText("");
					restoreButton.setEnabled(true);
					closeButton.setEnabled(true);
				}
			};
		};
		// Runs the restore at minimum priority so the window keeps responding while it works.
		runningThread.setPriority(Thread.MIN_PRIORITY);
		runningThread.start();
	}

	/* (non-Javadoc)
	 * @see com.jalvetec.util.WsProgressListener#end(java.lang.String, boolean)
	 */
	public void end(String message, boolean success) {

	}

	/**
	 * Update progress.
	 *
	 * @param progressOfCurrent the progress of current
	 * @param maxOfCurrent the max of current
	 * @param progressOfOverral the progress of overral
	 * @param maxOfOverall the max of overall
	 */
	private void updateProgress(final long progressOfCurrent, final long maxOfCurrent, 
			final long progressOfOverral, final long maxOfOverall){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// -1 for the current step switches the bar to indeterminate mode without text;
				// MySQLRestoreHandler reports -1 while dropping and creating the database.
				if(progressOfCurrent==-1){
					currentProgressBar.setIndeterminate(true);
					currentProgressBar.setStringPainted(false);
				}else{
					currentProgressBar.setIndeterminate(false);
					currentProgressBar.setStringPainted(true);
					currentProgressBar.setMaximum(100);
					// The percentage is computed in long before the int cast, e.g. 50 of 200 gives
					// 25 and "25%"; a maximum of zero or less shows 0.
					currentProgressBar.setValue(maxOfCurrent>0? (int)(progressOfCurrent*100/maxOfCurrent):0);
					currentProgressBar.setString(currentProgressBar.getValue()+"%");
				}

				// -1 for the overall value leaves the overall bar as it was.
				if(progressOfOverral!=-1){
					progressBar.setIndeterminate(false);
					progressBar.setStringPainted(true);
					progressBar.setMaximum(100);
					// Same scaling as above: 3 of 4 steps gives 75 and "75%".
					progressBar.setValue(maxOfOverall>0? (int)(progressOfOverral*100/maxOfOverall) : 0);
					progressBar.setString(progressBar.getValue()+"%");
				}
			}
		});
	}

	/**
	 * Append text.
	 *
	 * @param message the message
	 */
	private void appendText(final String message){
		// Repeated progress calls carrying the same message add only one log line, while their
		// numbers still update the bars.
		if(message.equals(lastMessage)) return; 
		lastMessage = message;
		// The text is appended on the Swing event thread because this method is also called from
		// the restore thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				restoreLogArea.append(message+"\n");
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.jalvetec.util.WsProgressListener#progressUpdate(java.lang.String, long, long, long, long)
	 */
	public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, 
			long progressOfOverral, long maxOfOverall) {
		// Called by the handler during restore; both helpers queue their changes onto the Swing
		// event thread.
		updateProgress(progressOfCurrent, maxOfCurrent, progressOfOverral, maxOfOverall);
		appendText(message);
	}

	/* (non-Javadoc)
	 * @see com.jalvetec.util.WsProgressListener#start(java.lang.String, int)
	 */
	public void start(String message, int total) {
		// This maximum applies until the next updateProgress call with an overall value, which
		// sets it back to 100 and shows a percentage.
		progressBar.setStringPainted(true);
		progressBar.setMaximum(total);
		appendText(message);
	}

	/**
	 * About.
	 */
	private void about(){
		// Shows only the VERSION string given to the window title.
		JOptionPane.showMessageDialog(this, VERSION, "About", JOptionPane.INFORMATION_MESSAGE);
	}
}
