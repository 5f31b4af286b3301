/*
 * Runs the security server on a free local port and drives it through the singleton
 * WsSecurityAdminClient and plain WsHttpClient sessions. The tests cover users, logins, forced
 * logouts, profiles and their opcodes, the audit trail, password handling, version checks and
 * system configuration. Pushed events reach listeners that admin() registers once; these write
 * short strings to heard, which next() reads, so each test checks the events it causes in order.
 * Rows whose names start with test or Test are deleted before the tests run, so the test data uses
 * those prefixes.
 */
package com.jalvetec.security.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.security.SecurityPayload;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.sql.WsConnection;
import com.jalvetec.ui.admin.WsProfilesListener;
import com.jalvetec.ui.admin.WsUsersListener;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;

import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class WsSecurityAdminClientTest {
	static WsHttpServer server;
	/**
	 * Listener callbacks add to it while the test thread reads, so it is a blocking queue; each
	 * admin() call clears it.
	 */
	static BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	static WsHttpClient session;
	/**
	 * The client is a singleton, so this flag keeps a later admin() call from adding the listeners
	 * again.
	 */
	static boolean listening;

	/** Starts the security server (it runs securityschema.sql) and removes what an earlier run left. */
	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server take any free port, which login later reads through getPort.
		server = new WsHttpServer("localhost", 0);
		WsSecurityManagerImpl.getInstance().start(server);
		server.start();
		// The profile-to-opcode rows are deleted before their profiles, because the subquery finds
		// them through the profile names.
		TestDatabase.execute("DELETE FROM users WHERE Username LIKE 'test%'",
				"DELETE FROM profilestoopcodes WHERE ProfileID IN (SELECT ID FROM profiles WHERE Name LIKE 'Test%')",
				"DELETE FROM profiles WHERE Name LIKE 'Test%'", "DELETE FROM audittrail WHERE UserId LIKE 'test%'");
	}

	@AfterAll
	static void stop() {
		session.logout();
		server.stop();
	}

	/**
	 * The constructor logs in, and a wrong password makes it throw IOException, as the tests rely
	 * on.
	 */
	static WsHttpClient login(String username, String password) throws IOException {
		return new WsHttpClient("http://localhost:" + server.getPort(), username, password);
	}

	/** The admin client on a new session of admin (the last one ends); its listeners, added once, write to heard. */
	static WsSecurityAdminClient admin() throws IOException {
		// The previous admin session is ended first, so the client always holds the newest one.
		if (session != null)
			session.logout();
		session = login("admin", "admin");
		WsSecurityAdminClient client = WsSecurityAdminClient.getInstance();
		client.setHttpClient(session);
		// Cleared after the new login, so events left over from an earlier test are not read as
		// this test's.
		heard.clear();
		if (listening)
			return client;
		listening = true;
		client.addUsersListener(new WsUsersListener() {
			public void userAdded(WsUserDetails user) { heard.add("added " + user.getUsername()); }
			public void userRemoved(WsUserDetails user) { heard.add("removed " + user.getUsername()); }
			public void userUpdated(WsUserDetails user) { heard.add("updated " + user.getUsername()); }
			// Admin logins are left out, so admin() and the second admin session in the profile
			// test add nothing to heard.
			public void userLoggedIn(WsLiveUser user) { if (!user.getUsername().equals("admin")) heard.add("in " + user.getUsername()); }
			public void userLoggedOut(ID sessionID) { heard.add("out " + sessionID); }
		});
		client.addProfilesListener(new WsProfilesListener() {
			public void profileAdded(WsProfile profile) { heard.add("added " + profile); }
			public void profileRemoved(WsProfile profile) { heard.add("removed " + profile); }
			public void profileUpdated(WsProfile profile) { heard.add("updated " + profile + " " + profile.getOpcodes()); }
		});
		client.addSystemConfigListener(config -> heard.add("config " + config));
		return client;
	}

	/**
	 * Returns null after five seconds without an event, and the equality checks that use it then
	 * fail.
	 */
	static String next() throws InterruptedException {
		return heard.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void usersAreAdministeredLoggedInAndForcedOut() throws Exception {
		WsSecurityAdminClient admin = admin();
		assertTrue(((Vector<?>) admin.getUser(null)).contains(new WsUserDetails(null, "admin")));
		WsUserDetails user = new WsUserDetails(null, "testuser");
		user.setPassword("secret");
		user.setProfileID(new ID(1));
		assertInstanceOf(WsUserDetails.class, admin.addUser(user));
		assertEquals("added testuser", next());
		// A second add under the same name returns an ErrorMessage instead of throwing.
		assertInstanceOf(ErrorMessage.class, admin.addUser(user), "a second user of the name is refused");

		assertThrows(IOException.class, () -> login("testuser", "wrong"));
		WsHttpClient user1 = login("testuser", "secret");
		assertEquals("in testuser", next());
		// OPCODE_GET_USER_LOGGED answers with a Boolean that tells whether the user has a live
		// session.
		assertEquals(Boolean.TRUE, admin.gernericRequest(WsAdminOpcodes.OPCODE_GET_USER_LOGGED, user));
		assertTrue(((Vector<?>) admin.getLiveUsers()).toString().contains("testuser (" + user1.getSessionID() + ")"));

		assertInstanceOf(ErrorMessage.class, admin.changePassword("testuser", "wrong", "new"), "a wrong old password is refused");
		assertEquals(WsSecurityManager.OPERATION_SUCCESS, admin.changePassword("testuser", "secret", "new"));
		// After a successful change, the old password no longer logs in.
		assertThrows(IOException.class, () -> login("testuser", "secret"));

		// A forced logout pushes an event with the ended session's ID, and any later request on
		// that session gets an ErrorMessage.
		assertEquals(WsSecurityManager.OPERATION_SUCCESS, admin.forceLogout(user));
		assertEquals("out " + user1.getSessionID(), next());
		assertInstanceOf(ErrorMessage.class, user1.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
				WsAdminOpcodes.OPCODE_GET_USER, null), "the forced-out session is refused");
		assertEquals(Boolean.FALSE, admin.gernericRequest(WsAdminOpcodes.OPCODE_GET_USER_LOGGED, user));

		user.setPassword("other");
		user.setProfileID(new ID(7));
		admin.updateUser(user);
		assertEquals("updated testuser", next());
		WsUserDetails stored = (WsUserDetails) admin.gernericRequest(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(null, "testuser"));
		assertEquals(new ID(7), stored.getProfileID());
		assertEquals(new ID(7), ((WsUserDetails) admin.getUser(new WsUserDetails(null, "testuser"))).getProfileID());
		// Logging in with the updated password and then out gives an in event and then an out
		// event; the test does not know that session's ID.
		login("testuser", "other").logout();
		assertEquals("in testuser", next());
		assertTrue(next().startsWith("out "));

		admin.removeUser(user);
		assertEquals("removed testuser", next());
		assertInstanceOf(ErrorMessage.class, admin.gernericRequest(WsAdminOpcodes.OPCODE_GET_USER, user));
		assertEquals("admin", admin.getUsername());
	}

	@Test
	void profilesAreAdministeredAndPushedToAnotherSession() throws Exception {
		WsSecurityAdminClient listening = admin();
		WsHttpClient other = login("admin", "admin");
		// Sent through a second admin session, so the first session's listeners hear the changes
		// pushed to it. The users-management group is found by equality and its opcodes are copied
		// out.
		Vector<?> groups = (Vector<?>) send(other, WsAdminOpcodes.OPCODE_GET_OPCODES, null);
		assertTrue(groups.containsAll(WsAdminOpcodes.opcodeGroups));
		List<OpCode> usersManagement = new Vector<OpCode>();
		((OpCodeGroup) groups.get(groups.indexOf(WsAdminOpcodes.usersManageGroup))).forEach(usersManagement::add);
		assertTrue(usersManagement.contains(WsAdminOpcodes.OPCODE_ADD_USER));

		WsProfile profile = new WsProfile(null, "Test Profile");
		profile.setOpcodes(List.of(WsAdminOpcodes.OPCODE_GET_USER));
		WsProfile added = (WsProfile) send(other, WsAdminOpcodes.OPCODE_ADD_PROFILE, profile);
		assertEquals("added Test Profile", next());
		assertInstanceOf(ErrorMessage.class, send(other, WsAdminOpcodes.OPCODE_ADD_PROFILE, profile));
		WsProfile byName = (WsProfile) send(other, WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(null, "Test Profile"));
		assertEquals(added.getProfileID(), byName.getProfileID());
		assertEquals(added.getProfileID(), ((WsProfile) listening.getProfile(new WsProfile(null, "Test Profile"))).getProfileID());
		assertTrue(byName.containsOpCode(WsAdminOpcodes.OPCODE_GET_USER));

		added.setOpcodes(List.of(WsAdminOpcodes.OPCODE_GET_PROFILE, WsAdminOpcodes.OPCODE_ADD_PROFILE));
		assertEquals(added, send(other, WsAdminOpcodes.OPCODE_UPDATE_PROFILE, added));
		// The update replaces the opcode list, so GET_USER is gone and the two new opcodes remain,
		// listed in the order they were set.
		assertEquals("updated Test Profile [Get Profile, Add Profile]", next());
		WsProfile byID = (WsProfile) send(other, WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(added.getProfileID(), null));
		assertEquals(2, byID.getOpcodes().size());
		assertFalse(byID.containsOpCode(WsAdminOpcodes.OPCODE_GET_USER));
		assertTrue(((Vector<?>) listening.getProfile(null)).contains(added));

		WsUserDetails holder = new WsUserDetails(null, "testholder");
		holder.setProfileID(added.getProfileID());
		listening.addUser(holder);
		assertEquals("added testholder", next());
		// A profile held by a user cannot be removed; once the user is gone, the removal returns
		// the profile itself.
		assertInstanceOf(ErrorMessage.class, send(other, WsAdminOpcodes.OPCODE_REMOVE_PROFILE, added), "a profile that users hold stays");
		listening.removeUser(holder);
		assertEquals("removed testholder", next());
		assertEquals(added, listening.removeProfile(added));
		assertEquals("removed Test Profile", next());
		// Getting a missing profile by name returns a profile with a null ID rather than an error.
		assertNull(((WsProfile) send(other, WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(null, "Test Profile"))).getProfileID(),
				"the removed profile is not found");
		other.logout();
	}

	static Object send(WsHttpClient client, OpCode opcode, Object data) {
		return client.sendImmediately(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID, opcode, data);
	}

	@Test
	void theAuditTrailIsReadByPageAndFilter() throws Exception {
		// Three rows for two users; testaudit has one allowed row and one denied row.
		TestDatabase.execute("INSERT INTO audittrail (date, UserId, userAddress, action, allowed) VALUES "
				+ "('2024-01-01 10:00:00', 'testaudit', '10.0.0.1', 'Add User', 1), "
				+ "('2024-01-02 10:00:00', 'testaudit', '10.0.0.2', 'Remove User', 0), "
				+ "('2024-01-02 11:00:00', 'testother', '10.0.0.1', 'Add User', 1)");
		WsSecurityAdminClient admin = admin();
		AuditFilter filter = new AuditFilter();
		filter.setUserName("testaudit");
		filter.setStatus(AuditFilter.ACCEPT_ALL_INT);
		// ACCEPT_ALL_INT admits both statuses, shown as "Allowed" or "Denied". The later row of
		// testaudit comes first.
		assertEquals(List.of(List.of("testaudit", "10.0.0.2", "Remove User", "Denied"), List.of("testaudit", "10.0.0.1", "Add User", "Allowed")),
				rows(admin.getAuditTrail(0, 10, filter)));
		assertEquals(1, admin.getAuditTrail(1, 1, filter).size());

		// A partial operation name selects the row whose action contains it.
		filter.setOperationName("Add");
		assertEquals("Add User", rows(admin.getAuditTrail(0, 10, filter)).get(0).get(2));
		filter = new AuditFilter();
		filter.setUserAddress("10.0.0.1");
		// The exact address matches two rows, but the time window covers only the day of the later
		// rows. testaudit's earlier row at that address is therefore excluded.
		filter.setAddressSearchHint(AuditFilter.EXACT_SEARCH_HINT);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		filter.setOperationStartTime(day.parse("2024-01-02 00:00").getTime());
		filter.setOperationEndTime(day.parse("2024-01-02 23:59").getTime());
		assertEquals(List.of(List.of("testother", "10.0.0.1", "Add User", "Allowed")), rows(admin.getAuditTrail(0, 10, filter)));
	}

	/* the columns user, address, action and status of the rows */
	static List<List<?>> rows(Vector<?> page) {
		// subList(2, 6) keeps indices 2 through 5 of each row and drops the first two columns.
		List<List<?>> rows = new Vector<List<?>>();
		for (Object row : page)
			rows.add(((Vector<?>) row).subList(2, 6));
		return rows;
	}

	@Test
	void eachRequestIsRecordedAndOneTheProfileLacksIsRefused() throws Exception {
		WsSecurityAdminClient admin = admin();
		WsUserDetails plain = new WsUserDetails(null, "testplain");
		plain.setPassword("plain");
		plain.setProfileID(new ID(99));
		admin.addUser(plain);
		WsHttpClient user = login("testplain", "plain");
		// The refused ADD_PROFILE and the answered GET_USER for the user's own details are both
		// written to the audit trail.
		assertInstanceOf(ErrorMessage.class, send(user, WsAdminOpcodes.OPCODE_ADD_PROFILE, new WsProfile(null, "Test Denied")));
		assertEquals(plain, send(user, WsAdminOpcodes.OPCODE_GET_USER, plain), "its own details");
		user.logout();
		AuditFilter filter = new AuditFilter();
		filter.setUserName("testplain");
		filter.setStatus(AuditFilter.ACCEPT_ALL_INT);
		// Both requests come from this test's local client, so both rows show the loopback
		// address; the later request comes first.
		assertEquals(List.of(List.of("testplain", "127.0.0.1", "Get User", "Allowed"), List.of("testplain", "127.0.0.1", "Add Profile", "Denied")),
				rows(admin.getAuditTrail(0, 10, filter)));
	}

	@Test
	void usersAreSentWithoutPasswords() throws Exception {
		WsSecurityAdminClient admin = admin();
		// The user list and an added user both come back with null passwords.
		assertNull(((WsUserDetails) ((Vector<?>) admin.getUser(null)).get(0)).getPassword());
		WsUserDetails user = new WsUserDetails(null, "testsent");
		user.setPassword("secret");
		assertNull(((WsUserDetails) admin.addUser(user)).getPassword(), "nor the added user pushed to all");
	}

	@Test
	void anUpdateWithoutPasswordKeepsItAndANullOneNeverLogsIn() throws Exception {
		WsSecurityAdminClient admin = admin();
		WsUserDetails user = new WsUserDetails(null, "testkeep");
		admin.addUser(user);
		// Added with no password, the user cannot log in even with the string "null".
		assertThrows(IOException.class, () -> login("testkeep", "null"));
		user.setPassword("kept");
		admin.updateUser(user);
		user.setPassword(null);
		user.setProfileID(new ID(1));
		// This update carries a null password, so only the profile changes and the password set by
		// the first update still works.
		admin.updateUser(user);
		login("testkeep", "kept").logout();
	}

	/** The client sends details of its own, under a name the database matches but Java's equals does not. */
	@Test
	void aPasswordChangeComparesTheStoredPassword() throws Exception {
		WsSecurityAdminClient admin = admin();
		WsUserDetails user = new WsUserDetails(null, "testpw");
		user.setPassword("stored");
		admin.addUser(user);
		WsUserDetails sent = new WsUserDetails(null, "TESTPW");
		sent.setPassword("guess");
		Map<String, Object> change = new HashMap<String, Object>(Map.of("username", "TESTPW", "oldPassword", "guess", "newPassword", "mine"));
		change.put("userdetails", sent);
		// The request's details carry a guessed password under the name in upper case. The change
		// is refused, and the stored password still logs in afterwards.
		assertInstanceOf(ErrorMessage.class, send(session, WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, change));
		login("testpw", "stored").logout();
	}

	@Test
	void theListenersStayWhenTheClientGetsANewSession() throws Exception {
		admin();
		// The second call ends the first session and logs in anew, yet the listeners added once
		// still hear the add.
		WsSecurityAdminClient admin = admin();
		admin.addUser(new WsUserDetails(null, "testagain"));
		assertEquals("added testagain", next());
	}

	@Test
	void anEndedSessionHasNoCurrentUser() throws Exception {
		WsSecurityAdminClient admin = admin();
		// Once the shared session has ended, the client reports no profile and no user name.
		session.logout();
		assertNull(admin.getCurrentUserProfile(false));
		assertNull(admin.getUsername());
	}

	@Test
	void theServerAnswersVersionsAndKeepsAndPushesTheConfiguration() throws Exception {
		WsSecurityAdminClient admin = admin();
		String version = WsSecurityManagerImpl.getInstance().getVersion();
		assertEquals(Boolean.TRUE, admin.isClientCompatable(version));
		assertEquals(Boolean.FALSE, admin.isClientCompatable("0.1"));
		// A pooled connection is opened and closed to keep a reference to it; after the version
		// check, that same object must no longer be in use.
		Connection free = TestDatabase.manager().openConnection();
		free.close();
		// Given a Vector, the check returns whether the version fits and the server's own version.
		assertEquals(List.of(Boolean.FALSE, version), admin.isClientCompatable(new Vector<Object>(List.of("0.1"))));
		// the clients' pollers may hold it a moment; a connection not given back stays in use
		for (int i = 0; i < 50 && ((WsConnection) free).isInUse(); i++)
			Thread.sleep(100);
		assertFalse(((WsConnection) free).isInUse(), "the version check gave its connection back");

		assertEquals(WsSecurityManager.OPERATION_SUCCESS, admin.setSystemConfig(Collections.singletonMap("timeout", "30")));
		// Setting the configuration pushes it to the config listeners, printed as the map.
		assertEquals("config {timeout=30}", next());
		assertEquals("30", ((Map<?, ?>) admin.getSystemConfig()).get("timeout"));
		SecurityPayload payload = new SecurityPayload();
		// setPasswordParams takes its value wrapped in a SecurityPayload, and getPasswordParams
		// returns the bare value.
		payload.setData(8);
		assertEquals(WsSecurityManager.OPERATION_SUCCESS, admin.setPasswordParams(payload));
		assertEquals(8, admin.getPasswordParams());
	}
}
