package com.velrelin.capturems.base.authorization;

import java.util.List;

/**
 * Maps user names to roles. Instances are built from configuration by a RoleResolverFactory.
 */
public interface RoleResolver {
	/**
	 * Gets the roles that have been assigned to the user and are defined in this resolver.
	 * Returns <code>null</code> if no role has been defined for the user.
	 * @param userName user name of a user, never <code>null</code>
	 * @return roles assigned to the user or <code>null</code>
	 */
	List<String> getRolesOfUser(String userName);
}
