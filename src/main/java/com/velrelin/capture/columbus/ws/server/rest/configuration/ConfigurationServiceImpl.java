/*
 * Serves the authorized-user list from the live authentication manager's role resolver, and stores
 * a replacement list in the database-backed system configuration. Reads and writes go to different
 * objects: saving a list builds a new resolver only to produce its configuration map, leaving the
 * manager's current resolver untouched. Both dependencies are injected through setters and must be
 * set before any request.
 */
package com.velrelin.capture.columbus.ws.server.rest.configuration;

import com.velrelin.capturems.base.authorization.SimpleRoleResolver;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.session.auth.AuthenticationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ConfigurationServiceImpl implements ConfigurationService {
	
	private DBSystemConfiguration configRepository;
	private AuthenticationManager userAuthenticationManager;
	
	public boolean isAuthorizedUsersEditable() {
		return userAuthenticationManager.getRoleResolver() instanceof SimpleRoleResolver;
	}

	public List<String> getAuthorizedUsers() {
		if (userAuthenticationManager.getRoleResolver() instanceof SimpleRoleResolver) {
			List<String> users = ((SimpleRoleResolver)userAuthenticationManager.getRoleResolver()).getUsers();
			// Returns a fresh list so callers cannot change the resolver's own list.
			return new ArrayList<String>(users);
		}
		
		// Reached whenever isAuthorizedUsersEditable would return false.
		return null;
	}

	public void setAuthorizedUsers(List<String> users) {
		// A new resolver ensures the saved configuration holds only the given users. Each user
		// gets "*", so three names yield three entries. A null list throws.
		SimpleRoleResolver resolver = new SimpleRoleResolver();
		for (String user: users) {
			resolver.configureUser(user, Arrays.asList("*"));
		}
		
		// Stored under the "authorization" key; the map comes from the resolver's own
		// serialization.
		configRepository.configureSystemProperties("authorization", resolver.getConfigurationAsMap());
	}

	public DBSystemConfiguration getConfigRepository() {
		return configRepository;
	}

	public void setConfigRepository(DBSystemConfiguration configRepository) {
		this.configRepository = configRepository;
	}

	public AuthenticationManager getUserAuthenticationManager() {
		return userAuthenticationManager;
	}

	public void setUserAuthenticationManager(AuthenticationManager userAuthenticationManager) {
		this.userAuthenticationManager = userAuthenticationManager;
	}

}
