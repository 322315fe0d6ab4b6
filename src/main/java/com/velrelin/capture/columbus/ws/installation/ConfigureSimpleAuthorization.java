/*
 * Grants a list of users access in the simple authorization scheme. doExecute requires at least
 * one user, gives each user the "*" role list through a SimpleRoleResolver, opens the
 * configuration repository and writes the resolver's map to the "authorization" properties.
 * setConfigRepository prefills the user list when the stored configuration has type "simple".
 */
package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.authorization.SimpleRoleResolver;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigureSimpleAuthorization extends ConfigAccessInstallationTask {

    public static final String TASK_NAME = "authorization.simple";

    /**
     * Starts empty, so doExecute fails with AUTHORIZATION_SIMPLE_EMPTY_LIST until users are set or
     * loaded from the repository.
     */
    private String[] authorizedUsers = new String[0];


    @Override
    protected int doExecute() throws Exception {
        // A null array is treated like an empty one, because a setter may pass null.
        if (authorizedUsers == null || authorizedUsers.length == 0) {
            addErrorMessage("authorization.simple.empty_list");
            return InstallationErrorCodes.AUTHORIZATION_SIMPLE_EMPTY_LIST;
        }

        SimpleRoleResolver resolver = new SimpleRoleResolver();
        for (String user : authorizedUsers) {
            // Every user receives the same list, which holds only "*"; duplicate names are passed
            // to the resolver unchanged.
            resolver.configureUser(user, Arrays.asList("*"));
        }
        int rc = openConfigRepository();
        if (rc == 0) {
            Map<String, String> config = resolver.getConfigurationAsMap();
            configRepository.configureSystemProperties("authorization", config);
            addInfoMessage("auth.config.written");
        }
        return rc;
    }

    public String[] getAuthorizedUsers() {
        return authorizedUsers;
    }

    public void setAuthorizedUsers(String[] authorizedUsers) {
        this.authorizedUsers = authorizedUsers;
    }

    @Override
    public void setConfigRepository(DBSystemConfiguration configRepository) {
        super.setConfigRepository(configRepository);
        Map<String, String> cfg = configRepository.getSystemProperties("authorization");
        // Any other stored type leaves the current list as it is.
        if (StringUtils.equals(cfg.get("type"), "simple")) {
            SimpleRoleResolver resolver = new SimpleRoleResolver(cfg, "*");
            // If the resolver reports no users, the array keeps its earlier value instead of being
            // cleared.
            if (resolver.getUsers() != null) {
                this.authorizedUsers = resolver.getUsers().toArray(new String[resolver.getUsers().size()]);
            }
        }
    }

}
