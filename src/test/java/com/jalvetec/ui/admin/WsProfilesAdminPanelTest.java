/*
 * Starts the security manager on a local HTTP server and drives the profiles admin panel through
 * the shared admin client. The test loads the profiles, creates one with the user-management
 * opcodes, and watches another session's removal of it reach the tree. It then shows a server
 * error in a new panel. The admin client is a singleton, so its HTTP client is replaced through
 * setHttpClient before the failing panel is built.
 */
package com.jalvetec.ui.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import org.junit.jupiter.api.Test;

public class WsProfilesAdminPanelTest {

	/**
	 * Counts the profiles shown as children of the tree's root.
	 */
	int treeSize(WsProfilesAdminPanel panel) {
		return panel.profilesListTree.getModel().getChildCount(panel.profilesListTree.getModel().getRoot());
	}

	@Test
	void theAdministratorListsCreatesAndHearsOfProfiles() throws Exception {
		WsHttpServer server = new WsHttpServer("localhost", 0);
		WsSecurityManagerImpl.getInstance().start(server);
		server.start();
		// Removes a "Test Panel" profile left by an earlier run, deleting its opcode links first
		// since they are selected through the profile's ID.
		TestDatabase.execute("DELETE FROM profilestoopcodes WHERE ProfileID IN (SELECT ID FROM profiles WHERE Name = 'Test Panel')",
				"DELETE FROM profiles WHERE Name = 'Test Panel'");
		WsHttpClient client = new WsHttpClient("http://localhost:" + server.getPort(), "admin", "admin");
		WsSecurityAdminClient.getInstance().setHttpClient(client);
		WsProfilesAdminPanel panel = new WsProfilesAdminPanel();
		panel.loadData();
		// Takes the baseline count. The Administrator profile with ID 1 is expected, along with
		// one component per opcode group in the admin panel.
		int profiles = treeSize(panel);
		assertTrue(panel.getProfilesList().contains(new WsProfile(new ID(1), "Administrator")));
		assertEquals(WsAdminOpcodes.opcodeGroups.size(), panel.adminOpCodesPanel.getComponentCount());

		panel.newProfileButton.doClick();
		panel.nameTextField.setText("Test Panel");
		// Ticks exactly the boxes of the user-management group and clears every other box.
		for (OpCodeCheckBox box : panel.opcodeCheckboxList)
			box.setSelected(box.opcodeGroup.equals(WsAdminOpcodes.usersManageGroup));
		panel.applyButton.doClick();
		// On success the label shows OPERATION_SUCCESS, displayedProfile holds the new profile
		// with OPCODE_ADD_USER, and the tree grows by one.
		assertEquals(WsSecurityManager.OPERATION_SUCCESS, panel.messageLabel.getText());
		WsProfile created = panel.displayedProfile;
		assertTrue(created.containsOpCode(WsAdminOpcodes.OPCODE_ADD_USER));
		assertEquals(profiles + 1, treeSize(panel));

		// (the panel hears the pushes from here on: the push of its own add could come before apply adds the reply)
		WsSecurityAdminClient.getInstance().addProfilesListener(panel);

		WsHttpClient other = new WsHttpClient("http://localhost:" + server.getPort(), "admin", "admin");
		other.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID, WsAdminOpcodes.OPCODE_REMOVE_PROFILE, created);
		// Polls up to 50 times at 100 ms, about 5 seconds, for the pushed removal to shrink the
		// tree back to the baseline.
		for (int i = 0; i < 50 && treeSize(panel) > profiles; i++)
			Thread.sleep(100);
		assertEquals(profiles, treeSize(panel), "the removal pushed by another session leaves the tree");

		// the server answers the profile list with an error: the tree stays empty and the error shows
		WsHttpClient failing = new WsHttpClient("http://localhost:" + server.getPort(), "admin", "admin") {
			public Object sendImmediately(ID source, ID target, OpCode opcode, Object data) {
				// Answers only the list request, GET_PROFILE with null data, with an ErrorMessage.
				// Every other request goes on to the server.
				return data == null && opcode.equals(WsAdminOpcodes.OPCODE_GET_PROFILE) ? new ErrorMessage("Database error") : super.sendImmediately(source, target, opcode, data);
			}
		};
		WsSecurityAdminClient.getInstance().setHttpClient(failing);
		WsProfilesAdminPanel failed = new WsProfilesAdminPanel();
		failed.loadData();
		assertEquals(0, treeSize(failed));
		assertEquals("Database error", failed.messageLabel.getText());
		failing.logout();
		other.logout();
		client.logout();
		server.stop();
	}
}
