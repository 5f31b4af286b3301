/*
 * Shows security profiles as a tree on the left and edits one profile's name and opcode-group
 * checkboxes on the right. loadData fetches the current user's profile through
 * WsSecurityAdminClient, then builds the profile list (every profile if the user holds
 * OPCODE_GET_PROFILE, otherwise just their own), the sorted tree and one checkbox per opcode
 * group. Tree clicks and the popup menu set selectedProfile; a double click or "View Details"
 * calls existingProfileMode, which fills the form and enables buttons from the current user's
 * opcodes. The mode flag decides whether apply adds or updates, and the WsProfilesListener
 * callbacks keep profilesList and the tree in step.
 */
package com.jalvetec.ui.admin;

import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;
import com.jalvetec.util.WsUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class WsProfilesAdminPanel extends JPanel implements WsProfilesListener{

	/**
	 * The two modes are encoded as booleans, and apply compares mode against them with == to
	 * choose between addProfile and updateProfile.
	 */
	static boolean NEW_PROFILE_MODE = false;
	static boolean EXISTING_PROFILE_MODE = true;
	boolean mode = EXISTING_PROFILE_MODE;
	JPanel detailsPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel adminOpCodesPanel = new JPanel();
	JPanel appOpCodesPanel = new JPanel();
	JTree profilesListTree = new JTree();
	JLabel nameLabel = new JLabel("Profile Name:");
	JTextField nameTextField = new JTextField();
	JCheckBox usersManageCheckBox, profileManageCheckBox;
	OpCodeCheckBox systemConfigCheckBox;
	JButton newProfileButton = new JButton("New Profile");
	JButton applyButton = new JButton("Apply");
	JButton deleteButton = new JButton("Delete");
	JLabel messageLabel = new JLabel();
	JPopupMenu profilePopupMenu = new JPopupMenu();
	/**
	 * getProfilesList returns this live list, not a copy, but buildProfilesList replaces the
	 * instance, so a reference taken earlier stops tracking it.
	 */
	List<WsProfile> profilesList = new ArrayList<WsProfile>();
	/**
	 * One checkbox per opcode group, in the order getOpCodes returned them; filled by
	 * buildOpcodesCheckboxPane and walked by every enable, select and apply helper.
	 */
	List<OpCodeCheckBox> opcodeCheckboxList = new Vector<OpCodeCheckBox>();
	/**
	 * displayedProfile is the profile whose details fill the form and that apply updates in
	 * existing mode; selectedProfile is the last profile clicked or right-clicked in the tree,
	 * used by Delete and the popup items, so a single click can make them differ.
	 */
	WsProfile displayedProfile; 
	WsProfile selectedProfile;

	public List<WsProfile> getProfilesList() {
		return profilesList;
	}

	/**
	 * Exceptions from init are only printed; no data is shown until loadData is called.
	 */
	public WsProfilesAdminPanel() {
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One FlowLayout instance is shared by the details, both opcode and button panels.
	 * opcodeCheckboxList is still empty here, so the closing firstTimeMode call only clears the
	 * name and leaves New Profile as the one enabled button.
	 */
	void init() throws Exception {
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		this.setLayout(new BorderLayout());
		detailsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Details"));
		detailsPanel.setLayout(flowLayout);
		nameLabel.setPreferredSize(new Dimension(100, 23));
		nameTextField.setPreferredSize(Globals.TEXTFIELD_SIZE);
		detailsPanel.add(nameLabel);
		detailsPanel.add(nameTextField);

		// mainPanel holds details,opcodes,and button panels
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(detailsPanel, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);

		// 2nd level panel to hold the admin and application opcode panels
		JPanel centerPane = new JPanel(new BorderLayout());
		adminOpCodesPanel.setLayout(flowLayout);
		adminOpCodesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Admin Operations"));
		centerPane.add(adminOpCodesPanel, BorderLayout.NORTH);
		appOpCodesPanel.setLayout(flowLayout);
		appOpCodesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Application Operations"));
		centerPane.add(appOpCodesPanel, BorderLayout.CENTER);
		mainPanel.add(centerPane, BorderLayout.CENTER);

		JScrollPane treeScrollPane = new JScrollPane(profilesListTree);
		// BorderLayout.WEST keeps the 180 pixel width and stretches the height, so the 1 is never
		// used.
		treeScrollPane.setPreferredSize(new Dimension(180,1));
		add(treeScrollPane, BorderLayout.WEST);

		profilesListTree.setRowHeight(23);
		// Hiding the "Profiles" root makes each profile a top-level row.
		profilesListTree.setRootVisible(false);

		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(new ImageIcon(WsUsersAdminPanel.class.getResource("images/person.png")));
		renderer.setFont(new Font("Dialog",Font.PLAIN,12));
		profilesListTree.setCellRenderer(renderer);
		// Popup handling is wired to both press and release because, depending on the platform,
		// isPopupTrigger is true on one or the other.
		profilesListTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				profilesListTreeMouseClicked(e);
			}

			public void mousePressed(MouseEvent e) {
				profilesListTreeMousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				profilesListTreeMouseReleased(e);
			}
		});


		newProfileButton.setPreferredSize(Globals.BUTTON_SIZE);
		newProfileButton.setMargin(new Insets(0,0,0,0));
		newProfileButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newProfileMode();
			}
		});

		deleteButton.setPreferredSize(Globals.BUTTON_SIZE);
		deleteButton.setMargin(new Insets(0,0,0,0));
		deleteButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfile(selectedProfile);
			}
		});

		applyButton.setPreferredSize(Globals.BUTTON_SIZE);
		applyButton.setMargin(new Insets(0,0,0,0));
		applyButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});

		// Replaces the panel created in the field initializer with one using the shared
		// left-aligned layout.
		buttonPanel = new JPanel(flowLayout);
		// Apply button pane
		buttonPanel.setPreferredSize(new Dimension((int)Globals.BUTTON_SIZE.getWidth()*4,(int)Globals.BUTTON_SIZE.getHeight()+50));
		messageLabel.setPreferredSize(new Dimension(445,25));
		buttonPanel.add(newProfileButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(applyButton);
		buttonPanel.add(messageLabel); 
		mainPanel.add(buttonPanel,  BorderLayout.SOUTH);

		// Each popup item acts on selectedProfile, which showPopupMenu sets before the menu
		// appears.
		JMenuItem menuItem = new JMenuItem("View Details");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				existingProfileMode(selectedProfile);
			}
		});
		profilePopupMenu.add(menuItem);
		
		menuItem = new JMenuItem("Delete Profile");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfile(selectedProfile);
			}
		});
		profilePopupMenu.add(menuItem);
		
		profilePopupMenu.addSeparator();
		
		menuItem = new JMenuItem("Add Profile");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newProfileMode();
			}
		});
		profilePopupMenu.add(menuItem);
		
		firstTimeMode();
	}

	/**
	 * The list must exist before the tree is built from it; the checkbox pane takes the user's
	 * profile to decide enablement, and firstTimeMode then unchecks and disables every checkbox. A
	 * response that is not a WsProfile is shown as a message and nothing is built.
	 */
	void loadData() {
		Object response = WsSecurityAdminClient.getInstance().getCurrentUserProfile(false);
		if (response instanceof WsProfile) {
			buildProfilesList((WsProfile)response);
			buildProfilesTree(profilesList);
			buildOpcodesCheckboxPane((WsProfile)response);
			firstTimeMode();
		} else {
			setMessagesLabelText(response);
		}
	}
	
	/**
	 * Elements of the getOpCodes collection are cast to OpCodeGroup; groups contained in
	 * WsAdminOpcodes.opcodeGroups go to the admin panel, all others to the application panel. A
	 * null or non-Collection response adds no checkboxes.
	 */
	private void buildOpcodesCheckboxPane(WsProfile profile) {
		Object response = WsSecurityAdminClient.getInstance().getOpCodes();
		if (response != null) {
			if (response instanceof Collection) {
				Iterator<?> iter = ((Collection)response).iterator();
				while (iter.hasNext()) {
					OpCodeGroup opcodeGroup = (OpCodeGroup)iter.next();
					OpCodeCheckBox checkbox = new OpCodeCheckBox(opcodeGroup);
					opcodeCheckboxList.add(checkbox);
					
					if (WsAdminOpcodes.opcodeGroups.contains(opcodeGroup)) {
						adminOpCodesPanel.add(checkbox);
					} else {
						appOpCodesPanel.add(checkbox);
					}
				}
			}
		}
		
		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while (iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			checkBox.setPreferredSize(new Dimension(175,23));
		}

		// Without OPCODE_GET_PROFILE every checkbox is disabled here.
		if (!profile.containsOpCode(WsAdminOpcodes.OPCODE_GET_PROFILE)) {
			iter = opcodeCheckboxList.iterator();
			while(iter.hasNext()) {
				JCheckBox checkBox = iter.next();
				checkBox.setEnabled(false);
			}
			return;
		}

	}
	
	/**
	 * With OPCODE_GET_PROFILE a Collection response replaces profilesList; any other non-null
	 * response is shown as a message and the previous list is kept, and null leaves it untouched.
	 * Without that opcode the list holds only the user's own profile.
	 */
	private void buildProfilesList(WsProfile profile) {
		if (profile.containsOpCode(WsAdminOpcodes.OPCODE_GET_PROFILE)) {
			Object response = WsSecurityAdminClient.getInstance().getProfile(null);
			if (response != null) {
				if (response instanceof Collection<?>) {
					profilesList = new ArrayList<WsProfile>(
							WsUtils.generifyCollection((Collection<?>)response, WsProfile.class));
				} else {
					setMessagesLabelText(response);
				}
			}
		} else {
			profilesList = new ArrayList<WsProfile>();
			profilesList.add(profile);
		}
	}
	
	/**
	 * Null is ignored. OPERATION_SUCCESS is drawn black and anything else red, and a background
	 * thread blanks the label five seconds later.
	 */
	private void setMessagesLabelText(Object message) {
		if (message == null) {
			return;
		}
		if (message.equals(WsSecurityManager.OPERATION_SUCCESS)) {
			messageLabel.setForeground(Color.BLACK);
		} else {
			messageLabel.setForeground(Color.RED);
		}
		messageLabel.setText(message + "");

		Thread t = new Thread() {
			public void run() {
				try {Thread.sleep(5000);} catch (InterruptedException e) {}
				messageLabel.setText("");
			}
		};
		t.start();

	}
	
	/**
	 * Profiles already present by equals are skipped, and the tree is rebuilt only when one was
	 * added.
	 */
	public void profileAdded(WsProfile profile) {
		if (!profilesList.contains(profile)) {
			profilesList.add(profile);
			buildProfilesTree(profilesList);
		}
	}
	
	/**
	 * If the removed profile is the one in the form, the form is reset so it no longer shows a
	 * deleted profile.
	 */
	public void profileRemoved(WsProfile profile) {
		profilesList.remove(profile);
		buildProfilesTree(profilesList);
		if (displayedProfile != null && displayedProfile.equals(profile)) {
			firstTimeMode();
		}
	}
	
	/**
	 * Removing then adding swaps the stored instance, which is equal to the incoming one, for the
	 * new object. The form is refreshed only when its name text matches getProfileName; unknown
	 * profiles are passed to profileAdded.
	 */
	public void profileUpdated(WsProfile profile) {
		if (profilesList.contains(profile)) {
			profilesList.remove(profile);
			profilesList.add(profile);
			buildProfilesTree(profilesList);
			if (nameTextField.getText().equals(profile.getProfileName())) {
				existingProfileMode(profile);
			}
		} else {
			profileAdded(profile);
		}
	}
	
	/**
	 * Resets the form: name cleared, everything but New Profile disabled, every checkbox
	 * unchecked. mode and displayedProfile are left as they were.
	 */
	public void firstTimeMode() {
		setEnabledAggregate(false);
		setTextAggregate("");
		newProfileButton.setEnabled(true);
		
		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while(iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			checkBox.setSelected(false);
			checkBox.setEnabled(false);
		}
	}
	

	private void setTextAggregate(String text) {
		nameTextField.setText(text);
	}

	private void setEnabledAggregate(boolean enabled) {
		newProfileButton.setEnabled(enabled);
		applyButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		nameTextField.setEnabled(enabled);
		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while(iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			checkBox.setEnabled(enabled);
		}
	}
	
	/**
	 * Looks the profile up by equals and shows the list's own instance; a profile not in the list
	 * is ignored.
	 */
	private void showProfileDetails(WsProfile profile) {
		int idx = profilesList.indexOf(profile);
		if (idx > -1) {
			existingProfileMode(profilesList.get(idx));
		}
	}

	private void setCheckBoxesState(boolean state) {
		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while(iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			checkBox.setEnabled(state);
		}
	}

	/**
	 * Sorts the given list in place, so profilesList itself is reordered, and installs a fresh
	 * model each time, which drops the tree's current selection; the root path is expanded so the
	 * profile rows show.
	 */
	private void buildProfilesTree(List<WsProfile> list) {
		Collections.sort(list);

		Iterator<WsProfile> iter = list.iterator();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Profiles");
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		while(iter.hasNext()) {
			WsProfile profile = iter.next();
			root.add(new DefaultMutableTreeNode(profile));
		}
		profilesListTree.setModel(treeModel);
		profilesListTree.expandPath(new TreePath(root.getPath()));
	}

	/**
	 * Clears the form and makes the name editable; Apply and the checkboxes are enabled, while
	 * Delete and New Profile are disabled.
	 */
	private void newProfileMode() {
		mode=NEW_PROFILE_MODE;
		setEnabledAggregate(true);
		setTextAggregate("");
		nameTextField.setEditable(true);
		deleteButton.setEnabled(false);
		newProfileButton.setEnabled(false);

		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while(iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			checkBox.setSelected(false);
		}
	}


	/**
	 * Fetches the current user's profile on each call, so the New, Delete and Apply buttons follow
	 * its ADD, REMOVE and UPDATE opcodes. A non-profile response is shown as a message and the
	 * form is left unchanged. With a null profile only the buttons and checkbox enablement change.
	 */
	private void existingProfileMode(WsProfile profile) {
		Object response = WsSecurityAdminClient.getInstance().getCurrentUserProfile(true);
		WsProfile currentUserProfile = null;
		if (response instanceof WsProfile) {
			currentUserProfile = (WsProfile)response;
			displayedProfile = profile;
			mode=EXISTING_PROFILE_MODE;
			setEnabledAggregate(true);
			newProfileButton.setEnabled(currentUserProfile.containsOpCode(WsAdminOpcodes.OPCODE_ADD_PROFILE));
			deleteButton.setEnabled(currentUserProfile.containsOpCode(WsAdminOpcodes.OPCODE_REMOVE_PROFILE));
			applyButton.setEnabled(currentUserProfile.containsOpCode(WsAdminOpcodes.OPCODE_UPDATE_PROFILE));
			if (profile != null) {
				nameTextField.setText(profile.getName());
				nameTextField.setEditable(false);
				Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
				while(iter.hasNext()) {
					JCheckBox checkBox = iter.next();
					if (checkBox instanceof OpCodeCheckBox) {
						// A box is checked when the profile holds the first opcode of its group:
						// for group {A, B}, a profile with only A shows it checked, one with only
						// B unchecked. An empty group would make next() throw.
						boolean selected = profile.getOpcodes().contains(
								((OpCodeCheckBox)checkBox).opcodeGroup.iterator().next());
						checkBox.setSelected(selected);
					}
				}
			}
			// Checkboxes are editable only when the current user may update profiles.
			setCheckBoxesState(currentUserProfile.containsOpCode(WsAdminOpcodes.OPCODE_UPDATE_PROFILE));
		} else {
			setMessagesLabelText(response);
		}		
	}

	/**
	 * Null means nothing is selected. The "Administrator" name is blocked before any call. This
	 * method never touches profilesList or the tree; profileRemoved does that when it is called.
	 */
	private void deleteProfile(WsProfile profile) {
		if (profile == null) {
			return;
		}

		if (profile.getName().equals("Administrator")) {
			JOptionPane.showMessageDialog(this, "You can not delete this profile", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete profile?", "Confirm", JOptionPane.OK_CANCEL_OPTION);
		if (choice == JOptionPane.OK_OPTION) {
			Object response = WsSecurityAdminClient.getInstance().removeProfile(profile);
			if (response instanceof ErrorMessage) {
				JOptionPane.showMessageDialog(this, response, "Error", JOptionPane.ERROR_MESSAGE);
			} 
		}
	}

	/**
	 * Each checked group contributes all of its opcodes: checked groups {A, B} and {C} send [A, B,
	 * C].
	 */
	private void apply() {
		List<OpCode> selectedOpcodesList = new ArrayList<OpCode>();
		Iterator<OpCodeCheckBox> iter = opcodeCheckboxList.iterator();
		while (iter.hasNext()) {
			JCheckBox checkBox = iter.next();
			if (checkBox instanceof OpCodeCheckBox 
					&& checkBox.isSelected()) {
				OpCodeGroup opcodeGroup = ((OpCodeCheckBox)checkBox).opcodeGroup; 
				Iterator<OpCode> opcodeIter = opcodeGroup.iterator();
				while (opcodeIter.hasNext()) {
					selectedOpcodesList.add(opcodeIter.next());
				}
			}
		}

		WsProfile profile = null;
		Object response = null;
		if (mode == NEW_PROFILE_MODE) {
			// Only the exact empty string is rejected; a name of spaces passes.
			if (nameTextField.getText().equals("")) {
				JOptionPane.showMessageDialog(this, "Name can not be empty");
				return;
			}
			profile = new WsProfile(null, nameTextField.getText());
			profile.setOpcodes(selectedOpcodesList);
			response = WsSecurityAdminClient.getInstance().addProfile(profile);
		} else { // existing profile mode
			profile = displayedProfile;
			// The displayed profile object is changed in place before updateProfile is called.
			profile.setOpcodes(selectedOpcodesList);
			response = WsSecurityAdminClient.getInstance().updateProfile(profile);
		}
		
		// A null response shows nothing; any non-null, non-ErrorMessage response reports success.
		if (response != null) {
			if (response instanceof ErrorMessage) {
				setMessagesLabelText(response);
			} else {
				if (response instanceof WsProfile) {
					if (mode == NEW_PROFILE_MODE) {
						// If profileAdded is later called with an equal profile, its contains
						// check stops a duplicate entry.
						profilesList.add((WsProfile)response);
						buildProfilesTree(profilesList);
					}
					// Switching to existing mode means a second Apply updates this profile instead
					// of adding it again.
					existingProfileMode((WsProfile)response);
				}
				setMessagesLabelText(WsSecurityManager.OPERATION_SUCCESS);
			}
		}
	}

	/**
	 * getClosestPathForLocation picks the nearest row, so a click below the last row selects the
	 * last profile; the WsProfile check skips non-profile nodes.
	 */
	private void profilesListTreeMouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			TreePath treePath = profilesListTree.getClosestPathForLocation(e.getX(), e.getY());
			if (treePath != null) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				if (treeNode.getUserObject() instanceof WsProfile) {
					WsProfile profile = (WsProfile)treeNode.getUserObject();
					selectedProfile = profile;
					if (e.getClickCount() == 2) {
						showProfileDetails(profile);
					}
				}
			}
		}
	}

	private void profilesListTreeMousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
		}
	}

	/**
	 * The row under the pointer is selected visually, but selectedProfile changes only for a
	 * profile node; the path is null only when the tree has no rows.
	 */
	private void showPopupMenu(MouseEvent e) {
		TreePath treePath = profilesListTree.getClosestPathForLocation(e.getX(), e.getY());
		if (treePath != null) {
			profilesListTree.setSelectionPath(treePath);
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
			Object userObject = treeNode.getUserObject();
			if (userObject != null && userObject instanceof WsProfile) {
				selectedProfile = (WsProfile)userObject;
			}
			profilePopupMenu.show((JComponent)e.getSource(), e.getX(), e.getY());
		}
	}

	private void profilesListTreeMouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
		}
	}
}
