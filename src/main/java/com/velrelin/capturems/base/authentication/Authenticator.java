package com.velrelin.capturems.base.authentication;

/**
 * Checks a user's credentials.
 */
public interface Authenticator {

	/**
	 * @return <code>true</code> if the password is the user's
	 */
	boolean authenticate(String userName, String password);
}
