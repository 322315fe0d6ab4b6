/*
 * Contract for building a RoleResolver from a string configuration map.
 */
package com.velrelin.capturems.base.authorization;

import java.util.Map;

public interface RoleResolverFactory {
	public RoleResolver create(Map<String, String> config);
}
