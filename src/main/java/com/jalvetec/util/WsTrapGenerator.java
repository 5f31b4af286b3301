/*
 * Swing window that builds SNMP v2c traps from a destination, port, trap OID and a ten-row table
 * of variable bindings, and sends them once or as a timed burst on a background thread. The
 * constructor lays out the form, installs a type editor on the table's Type column and opens a UDP
 * transport bound to the given local address. Load fills the table from a comma-separated file.
 * Sending converts each table row into an SNMP variable, puts the uptime and trap OID bindings
 * first and hands the PDU to the shared Snmp object.
 */
package com.jalvetec.util;

import com.jalvetec.ui.WsDialog;
import com.jalvetec.ui.text.wsTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class WsTrapGenerator extends JFrame{
	public final static String sysUpTime = "1.3.6.1.2.1.1.3.0";
	public final static String snmpTrapOID = "1.3.6.1.6.3.1.1.4.1.0";
	JTextField destAddress = new JTextField();
	wsTextField destPort = new wsTextField(0L, 65555L, 2);
	JTextField trapOID = new JTextField();
	/**
	 * Both burst fields are typed as JTextField and are read with Integer.parseInt when OK is
	 * pressed in the burst dialog.
	 */
	JTextField trapCount = new wsTextField(10, 2);
	JTextField sleep = new wsTextField(10, 2);
	/**
	 * Ten empty rows under the headers OID, Type and Value; load writes rows from the top, and
	 * sending skips rows that have no OID.
	 */
	JTable varBinds = new JTable(new DefaultTableModel(new String[]{"OID", "Type", "Value"}, 10));
	/**
	 * Set by initSnmp at the end of the constructor and used by every send, including those made
	 * on burst threads.
	 */
	Snmp snmp;
	JButton okButton = new JButton("OK");
	/**
	 * A new dialog is made on each Burst click, and the OK and Cancel listeners act on whichever
	 * dialog was made last.
	 */
	JDialog burstDialog;
	JLabel message;
	JFileChooser fileChooser = new JFileChooser();

	/**
	 * load parses the Type column with valueOf, so file entries must spell these names exactly.
	 */
	enum Types {
		Integer,
		DisplayString,
		IpAddress
	}
	
	public WsTrapGenerator(String ipAddress){
		JPanel topPane = new JPanel(new GridBagLayout());
		
		add(topPane, BorderLayout.CENTER);
		
		JPanel bottomPane = new JPanel();
		GridBagConstraints gbc;

		add(bottomPane, BorderLayout.SOUTH);

		////////////////////
		// the top pane
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 0, 0);
		topPane.add(new JLabel("Destination"), gbc);
		gbc.gridx = 1;
		destAddress.setText("localhost");
		topPane.add(destAddress,gbc);
		gbc.gridy = 1; gbc.gridx = 0;
		topPane.add(new JLabel("Port"), gbc);
		gbc.gridx = 1;
		destPort.setText("162");
		topPane.add(destPort, gbc);
		gbc.gridy = 2; gbc.gridx = 0;
		topPane.add(new JLabel("Trap OID"), gbc);
		gbc.gridx = 1;
		topPane.add(trapOID, gbc);
		// gridwidth stays 2 from here on, so the Load button, the table and the message label each
		// span both columns.
		gbc.gridy = 3; gbc.gridx = 0; gbc.gridwidth = 2;
		JButton load = new JButton("Load...");
		load.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// load runs on the event thread after this event is handled; any IOException,
				// including the format error thrown by load, is shown in the message label.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						try {
							load();
						} catch (IOException e){
							message.setText(e.getMessage());
						}
					}
				});
			}
		});
		// NONE keeps the button at its natural width; HORIZONTAL is restored next so the table
		// fills the row.
		gbc.fill = GridBagConstraints.NONE;
		topPane.add(load, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 4;

		topPane.add(new JScrollPane(varBinds), gbc);
		
		gbc.gridy = 5;
		message = new JLabel();
		message.setForeground(Color.blue);
		message.setPreferredSize(new Dimension(200, 22));
		topPane.add(message, gbc);
		
		//////////////////////
		// the bottom pane
		JButton sendButton = new JButton("Send");
		sendButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				sendTrap(false);
			}
		});
		JButton burstButton = new JButton("Burst");
		burstButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				burst();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				dispose();
			}
		});
		bottomPane.add(sendButton);
		bottomPane.add(burstButton);
		bottomPane.add(closeButton);
		
		// The table editor is set before the SNMP stack starts; if initSnmp fails, the process
		// exits.
		setTable();
		initSnmp(ipAddress);
	}
	
	/**
	 * Rebuilds the dialog on each call but reuses the trapCount, sleep and okButton fields, so
	 * those components move into the new dialog.
	 */
	private void burst(){
		burstDialog = new JDialog(this, "Burst");
		burstDialog.getContentPane().setLayout(new BorderLayout());
		
		JPanel contentPane = (JPanel) burstDialog.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel topPane = new JPanel(new GridBagLayout());
		burstDialog.getContentPane().add(topPane, BorderLayout.CENTER);
		JPanel bottomPane = new JPanel();
		burstDialog.getContentPane().add(bottomPane, BorderLayout.SOUTH);
		GridBagConstraints gbc = new GridBagConstraints();
		
		//////////////////////
		// the top pane
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.insets = new Insets(5, 5, 0, 0);
		topPane.add(new JLabel("Count"), gbc);
		gbc.gridx = 1;
		trapCount.setPreferredSize(new Dimension(100, 20));
		topPane.add(trapCount, gbc);
		gbc.gridy = 1; gbc.gridx = 0;
		topPane.add(new JLabel("Wait"), gbc);
		gbc.gridx = 1;
		topPane.add(sleep, gbc);
		
		/////////////////////
		// the bottom pane
		// the OK button is shared between dialogs, so drop listeners left by earlier ones
		for (ActionListener listener : okButton.getActionListeners()){
			okButton.removeActionListener(listener);
		}
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				burstDialog.setVisible(false);
				// The dialog is hidden first; text that is not an integer makes parseInt throw
				// here, and no burst starts.
				burst(Integer.parseInt(trapCount.getText()), Integer.parseInt(sleep.getText()));
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				burstDialog.setVisible(false);
			}
		});
		bottomPane.add(okButton);
		bottomPane.add(cancelButton);
		
		burstDialog.pack();
		WsDialog.centerWindow(this, burstDialog);
		burstDialog.setResizable(false);
		burstDialog.setVisible(true);
	}
	
	/**
	 * Sends count traps, pausing for sleep after each one, including the last; a count of zero or
	 * less sends nothing. Success is not written to the label because isBurst is true.
	 */
	protected void burst(final int count, final int sleep){
		Runnable r = new Runnable(){
			public void run(){
				for (int i = 0; i < count; i++){
					sendTrap(true);
					
					WsUtils.sleep(sleep);
				}
			}
		};
		
		// Each confirmed burst starts its own thread, so two bursts can run at once and share the
		// one Snmp object.
		new Thread(r, "Trap Generator, Burst Thread").start();
	}
	
	private void initSnmp(String ipAddress){
		try {
		    // Binds local UDP port 10000 on the given address; a name that cannot be resolved or a
		    // port already in use ends in the IOException handler below.
		    TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ipAddress), 10000));
		    snmp = new Snmp(transport);
		} catch (IOException e){
			JOptionPane.showMessageDialog(this, "Failed to init SNMP stack: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			// Exits with status 1 once the user closes the error dialog.
			System.exit(1);
		}
	}
	
	private void setTable(){
		varBinds.setRowHeight(20);
		varBinds.setRowMargin(2);
		TableColumn col = varBinds.getColumnModel().getColumn(1);
		// The combo box stores Types values in column 1, which sendTrap then casts to Types.
		col.setCellEditor(new MyComboBoxEditor(Types.values()));
		col.setCellRenderer(new MyComboBoxRenderer(Types.values()));
	}
	
	protected void sendTrap(boolean isBurst){
		// An empty or non-numeric port makes parseInt throw NumberFormatException before anything
		// is sent.
		sendTrap(destAddress.getText(), Integer.parseInt(destPort.getText()), trapOID.getText(), isBurst);
	}
	
	private void load() throws IOException{
		int value = fileChooser.showOpenDialog(this);
		
		if (value == JFileChooser.APPROVE_OPTION){
			File f = fileChooser.getSelectedFile();
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;
			int count = 0;
			
			while ((line = reader.readLine()) != null){
				if (line.trim().length() == 0){
					continue;
				}
				
				// Each line needs exactly three comma-separated fields: "1.2.3,Integer,42" gives
				// three. A value that holds a comma gives more fields, and a line ending in a
				// comma loses its trailing empty field, so both fail the check below.
				String[] split = line.trim().split(",");
				
				if (split == null || split.length != 3){
					reader.close();
					throw new IOException("Incorrect file format");
				} else {
					String oid = split[0];
					// A type name outside Types makes valueOf throw IllegalArgumentException,
					// which the IOException handler in the Load listener does not catch.
					Types type = Types.valueOf(split[1]);
					String val = split[2];
					
					// The model has no row past the tenth, so a file with more than ten entries
					// fails in setValueAt.
					varBinds.getModel().setValueAt(oid, count, 0);
					varBinds.getModel().setValueAt(type, count, 1);
					varBinds.getModel().setValueAt(val, count, 2);
				}
				count++;
			}
			reader.close();
			
			// Blanks the rows left from an earlier load, so that only this file's entries are
			// sent.
			for (int i = count; i < varBinds.getRowCount(); i++){
				varBinds.getModel().setValueAt(null, i, 0);
				varBinds.getModel().setValueAt(null, i, 1);
				varBinds.getModel().setValueAt(null, i, 2);
			}
		}
	}
	
	private void sendTrap(String addr, int port, String oid, boolean isBurst){
		TableModel model = varBinds.getModel();
		Vector<VariableBinding> v = new Vector<VariableBinding>();
		Object value = null;
		Types type = null;
		String vOid = null;
		
		for (int i = 0; i < model.getRowCount(); i++){
			vOid = (String) model.getValueAt(i, 0); 
			type = (Types) model.getValueAt(i, 1); 
			value = (String) model.getValueAt(i, 2); 
			
			// Blank and cleared rows are skipped, so they add no binding.
			if (vOid == null || vOid.length() == 0){
				continue;
			}
			
			VariableBinding vb = new VariableBinding();
			OID o = new OID(vOid);
			
			try {
				// For example, a row with OID 1.2.3, type Integer and value "42" becomes
				// Integer32(42); a DisplayString row with no value becomes an empty OctetString.
				switch (type){
					case Integer:
						value = new Integer32(Integer.parseInt((String) value));
						break;
					case DisplayString:
						value = new OctetString((value == null ? "" : (String) value));
						break;
					case IpAddress:
						value = new IpAddress((String) value);
						break;
					default:
						value = new OctetString((value == null ? "" : (String) value));
				}
			} catch (RuntimeException e){
				// no type chosen, or a value that is not of its type
				message.setText("Failed to send trap: row " + (i + 1) + " needs a type and a valid value");
				// One bad row stops the whole send, so nothing goes out; in a burst, each pass
				// stops at the same row.
				return;
			}

			vb.setOid(o);
			vb.setVariable((Variable) value);

			v.add(vb);
		}
		
		sendTrap(addr, port, oid, v, isBurst);
	}
	
	/**
	 * The binding array is two longer than the table's bindings: three filled rows give five
	 * bindings, the first two being the fixed uptime and trap OID.
	 */
	private void sendTrap(String addr, int port, String oid, Vector<VariableBinding> v, boolean isBurst){
		// add trap info
		VariableBinding[] vb = new VariableBinding[v.size() + 2];
		
		// The uptime binding carries the current time in whole seconds since the epoch.
		vb[0] = new VariableBinding(new OID(sysUpTime), new TimeTicks(System.currentTimeMillis() / 1000L));
		vb[1] = new VariableBinding(new OID(snmpTrapOID), new OID(oid));

		for (int i = 2; i < vb.length; i++){
			vb[i] = v.get(i - 2);
		}
		
		PDU notifPdu = new PDU();
		// A TRAP PDU sent with version 2c goes out as an SNMPv2 trap, which carries the uptime and
		// trap OID as its first two bindings.
		notifPdu.setType(PDU.TRAP);

		for (VariableBinding binding : vb){
			notifPdu.add(binding);
		}
		
		// With the default fields this gives "udp:localhost/162".
		Address targetAddress = GenericAddress.parse("udp:" + addr + "/" + port);
		CommunityTarget target = new CommunityTarget();
		// Every trap uses the fixed community string "trap".
		target.setCommunity(new OctetString("trap"));
		target.setAddress(targetAddress);
		target.setRetries(2);
		target.setTimeout(1500);
		target.setVersion(SnmpConstants.version2c);
		
		try {
			// A failure is always written to the label, even during a burst, while success is
			// reported only for single sends.
			snmp.send(notifPdu, target);
			
			if (isBurst == false){
				message.setText("Trap sent to udp:" + addr + "/" + port);
			}
		} catch (IOException e){
			message.setText("Failed to send trap sent to udp:" + addr + "/" + port + ": " + e.getMessage());
		}
	}
	
	public static void main(String[] args){
		String ipAddress = "192.168.10.41";

		// The first argument picks the local address that the SNMP transport binds to; without
		// one, the built-in default is used.
		if (args != null && args.length > 0){
			ipAddress = args[0];
		}
		
		WsTrapGenerator frame = new WsTrapGenerator(ipAddress);
		
		frame.setTitle("Send Traps");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
	}
	
	/**
	 * Edits the Type column with a drop-down of the given Types in an 11-point Dialog font.
	 */
	public class MyComboBoxEditor extends DefaultCellEditor {
		public MyComboBoxEditor(Types[] items){
			super(new JComboBox(items));

			setFont(new Font("Dialog", Font.PLAIN, 11));
		}
	}

	/**
	 * Draws each Type cell as plain label text, the enum name or empty for null, using the table's
	 * selection colors for selected rows.
	 */
	public class MyComboBoxRenderer extends JLabel implements TableCellRenderer {
		public MyComboBoxRenderer(Types[] items){
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			setText((value == null) ? "" : (String.valueOf(value)));
			setFont(new Font("Dialog", Font.PLAIN, 11));

			if (isSelected){
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}

			return this;
		}
	}
}
