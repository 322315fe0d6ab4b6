/*
 * Holds the state shared by all installer panels: the detected operating system, the install base
 * directory, localized texts, the authentication mode, an SSO header, default authorized users and
 * a free-form key/value map. It also owns the one config task whose database settings other tasks
 * copy. Panels reach it through their session field.
 */
package com.velrelin.capture.columbus.ws.installer;

import com.velrelin.capture.columbus.ws.installation.CreateColumbusWSConfig;
import com.velrelin.capture.columbus.ws.server.OperatingSystem;
import com.velrelin.capture.columbus.ws.server.components.PathLocator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class SetupSession {
    private OperatingSystem operatingSystem = OperatingSystem.detect();

    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Replaced in the constructor by the base directory from PathLocator.
     */
    private String baseDir = "C:/projects/tmp/alews-install";

    private ResourceBundle bundle;

    private CreateColumbusWSConfig configTask;

    private String authenticationMode = "authentication.ldap";

    private String ssoHeader = null;

    private String[] authorizedUsersDefault = null;


    public SetupSession() {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle is found, so the
        // session cannot be created without it.
        bundle = ResourceBundle.getBundle("installer_msg", Locale.getDefault());
        configTask = new CreateColumbusWSConfig();
        baseDir = PathLocator.getBaseDir();
        // Cuts at the last "webapp", e.g. /opt/app/webapp/ becomes /opt/app/.
        if (baseDir.contains("webapp")) {
            // strip off sub-folder webapp
            int pos = baseDir.lastIndexOf("webapp");
            baseDir = baseDir.substring(0, pos);
        }
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * Returns the I18N text for the given key.
     */
    public String getText(String key) {
        // Any lookup failure returns the key itself, so a missing text shows its key instead of
        // breaking the panel.
        try {
            return bundle.getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public String getSsoHeader() {
        return ssoHeader;
    }

    public void setSsoHeader(String ssoHeader) {
        this.ssoHeader = ssoHeader;
    }

    public CreateColumbusWSConfig getConfigTask() {
        return configTask;
    }

    public String[] getAuthorizedUsersDefault() {
        return authorizedUsersDefault;
    }

    public void setAuthorizedUsersDefault(String[] authorizedUsersDefault) {
        this.authorizedUsersDefault = authorizedUsersDefault;
    }
}
