package com.jalvetec.security;

import com.jalvetec.util.Command;
import com.jalvetec.util.Payload;

/**
 * A command of the security server, or a login or logout it pushes (with the
 * WsLiveUser as data).
 */
public class SecurityPayload extends Payload {
	private static final long serialVersionUID = 1L;

	public enum SecurityCommand implements Command {
		USER_LOGGED_IN, USER_LOGGED_OUT, GET_PASSWORD_CONFIGURATION, SET_PASSWORD_CONFIGURATION, GET_LIVE_USERS, FORCE_USER_LOGOUT
	}
}
