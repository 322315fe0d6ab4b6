/*
 * Security context that stores its roles lower-cased, so role checks ignore case, and in which a
 * stored "*" grants every role. It also records an authentication type, one of the TYPE_
 * constants, which callers can read back.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultSecurityContext extends AbstractSecurityContext {

	/**
	 * Values held in authenticationType; this class only stores and returns them.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_TECH = 1;
	public static final int TYPE_USER = 2;
	public static final int TYPE_USER_SSO = 3;

	public static final String ROLENAME_ALL = "*";

	private int authenticationType = TYPE_NONE;
	private Set<String> roles = new HashSet<String>();

	/**
	 * The varargs array is iterated directly, so it must be non-null, unlike the list in the List
	 * constructor.
	 */
	public DefaultSecurityContext(int authenticationType, String authenticationScheme, boolean secure,
			Principal userPrincipal, String... roles) {
		super(authenticationScheme, secure, userPrincipal);
		this.authenticationType = authenticationType;
		for (String role : roles) {
			this.roles.add(role.toLowerCase());
		}
	}

	public DefaultSecurityContext(int authenticationType, String authenticationScheme,
			boolean secure, String userName, String... roles) {
		this(authenticationType, authenticationScheme, secure, new UserPrincipal(userName), roles);
	}

	public DefaultSecurityContext(int authenticationType, String authenticationScheme,
			boolean secure, String userName, List<String> roles) {
		super(authenticationScheme, secure, new UserPrincipal(userName));
		this.authenticationType = authenticationType;
		// A null list leaves the role set empty, so isUserInRole is false for every role other
		// than none.
		if (roles != null) {
			for (String role : roles) {
				this.roles.add(role.toLowerCase());
			}
		}
	}

	public boolean isUserInRole(String role) {
		// Example: roles built from "Admin" hold "admin", so isUserInRole("ADMIN") is true, and
		// with "*" stored any name passes.
		return roles.contains(ROLENAME_ALL) || roles.contains(role.toLowerCase());
	}

	public int getAuthenticationType() {
		return authenticationType;
	}

	public String[] getRoles() {
		// Returns a new array of the lower-cased roles, in the set's unspecified order.
		return roles.toArray(new String[roles.size()]);
	}
}
