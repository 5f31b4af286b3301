package com.jalvetec.security;

import com.jalvetec.util.ID;

/**
 * The security server: the application ID its clients send to, and the reply
 * of an operation that succeeded.
 */
public interface WsSecurityManager {
	ID appID = new ID("com.jalvetec.security.WsSecurityManager");

	String OPERATION_SUCCESS = "Operation succeeded";
}
