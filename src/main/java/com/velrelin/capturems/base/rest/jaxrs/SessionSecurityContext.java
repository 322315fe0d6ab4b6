/*
 * Adds a session identifier to the default security context, stored as given and read back through
 * getSessionId, while the parent handles principal and roles.
 */
package com.velrelin.capturems.base.rest.jaxrs;

public class SessionSecurityContext extends DefaultSecurityContext {

	private String sessionId;

	public SessionSecurityContext(int authenticationType, String authenticationScheme, boolean secure, String sessionId,
			String userName, String... roles) {
		super(authenticationType, authenticationScheme, secure, userName, roles);
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

}
