package com.velrelin.capturems.base.authentication;

import java.util.Map;

/**
 * Creates an authenticator from the configuration section <code>authentication</code>.
 */
public interface AuthenticatorFactory {
	/**
	 * Receives the entries of that section as string names and values.
	 */
	public Authenticator create(Map<String, String> config);
}
