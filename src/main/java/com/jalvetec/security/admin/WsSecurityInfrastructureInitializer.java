/*
 * Declares one initialize call whose boolean result reports its outcome.
 */
package com.jalvetec.security.admin;

public interface WsSecurityInfrastructureInitializer {
	boolean initialize();
}
