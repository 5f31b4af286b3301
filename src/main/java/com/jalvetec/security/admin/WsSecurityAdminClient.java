/*
 * Client-side admin API for the security service: each request method pairs an opcode with its
 * argument and sends it synchronously through the injected HTTP client, from APP_ID to
 * WsSecurityManager.appID, returning the raw reply. Responses delivered to onHttpResponse are
 * dispatched by payload type and opcode to the registered user, profile and system-config
 * listeners. The singleton listens to its own user and profile events, so updates refresh its
 * cached current user details and profile. setHttpClient must be called before any request,
 * because sendCommand and the current-user lookups dereference httpClient.
 */
package com.jalvetec.security.admin;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.security.SecurityPayload;
import com.jalvetec.security.WsLiveUser;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.ui.admin.WsProfilesListener;
import com.jalvetec.ui.admin.WsSystemConfigListener;
import com.jalvetec.ui.admin.WsUsersListener;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WsSecurityAdminClient implements WsHttpClientUpdateable, WsUsersListener, WsProfilesListener {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static WsSecurityAdminClient instance;
	private WsHttpClient httpClient;
	private List<WsUsersListener> usersLiseners;
	private List<WsProfilesListener> profilesListenrs;
	private List<WsSystemConfigListener> systemConfigListeners;
	/**
	 * Cached results of the current-user lookups; filled by the private fetch methods, replaced by
	 * userUpdated/profileUpdated and cleared by setHttpClient.
	 */
	private WsUserDetails currentUserDetails;
	private WsProfile currentUserProfile;

	/**
	 * Source application ID sent with every request and returned by getAppID.
	 */
	public static final ID APP_ID = new ID(new Integer(1978800807));

	public void setHttpClient(WsHttpClient httpClient) {
		this.httpClient = httpClient;
		// Registers this object with the client so its onHttpResponse and onError callbacks can be
		// invoked.
		httpClient.register(this);

		// Drop cached user state; the registered listeners stay
		currentUserDetails = null;
		currentUserProfile = null;
	}

	/**
	 * The instance adds itself as users and profiles listener so its own userUpdated and
	 * profileUpdated keep the cached current user and profile in step with server events.
	 */
	private WsSecurityAdminClient() {
		this.usersLiseners = new ArrayList<WsUsersListener>();
		this.profilesListenrs = new ArrayList<WsProfilesListener>();
		this.systemConfigListeners = new ArrayList<WsSystemConfigListener>();
		addProfilesListener(this);
		addUsersListener(this);
	}

	@SuppressWarnings("unchecked")
	public Vector<?> getAuditTrail(int startIdx, int pageSize) {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(startIdx));
		v.add(new Integer(pageSize));
		return (Vector<?>) sendCommand(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL, v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector<?> getAuditTrail(int startIdx, int pageSize, AuditFilter filter) {
		// Raw Vector because the elements mix Integers and the filter, which is sent as the third
		// element after the paging values.
		Vector v = new Vector();
		v.add(new Integer(startIdx));
		v.add(new Integer(pageSize));
		v.add(filter);
		return (Vector<?>) sendCommand(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL, v);
	}

	public static WsSecurityAdminClient getInstance() {
		if (instance == null) {
			instance = new WsSecurityAdminClient();
		}

		return instance;
	}

	@Override
	public void onHttpResponse(WsHttpClient client, ID sourceAppID, OpCode opcode, Object data) {
		if ((data == null) || (opcode == null)) {
			return;
		}

		if (data instanceof SecurityPayload) {
			SecurityPayload payload = (SecurityPayload) data;
			WsLiveUser liveUser = (WsLiveUser) payload.getData();
			SecurityPayload.SecurityCommand command = (SecurityPayload.SecurityCommand) payload.getCommand();
			switch (command) {
			case USER_LOGGED_IN:
				fireUserLoggedIn (liveUser);
				break;

			case USER_LOGGED_OUT:
				// Logout listeners receive only the session ID taken from the live user, not the
				// live user itself.
				fireUserLoggedOut (liveUser.getSession());
				break;

			default:
				break;
			}
		}
		if (data instanceof WsUserDetails) {
			if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_USER)) {
				fireUserAdded((WsUserDetails) data);
			} else if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_USER)) {
				fireUserUpdated((WsUserDetails) data);
			} else if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_USER)) {
				fireUserDeleted((WsUserDetails) data);
			}
		} else if (data instanceof WsProfile) {
			if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_PROFILE)) {
				fireProfileAdded((WsProfile) data);
			} else if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_PROFILE)) {
				fireProfileUpdated((WsProfile) data);
			} else if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_PROFILE)) {
				fireProfileDeleted((WsProfile) data);
			}
		} else if (data instanceof Map) {
			// Only a Map with the set-config opcode notifies config listeners; any other Map reply
			// is dropped.
			if (opcode.equals(WsAdminOpcodes.OPCODE_SET_CONFIG)) {
				fireSystemconfigChanged((Map) data);
			}
		}
	}

	@Override
	public void onError(WsHttpClient httpClient, Object data) {

	}

	@Override
	public ID getAppID() {
		return APP_ID;
	}

	/**
	 * contains() uses equals, so registering the same listener twice keeps one entry and it is
	 * notified once per event.
	 */
	public void addUsersListener(WsUsersListener listener) {
		if (!usersLiseners.contains(listener)) {
			this.usersLiseners.add(listener);
		}
	}

	public void removeUsersListener(WsUsersListener listener) {
		this.usersLiseners.remove(listener);
	}

	public void addProfilesListener(WsProfilesListener listener) {
		if (!profilesListenrs.contains(listener)) {
			profilesListenrs.add(listener);
		}
	}

	public void removeProfilesListener(WsProfilesListener l) {
		profilesListenrs.remove(l);
	}

	/**
	 * Listeners are called in registration order; a listener must not add or remove users
	 * listeners while being notified, since the ArrayList iterator is fail-fast and would throw
	 * ConcurrentModificationException.
	 */
	private void fireUserAdded(WsUserDetails userDetails) {
		Iterator<WsUsersListener> iter = usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userAdded(userDetails);
		}
	}

	private void fireUserDeleted(WsUserDetails userDetails) {
		Iterator<WsUsersListener> iter = usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userRemoved(userDetails);
		}
	}

	private void fireUserUpdated(WsUserDetails userDetails) {
		Iterator<WsUsersListener> iter = usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userUpdated(userDetails);
		}
	}

	private void fireUserLoggedIn (WsLiveUser liveUser) {
		Iterator<WsUsersListener> iter = usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userLoggedIn (liveUser);
		}
	}

	private void fireUserLoggedOut (ID sessionID) {
		Iterator<WsUsersListener> iter = usersLiseners.iterator();
		while (iter.hasNext()) {
			WsUsersListener listener = iter.next();
			listener.userLoggedOut (sessionID);
		}
	}

	public Object addUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_ADD_USER, userDetails);
	}

	public Object removeUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_REMOVE_USER, userDetails);
	}

	/**
	 * Sends user details under a caller-chosen opcode, for requests with no dedicated method.
	 */
	public Object gernericRequest(OpCode opcode, WsUserDetails userDetails) {
		return sendCommand(opcode, userDetails);
	}

	public Object forceLogout(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_FORCE_LOGOUT, userDetails);
	}

	public Object updateUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_UPDATE_USER, userDetails);
	}

	public Object addProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_ADD_PROFILE, profile);
	}

	public Object removeProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_REMOVE_PROFILE, profile);
	}

	public Object updateProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_UPDATE_PROFILE, profile);
	}

	/**
	 * Every request from the command methods funnels through here; it throws NullPointerException
	 * if setHttpClient has not been called.
	 */
	public Object sendCommand(OpCode opcode, Object data) {
		return this.httpClient.sendImmediately(getAppID(), WsSecurityManager.appID, opcode,
				data);
	}

	public Object getUser(WsUserDetails userDetails) {
		return sendCommand(WsAdminOpcodes.OPCODE_GET_USER, userDetails);
	}

	public Object getProfile(WsProfile profile) {
		return sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, profile);
	}

	public Object getOpCodes() {
		return sendCommand(WsAdminOpcodes.OPCODE_GET_OPCODES, null);
	}

	private void fireProfileAdded(WsProfile profile) {
		Iterator<WsProfilesListener> iter = profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileAdded(profile);
		}
	}

	private void fireProfileDeleted(WsProfile profile) {
		Iterator<WsProfilesListener> iter = profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileRemoved(profile);
		}
	}

	private void fireSystemconfigChanged(Map<?, ?> data) {
		Iterator<WsSystemConfigListener> iter = systemConfigListeners.iterator();
		while (iter.hasNext()) {
			WsSystemConfigListener listener = iter.next();
			listener.systemConfigChanged(data);
		}
	}

	private void fireProfileUpdated(WsProfile profile) {
		Iterator<WsProfilesListener> iter = profilesListenrs.iterator();
		while (iter.hasNext()) {
			WsProfilesListener listener = iter.next();
			listener.profileUpdated(profile);
		}
	}

	public void addSystemConfigListener(WsSystemConfigListener listener) {
		if (!systemConfigListeners.contains(listener)) {
			systemConfigListeners.add(listener);
		}
	}

	public void removeSystemConfigListener(WsSystemConfigListener listener) {
		systemConfigListeners.remove(listener);
	}

	public Object getSystemConfig() {
		// Reading the config uses the same opcode as setting it, with null data.
		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, null);
	}

	public Object setSystemConfig(Object data) {
		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, data);
	}

	public Object getPasswordParams() {
		// The SecurityPayload command selects the operation; here it asks for password settings
		// under the change-password opcode.
		SecurityPayload payload = new SecurityPayload();
		payload.setCommand(SecurityPayload.SecurityCommand.GET_PASSWORD_CONFIGURATION);

		return sendCommand(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, payload);
	}

	public Object setPasswordParams(SecurityPayload payload) {
		// Overwrites the command on the caller's payload before sending it.
		payload.setCommand(SecurityPayload.SecurityCommand.SET_PASSWORD_CONFIGURATION);

		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}

	public Object getLiveUsers() {
		SecurityPayload payload = new SecurityPayload();
		// Live users are requested through the set-config opcode, with the payload command telling
		// the server what to do.
		payload.setCommand(SecurityPayload.SecurityCommand.GET_LIVE_USERS);

		return sendCommand(WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}

	public Object forceLogout (SecurityPayload payload) {
		// Overload of forceLogout that marks the caller's payload with the logout command instead
		// of sending user details.
		payload.setCommand(SecurityPayload.SecurityCommand.FORCE_USER_LOGOUT);
		return sendCommand (WsAdminOpcodes.OPCODE_SET_CONFIG, payload);
	}

	/**
	 * With fromCache true and a cached value it answers locally; otherwise it asks the server. A
	 * first call with true and an empty cache therefore still fetches and fills the cache.
	 */
	public WsUserDetails getCurrentUserDetails(boolean fromCache) {
		if (fromCache && (currentUserDetails != null)) {
			return currentUserDetails;
		}

		return getCurrentUserDetails();
	}

	private WsUserDetails getCurrentUserDetails() {
		// Looks up the logged-in user by the HTTP client's username with a null ID; any reply that
		// is not WsUserDetails, including null, returns null and leaves the previous cache
		// untouched.
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_USER, new WsUserDetails(null,
				httpClient.getUsername()));

		if (o instanceof WsUserDetails) {
			currentUserDetails = (WsUserDetails) o;
			return currentUserDetails;
		}

		return null;
	}

	/**
	 * fromCache is passed on to the details lookup, so false forces fresh details and a fresh
	 * profile, whose ID comes from those details.
	 */
	public synchronized WsProfile getCurrentUserProfile(boolean fromCache) {
		if (fromCache && (currentUserProfile != null)) {
			return currentUserProfile;
		}

		WsUserDetails detailsObject = getCurrentUserDetails(fromCache);
		if (detailsObject == null) {
			return null;
		}
		ID profileID = detailsObject.getProfileID();

		return getCurrentUserProfile(profileID);
	}

	private WsProfile getCurrentUserProfile(ID profileID) {
		// Fetches the profile by ID only and caches it on success; a non-WsProfile reply returns
		// null.
		Object o = sendCommand(WsAdminOpcodes.OPCODE_GET_PROFILE, new WsProfile(profileID, null));
		if (o instanceof WsProfile) {
			currentUserProfile = (WsProfile) o;

			return currentUserProfile;
		}

		return null;
	}

	@Override
	public void userAdded(WsUserDetails userDetails) {
	}

	@Override
	public void userRemoved(WsUserDetails userDetails) {
	}

	@Override
	public void userUpdated(WsUserDetails userDetails) {
		// Before the first lookup there is nothing cached to refresh.
		if (currentUserDetails == null) {
			return;
		}

		// When the event object equals the cached one by WsUserDetails.equals, the newer instance
		// replaces it.
		if (userDetails.equals(currentUserDetails)) {
			currentUserDetails = userDetails;
		}
	}

	@Override
	public void profileAdded(WsProfile profile) {
	}

	@Override
	public void profileRemoved(WsProfile profile) {
	}

	@Override
	public void profileUpdated(WsProfile profile) {
		if (currentUserProfile == null) {
			return;
		}

		// Same refresh rule as userUpdated, applied to the cached profile.
		if (profile.equals(currentUserProfile)) {
			currentUserProfile = profile;
		}
	}

	public Object changePassword(String username, String oldPassword, String newPassword) {
		// Credentials travel as a map with the keys username, oldPassword and newPassword, sent
		// directly through httpClient with the same source and target IDs as sendCommand.
		Map<String,String> map = new HashMap<String,String>();
		map.put ("username", username);
		map.put ("oldPassword", oldPassword);
		map.put ("newPassword", newPassword);
		return this.httpClient.sendImmediately(getAppID(), WsSecurityManager.appID,
				WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, map);

	}

	public Object isClientCompatable(Object version) {
		// Sends the version object straight through httpClient and returns the server's reply
		// unchanged.
		return this.httpClient.sendImmediately(getAppID(), WsSecurityManager.appID,
				WsAdminOpcodes.OPCODE_CHANGE_PASSWORD, version);
	}

	public String getUsername() {
		// Prefers the cached details and fetches them if absent; null when the lookup fails.
		WsUserDetails details = getCurrentUserDetails(true);
		return details == null ? null : details.getUsername();
	}

	@Override
	public void userLoggedIn(WsLiveUser user) {

	}

	@Override
	public void userLoggedOut(ID sessionID) {
	}
}
