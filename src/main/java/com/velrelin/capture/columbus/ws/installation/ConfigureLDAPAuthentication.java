/*
 * Configures LDAP login for the installation. When both test user and test password are supplied,
 * the settings are first checked by authenticating that user, and the task stops with
 * AUTHENTICATION_ERROR on failure. Only then is the configuration repository opened; the
 * authenticator's settings are written to the "authentication" properties and the SSO header to
 * "authentication.sso". setConfigRepository does the reverse: if the stored configuration has type
 * "ldap", it prefills the fields from it.
 */
package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.authentication.ldap.LDAPAuthenticator;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigureLDAPAuthentication extends ConfigAccessInstallationTask {

    public static final String TASK_NAME = "authentication.ldap";

    private String ldapUrl;
    private String ldapUserDn;
    private String ldapUserPassword;
    /**
     * This default applies until a setter or a stored LDAP configuration replaces it; the setter
     * turns a bare attribute name into this form.
     */
    private String userSearchFilter = "sAMAccountName={user}";
    private String[] userSearchPaths;
    private String userDnTemplate;
    private String testUser;
    private String testPassword;
    private String ssoHeader;


    @Override
    protected int doExecute() throws Exception {
        LDAPAuthenticator authenticator = new LDAPAuthenticator(ldapUrl);
        authenticator.setLdapUserDn(ldapUserDn);
        authenticator.setLdapUserPassword(ldapUserPassword);
        authenticator.setUserDnTemplate(userDnTemplate);
        authenticator.setUserSearchFilter(userSearchFilter);
        authenticator.setUserSearchPaths(userSearchPaths);
        // The test is skipped without any message when either value is null, so the configuration
        // can be written without proof that it works.
        if (testUser != null && testPassword != null) {
            addInfoMessage("auth.test", testUser);
            if (!authenticator.authenticate(testUser, testPassword)) {
                addErrorMessage("auth.authenticationerror", testUser);
                return InstallationErrorCodes.AUTHENTICATION_ERROR;
            } else {
                addInfoMessage("auth.success", testUser);
            }
        }
        // Because the test runs before this point, a failed authentication leaves the stored
        // configuration unchanged.
        int rc = openConfigRepository();
        if (rc == 0) {
            Map<String, String> config = authenticator.getConfigurationAsMap();
            configRepository.configureSystemProperties("authentication", config);
            addInfoMessage("auth.config.written");
            // The map is passed to the repository even when no header is set; in that case it is
            // empty.
            Map<String, String> ssoConfig = new HashMap<String, String>();
            if (ssoHeader != null) {
                ssoConfig.put("header", ssoHeader);
            }
            configRepository.configureSystemProperties("authentication.sso", ssoConfig);
        }
        return rc;
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    public void setLdapUrl(String ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    public String getLdapUserDn() {
        return ldapUserDn;
    }

    public void setLdapUserDn(String ldapUserDn) {
        this.ldapUserDn = ldapUserDn;
    }

    public String getLdapUserPassword() {
        return ldapUserPassword;
    }

    public void setLdapUserPassword(String ldapUserPassword) {
        this.ldapUserPassword = ldapUserPassword;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public void setUserSearchFilter(String userSearchFilter) {
        // A filter without '=' is taken as an attribute name: "uid" becomes "uid={user}". A null
        // argument throws a NullPointerException here.
        if (userSearchFilter.indexOf('=') < 0) {
            userSearchFilter = userSearchFilter + "={user}";
        }
        this.userSearchFilter = userSearchFilter;
    }

    public String[] getUserSearchPaths() {
        return userSearchPaths;
    }

    public void setUserSearchPaths(String[] userSearchPaths) {
        this.userSearchPaths = userSearchPaths;
    }

    public String getUserDnTemplate() {
        return userDnTemplate;
    }

    public void setUserDnTemplate(String userDnTemplate) {
        this.userDnTemplate = userDnTemplate;
    }

    public String getTestUser() {
        return testUser;
    }

    public void setTestUser(String testUser) {
        this.testUser = testUser;
    }

    public String getTestPassword() {
        return testPassword;
    }

    public void setTestPassword(String testPassword) {
        this.testPassword = testPassword;
    }


    public String getSsoHeader() {
        return ssoHeader;
    }

    public void setSsoHeader(String ssoHeader) {
        this.ssoHeader = ssoHeader;
    }

    @Override
    public void setConfigRepository(DBSystemConfiguration configRepository) {
        // The repository is stored through the parent first. The stored properties are then read
        // back, and only an "ldap" configuration overwrites the fields.
        super.setConfigRepository(configRepository);
        Map<String, String> authConfig = configRepository.getSystemProperties("authentication");
        if (StringUtils.equals(authConfig.get("type"), "ldap")) {
            LDAPAuthenticator authenticator = new LDAPAuthenticator(authConfig);
            ldapUrl = authenticator.getLdapUrl();
            if (authenticator.getRootDn() != null) {
                ldapUrl += "/" + authenticator.getRootDn();
            }
            ldapUserDn = authenticator.getLdapUserDn();
            ldapUserPassword = authenticator.getLdapUserPassword();
            userDnTemplate = authenticator.getUserDnTemplate();
            userSearchFilter = authenticator.getUserSearchFilter();
            userSearchPaths = authenticator.getUserSearchPaths();
            ssoHeader = authConfig.get("header");
        }
    }

}
