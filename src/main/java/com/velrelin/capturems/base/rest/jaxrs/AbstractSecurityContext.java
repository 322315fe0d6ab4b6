/*
 * Holds the scheme, secure flag and principal of a JAX-RS SecurityContext and leaves the role
 * check to subclasses.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public abstract class AbstractSecurityContext implements SecurityContext {

	private String authenticationScheme;
	private boolean secure;

	/**
	 * Protected so that subclasses can read or replace the principal directly.
	 */
	protected Principal userPrincipal;

	public AbstractSecurityContext(String authenticationScheme, boolean secure, Principal userPrincipal) {
		super();
		this.authenticationScheme = authenticationScheme;
		this.secure = secure;
		this.userPrincipal = userPrincipal;
	}

	public String getAuthenticationScheme() {
		return authenticationScheme;
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	public boolean isSecure() {
		return secure;
	}

}
