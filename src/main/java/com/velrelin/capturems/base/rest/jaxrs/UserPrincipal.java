package com.velrelin.capturems.base.rest.jaxrs;

import java.security.Principal;

/**
 * The principal of an authenticated user, named by the user's name.
 */
public class UserPrincipal implements Principal {

	private final String name;

	public UserPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the bare name, so logging the principal prints the user name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
