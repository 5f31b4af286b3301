/*
 * Swing editor for a permission schema kept in a MySQL database: opcodes (a lowercase,
 * underscore-joined key plus a display name), groups in opcodesgroups, and group-to-opcode links
 * in groupstoopcodes. The Database menu collects a URL, user and password and builds a
 * WsDatabaseManager, after which both tabs are filled from the database; each query opens its own
 * connection from that manager. Both tabs show one checkbox per opcode, rebuilt from scratch by
 * initOpCodeGroupsPanel and initOpCodesPanel after every opcode change. The groups tab ticks the
 * selected group's opcodes and writes the ticked set back, while the permissions tab adds opcodes
 * and deletes ticked ones.
 */
package com.jalvetec.security.util;

import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.ui.WsDefaultDialog;
import com.jalvetec.ui.WsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Frame whose fields hold the connection settings and the panels that the refresh methods rebuild;
 * databaseManager stays null while disconnected, and every method that queries dereferences it, so
 * those methods depend on connect() having succeeded first.
 */
public class SecuritySchemaEditor extends JFrame {

    WsDatabaseManager databaseManager;

    /**
     * Text fields are created once and reused by every Database Details dialog, so values typed
     * earlier reappear when the dialog is shown again.
     */
    JTextField urlTxt;
    JTextField userTxt;
    JPasswordField passTxt;

    JTextField groupNameTxt;

    /**
     * Copied from the dialog fields only when the dialog ends with OK; connect() reads them from
     * here.
     */
    String databaseUrl;
    String username;
    String password;

    /**
     * Decides whether the Connect menu item disconnects or opens the dialog; it is set true only
     * after createManager returns without throwing.
     */
    boolean connected;

    private JMenuItem connectItem;
    private JPanel permissionsPanel;
    private JPanel permissionsGroupsPanel;
    private JComboBox groupsCombo;
    /**
     * Holder panels created once and placed in the tabs; the refresh methods swap the single
     * checkbox grid inside them, and code that reads checkboxes takes that grid as component 0.
     */
    private JPanel groupsContentPanel = new JPanel(new BorderLayout());
    private JPanel opcodesContentPanel = new JPanel(new BorderLayout());


    /**
     * The shared text fields must exist before jbInit, because the dialogs and panels built later
     * use them; any exception while building the window is printed and ends the process with
     * status 1.
     */
    public SecuritySchemaEditor() {
        databaseManager = null;

        urlTxt = new JTextField();
        userTxt = new JTextField();
        passTxt = new JPasswordField();

        groupNameTxt = new JTextField();
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reads every row of opcodesgroups into Group objects in result order; on SQLException the
     * trace is printed and the groups read so far are returned, possibly none, and the finally
     * block hands the connection, or null if opening failed, to closeConnection.
     */
    private Vector<Group> getOpCodeGroups() {
        Vector<Group> groups = new Vector<>();
        Connection c = null;
        try {
            c = databaseManager.openConnection();
            String sql = "select * from opcodesgroups";
            Statement s = c.createStatement();
            ResultSet r = s.executeQuery(sql);
            while (r.next()) {
                Group g = new Group();
                g.id = r.getInt("id");
                g.name = r.getString("Name");
                groups.add(g);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            WsDatabaseUtils.closeConnection(c);
        }
        return groups;

    }


    private void initOpCodeGroupsPanel() {
        // Replacing the model reloads the combo from the database, so it always mirrors the table
        // after a refresh.
        groupsCombo.setModel(new DefaultComboBoxModel<Group>(getOpCodeGroups()));
        // The grid must be in place before checkGroupopCodes runs, since that method reads
        // groupsContentPanel's component 0.
        groupsContentPanel.removeAll();
        groupsContentPanel.add(createOpCodesCheckBoxPanel(), BorderLayout.CENTER);
        // An empty group table leaves every box unticked.
        if (groupsCombo.getItemCount() > 0) {
            Group g = (Group) groupsCombo.getItemAt(0);
            checkGroupopCodes(g.id);
        }
        // revalidate makes the layout pick up the swapped grid.
        permissionsGroupsPanel.revalidate();

    }

    /**
     * Removes the selected entry from the model; it is called only after the database delete has
     * committed, so the list and the table stay in step.
     */
    private void removeGroupFromCombo() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) groupsCombo.getModel();
        model.removeElementAt(groupsCombo.getSelectedIndex());
    }

    /**
     * Rebuilds the permissions tab's grid from the current opcodes table, which also clears every
     * tick.
     */
    private void initOpCodesPanel() {
        opcodesContentPanel.removeAll();
        opcodesContentPanel.add(createOpCodesCheckBoxPanel(), BorderLayout.CENTER);
        permissionsPanel.revalidate();
    }


    /**
     * Ticks each box whose opcode is linked to groupId and clears the rest; the match uses
     * OpCode.equals, which compares names only, so a linked opcode is found even though the two
     * objects come from different queries.
     */
    private void checkGroupopCodes(int groupId) {
        Vector<OpCode> groupOpCodes = getOpCodes(groupId);
        JPanel opcodesPanel = (JPanel) groupsContentPanel.getComponent(0);
        for (int i = 0; i < opcodesPanel.getComponentCount(); i++) {
            OpCodeCheckBox check = (OpCodeCheckBox) opcodesPanel.getComponent(i);
            check.setSelected(groupOpCodes.contains(check.opcode));
        }
    }

    /**
     * Builds one OpCodeCheckBox per row of opcodes, labelled with its name and carrying its
     * OpCode.
     */
    private JPanel createOpCodesCheckBoxPanel() {
        Vector<OpCode> opcodes = getOpCodes();
        // GridLayout uses the row count when it is nonzero and derives the columns from it: 7
        // opcodes give 7/3 = 2 rows and so 4 columns, while fewer than 3 give 0 rows, which leaves
        // the 3 columns in force.
        JPanel opcodesPanel = new JPanel(new GridLayout(opcodes.size() / 3, 3, 2, 2));
        for (final OpCode opCode : opcodes) {
            final OpCodeCheckBox check = new OpCodeCheckBox();
            check.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // A ticked box is drawn white on blue; an unticked one takes the frame's
                    // colours, since the unqualified getBackground and getForeground resolve to
                    // the enclosing frame.
                    check.setBackground(check.isSelected() ? Color.BLUE : getBackground());
                    check.setForeground(check.isSelected() ? Color.WHITE : getForeground());
                }
            });
            check.setText(opCode.name);
            check.opcode = opCode;
            opcodesPanel.add(check);
        }
        return opcodesPanel;
    }

    /**
     * Builds the manager with the MySQL JDBC driver and the stored settings; on success the menu
     * item switches to Disconnect, and on SQLException the message is shown and connected stays
     * false so the caller stops before loading.
     */
    private void connect() {
        try {
            databaseManager = WsDatabaseManager.createManager("com.mysql.jdbc.Driver",
                    databaseUrl,
                    username,
                    password);
            connected = true;
            connectItem.setText("Disconnect");
        } catch (SQLException e) {
            showErrorMessage(e.getMessage());
            connected = false;
        }
    }

    /**
     * Closes the manager's connections and clears it; if closing throws, the error is shown and
     * the editor stays connected with the manager kept.
     */
    private void disconnect() {
        try {
            databaseManager.closeAllConnections();
            databaseManager = null;
            connectItem.setText("Connect");
            connected = false;
        } catch (SQLException e) {
            showErrorMessage(e.getMessage());
        }
    }

    private void showErrorMessage(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Modal dialog over the shared fields; validateInput reports the first empty one among URL,
     * username and password, focuses it and returns false.
     */
    private void showDatabaseDetailsDialog() {
        WsDefaultDialog dialog = new WsDefaultDialog(this, "Database Details", true) {
            @Override
            public boolean validateInput() {

                if (urlTxt.getText().length() == 0) {
                    showErrorMessage("Empty URL!");
                    urlTxt.requestFocus();
                    return false;
                } else if (userTxt.getText().length() == 0) {
                    showErrorMessage("Empty Username!");
                    userTxt.requestFocus();
                    return false;
                } else if (passTxt.getPassword().length == 0) {
                    showErrorMessage("Empty Password!");
                    passTxt.requestFocus();
                    return false;
                }

                return true;
            }
        };
        JPanel content = createDatabaseDetailsPanel();
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.setContentPane(content);
        dialog.pack();
        Point location = WsDialog.centerWindow(getSize(), dialog.getSize());
        dialog.setLocation(location);
        dialog.setVisible(true);
        // Only OK copies the fields into the settings and connects, and both tabs are loaded only
        // when connect() left connected true.
        if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
            databaseUrl = urlTxt.getText();
            username = userTxt.getText();
            // getPassword returns a char array, turned into a String here for createManager.
            password = new String(passTxt.getPassword());
            connect();
            if (!connected) return;
            initOpCodeGroupsPanel();
            initOpCodesPanel();
        }
    }


    /**
     * Asks for a name in the shared groupNameTxt and passes it to createGroup on OK; validateInput
     * rejects an empty name, and createGroup rejects one already in the table.
     */
    private void showGroupNameDialog() {
        WsDefaultDialog dialog = new WsDefaultDialog(this, "Enter Group Name", true) {
            @Override
            public boolean validateInput() {

                if (groupNameTxt.getText().length() == 0) {
                    showErrorMessage("Empty Name!");
                    groupNameTxt.requestFocus();
                    return false;
                }

                return true;
            }
        };
        JPanel content = createNewGroupPanel();
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.setContentPane(content);
        dialog.pack();
        Point location = WsDialog.centerWindow(getSize(), dialog.getSize());
        dialog.setLocation(location);
        dialog.setVisible(true);
        if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
            createGroup(groupNameTxt.getText());
        }
    }

    /**
     * Three label-and-field rows in a GridBagLayout: labels in column 0, fields in column 1, with
     * gridy stepping 0, 1, 2.
     */
    private JPanel createDatabaseDetailsPanel() {
        JPanel dbDetailsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 5, 0, 0);
        dbDetailsPanel.add(new JLabel("Database URL"), gbc);
        gbc.gridx = 1;
        urlTxt.setPreferredSize(new Dimension(180, 20));
        dbDetailsPanel.add(urlTxt, gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        dbDetailsPanel.add(new JLabel("Username"), gbc);
        gbc.gridx = 1;
        userTxt.setPreferredSize(new Dimension(100, 20));
        dbDetailsPanel.add(userTxt, gbc);
        gbc.gridx = 0;
        gbc.gridy = 2;
        dbDetailsPanel.add(new JLabel("Password"), gbc);
        gbc.gridx = 1;
        passTxt.setPreferredSize(new Dimension(100, 20));
        dbDetailsPanel.add(passTxt, gbc);
        return dbDetailsPanel;
    }

    /**
     * One label-and-field row; the field is the shared groupNameTxt, so the last name entered
     * stays in it.
     */
    private JPanel createNewGroupPanel() {
        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        pane.add(new JLabel("Group name:"), gbc);
        gbc.gridx = 1;
        groupNameTxt.setPreferredSize(new Dimension(180, 20));
        pane.add(groupNameTxt, gbc);
        return pane;
    }


    /**
     * The menu bar must come first because it creates connectItem, and the content pane gets its
     * BorderLayout before the tabbed pane is added at its centre; the groups tab is added first,
     * so it is the one shown at start.
     */
    private void jbInit() throws SQLException {

        setSize(500, 550);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JMenuBar menuBar;
        JTabbedPane tabbedPane;

        menuBar = createMenuBar();
        setJMenuBar(menuBar);

        getContentPane().setLayout(new BorderLayout());
        tabbedPane = createContentPanel();
        tabbedPane.addTab("Permission Groups", createGroupsPanel());
        tabbedPane.addTab("Permissions", createOpCodesMainPanel());
    }

    /**
     * Permissions tab: the shared opcodesContentPanel in the centre and Add and Delete buttons
     * below it.
     */
    private JPanel createOpCodesMainPanel() {
        permissionsPanel = new JPanel();
        permissionsPanel.setLayout(new BorderLayout());
        permissionsPanel.add(opcodesContentPanel, BorderLayout.CENTER);
        //--------------------------------------- Permission Tab -----------------------------------------------------------------
        JPanel bottomPanel = new JPanel(new FlowLayout());
        permissionsPanel.add(bottomPanel, BorderLayout.SOUTH);
        JButton addButton = new JButton("Add");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // showInputDialog returns null on cancel; an empty string still reaches addOpCode,
                // which rejects it. Both tabs are rebuilt so the new box appears in each.
                Object value = JOptionPane.showInputDialog(SecuritySchemaEditor.this, "OpCode Name");
                if (value != null) {
                    addOpCode(String.valueOf(value));
                    initOpCodeGroupsPanel();
                    initOpCodesPanel();
                }
            }
        });
        bottomPanel.add(addButton);
        JButton deleteButton = new JButton("Delete");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int answer = JOptionPane.showConfirmDialog(SecuritySchemaEditor.this, "Are you sure?", "Confirm", JOptionPane.OK_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION) {
                    // The grid is captured before the loop; rebuilding the tab inside the loop
                    // detaches it but it keeps its checkboxes, so the loop goes on over the old
                    // boxes and each ticked opcode is deleted, with both tabs rebuilt after each
                    // one.
                    JPanel opcodesPanel = (JPanel) opcodesContentPanel.getComponent(0);
                    for (int i = 0; i < opcodesPanel.getComponentCount(); i++) {
                        OpCodeCheckBox check = (OpCodeCheckBox) opcodesPanel.getComponent(i);
                        if (check.isSelected()) {
                            deleteOpCode(check.opcode.name);
                            initOpCodeGroupsPanel();
                            initOpCodesPanel();
                        }
                    }
                }

            }
        });
        bottomPanel.add(deleteButton);
        return permissionsPanel;
    }


    /**
     * Groups tab: combo at the top, the shared groupsContentPanel in the centre, and Add, Delete
     * and Update buttons below.
     */
    private JPanel createGroupsPanel() {
        permissionsGroupsPanel = new JPanel(new BorderLayout());
        //-------------------------------- Permission Groups Tab------------------------------------------------------------
        permissionsGroupsPanel.add(groupsContentPanel, BorderLayout.CENTER);
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.add(new JLabel("Select Permission Group"));

        groupsCombo = new JComboBox();
        // Each selection change re-ticks the grid for the chosen group; a null selection, as when
        // the list is empty, does nothing.
        groupsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (groupsCombo.getSelectedItem() != null) {
                    Group g = (Group) groupsCombo.getSelectedItem();
                    checkGroupopCodes(g.id);
                }
            }
        });

        topPanel.add(groupsCombo);
        permissionsGroupsPanel.add(topPanel, BorderLayout.NORTH);
        JPanel bottomPanel = new JPanel();
        JButton addButton = new JButton("Add Group");
        bottomPanel.add(addButton);

        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showGroupNameDialog();
            }
        });
        JButton deleteButton = new JButton("Delete Group");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteGroup();
            }
        });
        bottomPanel.add(deleteButton);

        JButton updateButton = new JButton("Update Group");
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateGroup();
            }
        });
        bottomPanel.add(updateButton);
        permissionsGroupsPanel.add(bottomPanel, BorderLayout.SOUTH);

        return permissionsGroupsPanel;
    }

    /**
     * Adds the tabbed pane at the content pane's centre before returning it, so callers only add
     * tabs.
     */
    private JTabbedPane createContentPanel() {
        JTabbedPane tabbedPane = new JTabbedPane();
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        return tabbedPane;
    }

    /**
     * The File menu holds Export and Exit; the Database menu's single item toggles between
     * connecting and disconnecting according to the connected flag.
     */
    protected JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(fileMenu);

        JMenuItem exportItem = new JMenuItem("Export...");
        exportItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(SecuritySchemaEditor.this, "TODO");
            }
        });
        exportItem.setMnemonic(KeyEvent.VK_E);
        exportItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK));

        fileMenu.add(exportItem);
        fileMenu.addSeparator();

        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        exitItem.setMnemonic(KeyEvent.VK_X);
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));

        fileMenu.add(exitItem);

        JMenu dbMenu = new JMenu("Database");
        dbMenu.setMnemonic(KeyEvent.VK_D);
        menuBar.add(dbMenu);

        connectItem = new JMenuItem("Connect");
        connectItem.setMnemonic(KeyEvent.VK_C);
        connectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK));

        connectItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (connected)
                    disconnect();
                else
                    showDatabaseDetailsDialog();
            }
        });

        dbMenu.add(connectItem);
        return menuBar;
    }

    // Runs an update statement with a single string parameter.
    private static int executeUpdate(Connection con, String sql, String value) throws SQLException {
        PreparedStatement statement = con.prepareStatement(sql);
        statement.setString(1, value);
        return statement.executeUpdate();
    }

    /**
     * Derives the opcode key from the display name the same way addOpCode does, so "View Reports"
     * becomes "view_reports" and each whitespace character becomes one underscore, then removes
     * the opcode and its rows in profilestoopcodes and groupstoopcodes on one connection.
     */
    private void deleteOpCode(String name) {
        // An empty name shows an error and deletes nothing.
        if (name.length() > 0) {
            String key = name.toLowerCase().replaceAll("\\s", "_");
            try {
                Connection con = databaseManager.openConnection();
                executeUpdate(con, "DELETE FROM opcodes WHERE ID=?", key);
                executeUpdate(con, "DELETE FROM profilestoopcodes WHERE OpCode=?", key);
                executeUpdate(con, "DELETE FROM groupstoopcodes WHERE OpCode=?", key);
                con.close();
            } catch (SQLException ex) {
                showErrorMessage(ex.getMessage());
                return;
            }
            JOptionPane.showMessageDialog(this, "Opcode Deleted");
        } else {
            JOptionPane.showMessageDialog(this, "Name can not be empty", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Inserts the derived key and the name as typed; the key is computed before the empty check
     * but used only when the name is non-empty.
     */
    private void addOpCode(String name) {
        String key = name.toLowerCase().replaceAll("\\s", "_");
        if (name.length() > 0) {
            // The INSERT lists no columns, so it depends on opcodes having exactly the key and the
            // name as its two columns in that order.
            String sql = "INSERT INTO opcodes VALUES(?, ?)";
            try {
                Connection con = databaseManager.openConnection();
                PreparedStatement statement = con.prepareStatement(sql);
                statement.setString(1, key);
                statement.setString(2, name);
                statement.executeUpdate();
                con.close();
            } catch (SQLException ex) {
                showErrorMessage(ex.getMessage());
                return;
            }
            JOptionPane.showMessageDialog(this, "Opcode Created");
        } else {
            JOptionPane.showMessageDialog(this, "Name can not be empty", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Collects the OpCode of each ticked box in grid order; the grid must hold only OpCodeCheckBox
     * components, as createOpCodesCheckBoxPanel builds it.
     */
    private Vector<OpCode> getCheckedOpcodes(JPanel opcodesPanel) {
        Vector<OpCode> opcodes = new Vector<>();
        for (int i = 0; i < opcodesPanel.getComponentCount(); i++) {
            OpCodeCheckBox check = (OpCodeCheckBox) opcodesPanel.getComponent(i);
            if (check.isSelected()) {
                opcodes.add(check.opcode);
            }
        }
        return opcodes;
    }

    /**
     * Replaces the selected group's links with the ticked set in one transaction: delete all its
     * rows, insert one row per ticked opcode by its ID, then commit. A failure rolls back, so the
     * group keeps its previous links, and autocommit is restored on both paths before the
     * connection is closed.
     */
    private void updateGroup() {
        Group g = (Group) groupsCombo.getSelectedItem();
        Vector<OpCode> opcodes = getCheckedOpcodes((JPanel) groupsContentPanel.getComponent(0));
        Connection c = null;

        try {
            c = databaseManager.openConnection();
            c.setAutoCommit(false);
            Statement s = c.createStatement();
            s.executeUpdate("DELETE FROM groupstoopcodes WHERE groupid=" + g.id);
            s.close();

            // With no ticked boxes the loop is skipped and the commit leaves the group with no
            // opcodes.
            for (OpCode opCode : opcodes) {
                PreparedStatement insert = c.prepareStatement("INSERT INTO groupstoopcodes values(?, ?)");
                insert.setInt(1, g.id);
                insert.setString(2, opCode.id);
                insert.executeUpdate();
                insert.close();
            }
            c.commit();
            c.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
            rollback(c);
            showErrorMessage(e.getMessage());
        } finally {
            WsDatabaseUtils.closeConnection(c);
        }

    }

    /**
     * Deletes the group's links and then the group row in one transaction, and removes it from the
     * combo only after the commit; on failure the rollback keeps both rows and the combo is left
     * as it was.
     */
    private void deleteGroup() {
        Group g = (Group) groupsCombo.getSelectedItem();
        Connection c = null;

        try {
            c = databaseManager.openConnection();
            c.setAutoCommit(false);
            Statement s = c.createStatement();
            s.executeUpdate("DELETE FROM groupstoopcodes WHERE groupid=" + g.id);
            s = c.createStatement();
            s.executeUpdate("DELETE FROM opcodesgroups WHERE id=" + g.id);
            s.close();
            c.commit();
            c.setAutoCommit(true);
            removeGroupFromCombo();

        } catch (SQLException e) {
            e.printStackTrace();
            rollback(c);
            showErrorMessage(e.getMessage());
        } finally {
            WsDatabaseUtils.closeConnection(c);
        }
    }

    // Undoes the statements since setAutoCommit(false) and gives the pooled connection its autocommit back.
    private static void rollback(Connection con) {
        // A null connection means opening failed, so there is nothing to undo.
        if (con == null) return;
        try {
            con.rollback();
            con.setAutoCommit(true);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * New IDs are one above the current maximum: on an empty table max(ID) is SQL NULL, which
     * getInt reads as 0, so the first group gets ID 1; with IDs 1, 2 and 5 the next is 6.
     */
    private void createGroup(String name) {
        int maxid = 0;
        try {
            Connection con = databaseManager.openConnection();
            Statement statement = con.createStatement();
            ResultSet rSet = statement.executeQuery("SELECT max(ID) from opcodesgroups");
            while (rSet.next()) {
                maxid = rSet.getInt("max(ID)");
            }
            maxid++;
            rSet.close();
            statement.close();
            // A group whose name already exists stops here with a message, before anything is
            // inserted.
            PreparedStatement query = con.prepareStatement("SELECT * FROM opcodesgroups WHERE Name=?");
            query.setString(1, name);
            rSet = query.executeQuery();
            if (rSet.next()) {
                con.close();
                JOptionPane.showMessageDialog(this, "Group Name Already Exists");
                return;
            }
            String sql = "INSERT INTO opcodesgroups VALUES(?,?)";
            PreparedStatement insert = con.prepareStatement(sql);
            insert.setInt(1, maxid);
            insert.setString(2, name);
            insert.executeUpdate();
            con.close();
        } catch (SQLException ex) {
            showErrorMessage(ex.getMessage());
            return;
        }
        // The combo gets the new group directly instead of a reload, and selecting it fires the
        // combo's action listener, which clears the ticks since the group has no opcodes yet.
        Group newGroup = new Group();
        newGroup.id = maxid;
        newGroup.name = name;
        ((DefaultComboBoxModel) groupsCombo.getModel()).addElement(newGroup);
        groupsCombo.setSelectedItem(newGroup);

        JOptionPane.showMessageDialog(this, "Group Created");
    }


    /**
     * Shows the frame and then the modal connection dialog straight away, so the user is asked for
     * database details at start.
     */
    public static void main(String[] args) {
        SecuritySchemaEditor securitySchemaEditor = new SecuritySchemaEditor();
        securitySchemaEditor.setVisible(true);
        securitySchemaEditor.showDatabaseDetailsDialog();
    }

    /**
     * Joins the three tables to list the opcodes linked to groupId, reading columns by
     * table-qualified labels; a failed query prints the message and yields the rows read so far.
     */
    private Vector<OpCode> getOpCodes(int groupId) {
        Vector<OpCode> opcodes = new Vector<OpCode>();
        try {
            Connection con = databaseManager.openConnection();
            Statement statement = con.createStatement();
            ResultSet rSet = statement.executeQuery("SELECT * FROM opcodesgroups,groupstoopcodes,opcodes where " +
                    "groupid=" + groupId + " " +
                    "and groupid=opcodesgroups.id " +
                    "and opcode=opcodes.id");
            while (rSet.next()) {
                OpCode opcode = new OpCode();
                opcode.id = rSet.getString("opcodes.id");
                opcode.name = rSet.getString("opcodes.name");
                opcodes.add(opcode);
            }
            con.close();
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return opcodes;
    }

    /**
     * Lists every opcode with its ID and name; on SQLException the message is printed and the rows
     * read so far are returned, which callers treat as the full list.
     */
    private Vector<OpCode> getOpCodes() {
        Vector<OpCode> opcodes = new Vector<OpCode>();
        try {
            Connection con = databaseManager.openConnection();
            Statement statement = con.createStatement();
            ResultSet rSet = statement.executeQuery("SELECT * FROM opcodes");
            while (rSet.next()) {
                OpCode opcode = new OpCode();
                opcode.id = rSet.getString("ID");
                opcode.name = rSet.getString("Name");
                opcodes.add(opcode);
            }
            con.close();
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return opcodes;
    }


    /**
     * Checkbox that carries the OpCode it stands for, so handlers can map a tick back to a key and
     * a name.
     */
    class OpCodeCheckBox extends JCheckBox {
        OpCode opcode;
    }

    /**
     * toString returns the name, which is what the combo displays.
     */
    class Group {
        int id;
        String name;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Equality uses the name alone, so an opcode from the group join equals the one from the full
     * list when their names match.
     */
    class OpCode {
        String id;
        String name;
        int groupId;

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OpCode) {
                OpCode op = (OpCode) obj;
                return op.name.equals(name);
            }
            return false;
        }
    }


}
