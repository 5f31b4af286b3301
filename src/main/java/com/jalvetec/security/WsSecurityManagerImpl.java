/*
 * Wires the security service into a WsHttpServer and then serves two paths. A login goes through
 * checkLogin, which checks the password in the database and records the session in liveUsers;
 * sessionEnded removes it again. Each request goes through onHttpRequest, which finds the user by
 * session, decides permission through the admin operator, writes an audit row and only then
 * dispatches the data. start must run before the server takes traffic, because the database
 * manager, admin operator and server fields stay null until then; main follows that order.
 */
package com.jalvetec.security;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.net.http.server.WsHttpServer;
import com.jalvetec.net.http.server.WsHttpServerUpdateable;
import com.jalvetec.net.http.server.WsLoginChecker;
import com.jalvetec.net.http.server.WsRequeststHandler;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsAdminOperator;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.security.admin.sql.WsDatabaseAdminOperator;
import com.jalvetec.security.admin.sql.WsSecurityDatabaseInitializer;
import com.jalvetec.security.admin.sql.WsUsersTableHandler;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The security server: the application WsSecurityManager.appID of a
 * WsHttpServer and its login checker. It checks logins against the users
 * table, keeps the live sessions, pushes each login and logout to the
 * WsSecurityAdminClients and tells its SecurityListeners. The requests of
 * WsSecurityAdminClient go to a WsDatabaseAdminOperator, except the
 * SecurityPayload commands and the system configuration, which it answers
 * itself.
 */
public class WsSecurityManagerImpl implements WsSecurityManager, WsHttpServerUpdateable, WsLoginChecker {
	public static final String VERSION = "1.0";

	/**
	 * Created on the first getInstance call; the method is synchronized, so concurrent first calls
	 * share one instance.
	 */
	private static WsSecurityManagerImpl instance;

	private WsHttpServer server;
	private WsDatabaseManager databaseManager;
	private WsAdminOperator adminOperator;
	/**
	 * Keyed by session ID. checkLogin fills it and sessionEnded empties it, while request threads
	 * read it at the same time.
	 */
	private Map<ID, WsLiveUser> liveUsers = new ConcurrentHashMap<ID, WsLiveUser>();
	/**
	 * Copy-on-write, so a listener added during a notification loop does not disturb the loop.
	 */
	private List<SecurityListener> listeners = new CopyOnWriteArrayList<SecurityListener>();
	/**
	 * Held in memory only: null until a SET_PASSWORD_CONFIGURATION arrives, and gone when the
	 * process ends.
	 */
	private Serializable passwordConfiguration;
	/**
	 * In memory only; setSystemConfiguration merges into it under the map's own lock.
	 */
	private Map<Object, Object> systemConfiguration = new HashMap<Object, Object>();
	private Logger logger = Logger.getLogger("security");

	public static synchronized WsSecurityManagerImpl getInstance() {
		if (instance == null) {
			instance = new WsSecurityManagerImpl();
		}
		return instance;
	}

	/*
	 * takes its database from the settings database.driver, database.url,
	 * database.user and database.password, runs the security schema and
	 * serves the logins and the requests of <server>
	 */
	public void start(WsHttpServer server) throws SQLException {
		AppConfig config = AppConfig.getInstance();
		databaseManager = WsDatabaseManager.createManager(config.getString("database.driver", "com.mysql.jdbc.Driver"),
				config.getString("database.url", "jdbc:mysql://localhost:3306/jalvetec"),
				config.getString("database.user", "jalvetec"), config.getString("database.password", "jalvetec"));
		// The schema is set up before the admin operator and the audit trail use its tables.
		new WsSecurityDatabaseInitializer(databaseManager).initialize();
		adminOperator = new WsDatabaseAdminOperator(databaseManager);
		this.server = server;
		// Registration comes last, after the fields that requests and logins rely on are set.
		server.register(this);
		server.setLoginChecker(this);
	}

	public String getVersion() {
		return VERSION;
	}

	public void addSecurityListener(SecurityListener listener) {
		listeners.add(listener);
	}

	@Override
	public ID getAppID() {
		return appID;
	}

	@Override
	public void onHttpRequest(WsRequeststHandler handler, String requestID, ID sessionID, ID sourceAppID,
			OpCode opcode, Object data) throws Exception {
		Object result;
		// The session must have come through checkLogin, which is where liveUsers gets its entry.
		String username = liveUsers.get(sessionID).getUsername();
		boolean allowed = isAllowed(username, opcode, data);
		// Denied requests are audited too, with allowed false, before any dispatch.
		audit(username, server.getClientAddress(sessionID), opcode, allowed);
		if (!allowed) {
			result = new ErrorMessage("Operation " + opcode + " not allowed");
		} else if (data instanceof SecurityPayload) {
			result = doCommand((SecurityPayload) data);
		} else if (opcode.equals(WsAdminOpcodes.OPCODE_SET_CONFIG)) {
			result = setSystemConfiguration(data);
		} else {
			result = adminOperator.doAdminOperation(opcode, data);
		}
		// The answer, an ErrorMessage included, always goes back through the handler; an exception
		// thrown above skips this call and propagates.
		handler.requestHandled(this, requestID, sessionID, sourceAppID, opcode, result);
	}

	/* the user's profile holds the opcode; each user may get its own details and profile and change its own password */
	private boolean isAllowed(String username, OpCode opcode, Object data) throws Exception {
		// An answer other than WsUserDetails, such as an ErrorMessage for an unknown name, denies
		// the request.
		Object user = adminOperator.doAdminOperation(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(null, username));
		if (!(user instanceof WsUserDetails)) {
			return false;
		}
		// The name is left null, so profile.equals(data) below compares by ID only.
		WsProfile profile = new WsProfile(((WsUserDetails) user).getProfileID(), null);
		// Each line is a complete case, since && binds tighter than ||. For example, user "op1"
		// sending OPCODE_CHANGE_PASSWORD with a Map whose "username" is "op1" passes without a
		// profile check; with "op2" in the Map it falls through to the profile lookup.
		if (opcode.equals(WsAdminOpcodes.OPCODE_GET_USER) && user.equals(data)
				|| opcode.equals(WsAdminOpcodes.OPCODE_GET_PROFILE) && profile.equals(data)
				|| opcode.equals(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD) && data instanceof Map
						&& username.equals(((Map<?, ?>) data).get("username"))) {
			return true;
		}
		// Fetches the stored profile; the opcode must appear in its list.
		Object held = adminOperator.doAdminOperation(WsAdminOpcodes.OPCODE_GET_PROFILE, profile);
		return held instanceof WsProfile && ((WsProfile) held).containsOpCode(opcode);
	}

	/* records the request in the audit trail */
	private void audit(String username, String address, OpCode opcode, boolean allowed) throws SQLException {
		Connection c = databaseManager.openConnection();
		try (PreparedStatement s = c.prepareStatement(
				"INSERT INTO audittrail (date, UserId, userAddress, action, allowed) VALUES (?,?,?,?,?)")) {
			// The server's clock stamps the row, not the client's.
			s.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			s.setString(2, username);
			s.setString(3, address);
			s.setString(4, opcode.toString());
			s.setBoolean(5, allowed);
			s.executeUpdate();
		} finally {
			c.close();
		}
	}

	private Object doCommand(SecurityPayload payload) {
		// The cast fails for a command of another Command type. USER_LOGGED_IN and USER_LOGGED_OUT
		// are only pushed, so here they reach default.
		switch ((SecurityPayload.SecurityCommand) payload.getCommand()) {
		case GET_PASSWORD_CONFIGURATION:
			return passwordConfiguration;
		case SET_PASSWORD_CONFIGURATION:
			passwordConfiguration = payload.getData();
			return OPERATION_SUCCESS;
		case GET_LIVE_USERS:
			// A snapshot copy, so later logins do not change the reply.
			return new Vector<WsLiveUser>(liveUsers.values());
		case FORCE_USER_LOGOUT:
			server.endSession(((WsLiveUser) payload.getData()).getSession());
			return OPERATION_SUCCESS;
		default:
			return new ErrorMessage("Unknown command " + payload.getCommand());
		}
	}

	/* null gives the system configuration; a Map is added to it and pushed to the WsSecurityAdminClients */
	private Object setSystemConfiguration(Object data) {
		// Holding the lock keeps the merge and the pushed copy consistent with each other.
		synchronized (systemConfiguration) {
			if (data == null) {
				return new HashMap<Object, Object>(systemConfiguration);
			}
			if (!(data instanceof Map)) {
				return new ErrorMessage("Wrong details object");
			}
			// Merges: keys that are present are overwritten, the others are kept, and nothing is
			// removed.
			systemConfiguration.putAll((Map<?, ?>) data);
			// Queues a copy for WsSecurityAdminClient.APP_ID in every session; clients get it at
			// their next poll.
			WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, appID,
					WsAdminOpcodes.OPCODE_SET_CONFIG, new HashMap<Object, Object>(systemConfiguration));
		}
		return OPERATION_SUCCESS;
	}

	@Override
	public boolean checkLogin(String username, String password, ID sessionID) {
		Connection c = null;
		try {
			c = databaseManager.openConnection();
			// A database error also returns false, so to the client it looks the same as a wrong
			// password.
			if (!WsUsersTableHandler.isPassword(c, username, password)) {
				logger.info("Login of " + username + " refused");
				return false;
			}
		} catch (SQLException e) {
			logger.warning("Login of " + username + " failed: " + e.getMessage());
			return false;
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		WsLiveUser user = new WsLiveUser(username, sessionID);
		// Recorded before the push and the listeners, so a request that arrives later can find the
		// user.
		liveUsers.put(sessionID, user);
		push(SecurityPayload.SecurityCommand.USER_LOGGED_IN, user);
		for (SecurityListener listener : listeners) {
			listener.userLoggedIn(username, sessionID);
		}
		return true;
	}

	@Override
	public void sessionEnded(ID sessionID) {
		// A second end of the same session, or one for an unknown ID, gets null here and pushes
		// nothing.
		WsLiveUser user = liveUsers.remove(sessionID);
		if (user != null) {
			push(SecurityPayload.SecurityCommand.USER_LOGGED_OUT, user);
			for (SecurityListener listener : listeners) {
				listener.userLoggedOut(user.getUsername(), sessionID);
			}
		}
	}

	private void push(SecurityPayload.SecurityCommand command, WsLiveUser user) {
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(command);
		payload.setData(user);
		// The payload's command, not this opcode, tells a login apart from a logout.
		WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, appID, new OpCode(), payload);
	}

	public boolean isUserLoggedIn(String username) {
		// A linear scan over all sessions, because the map is keyed by session and not by name.
		for (WsLiveUser user : liveUsers.values()) {
			if (user.getUsername().equals(username)) {
				return true;
			}
		}
		return false;
	}

	/* ends every session of the user */
	public void forceLogout(String username) {
		// Iteration over a ConcurrentHashMap tolerates endSession changing the map while the loop
		// runs.
		for (WsLiveUser user : liveUsers.values()) {
			if (user.getUsername().equals(username)) {
				server.endSession(user.getSession());
			}
		}
	}

	/* ends the sessions of the users of the profile */
	public void removeSession(WsProfile profile) throws SQLException {
		Connection c = databaseManager.openConnection();
		try (PreparedStatement s = c.prepareStatement("SELECT Username FROM users WHERE Profile=?")) {
			// Matches the profile ID, in text form, against the Profile column of users.
			s.setString(1, profile.getProfileID().toString());
			ResultSet r = s.executeQuery();
			while (r.next()) {
				// Ends every session of each matching user; a repeated name only repeats the scan.
				forceLogout(r.getString(1));
			}
		} finally {
			c.close();
		}
	}

	/* the security server on the settings http.server.host and http.server.port */
	public static void main(String[] args) throws Exception {
		WsHttpServer server = new WsHttpServer();
		// Registers with the server before it starts listening, so no request arrives before the
		// service is ready.
		getInstance().start(server);
		server.start();
		getInstance().logger.info("Security server on port " + server.getPort());
	}
}
