/*
 * Creates SimpleRoleResolver instances from config maps, passing its defaultRole (RoleName.ALL
 * unless set) for entries that list no roles.
 */
package com.velrelin.capturems.base.authorization;

import java.util.Map;

public class SimpleRoleResolverFactory implements RoleResolverFactory {
	private String defaultRole = RoleName.ALL;
	
	@Override
	public RoleResolver create(Map<String, String> config) {
		return new SimpleRoleResolver(config, defaultRole);
	}

	public String getDefaultRole() {
		return defaultRole;
	}

	public void setDefaultRole(String defaultRole) {
		this.defaultRole = defaultRole;
	}

}
