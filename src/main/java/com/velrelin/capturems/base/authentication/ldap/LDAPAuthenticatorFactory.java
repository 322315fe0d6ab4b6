/*
 * Builds an LDAPAuthenticator from a configuration map, first replacing any ldapUserPassword entry
 * in that same map with its CfgEncoder.decryptSilently result, so the caller's map is changed.
 */
package com.velrelin.capturems.base.authentication.ldap;

import com.velrelin.capturems.base.authentication.Authenticator;
import com.velrelin.capturems.base.authentication.AuthenticatorFactory;
import com.velrelin.capturems.base.utility.crypt.CfgEncoder;

import java.util.Map;

public class LDAPAuthenticatorFactory implements AuthenticatorFactory {
	@Override
	public Authenticator create(Map<String, String> config) {
		if (config.containsKey("ldapUserPassword"))
			config.put("ldapUserPassword", CfgEncoder.decryptSilently(config.get("ldapUserPassword")));
		return new LDAPAuthenticator(config);
	}
}
