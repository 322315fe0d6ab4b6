/*
 * Passes configuration calls through to a SystemConfiguration, encrypting the authentication
 * section's ldapUserPassword before storing and decrypting it after reading. Deleting stores an
 * empty map, which clears the section's rows.
 */
package com.velrelin.capturems.base.config.service;

import com.velrelin.capturems.base.config.SystemConfiguration;
import com.velrelin.capturems.base.utility.crypt.CfgEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of system configuration service.
 *
 */
public class SystemConfigurationServiceImpl implements SystemConfigurationService {

    private SystemConfiguration sysConfig;

    public SystemConfigurationServiceImpl(SystemConfiguration sysConfig) {
        this.sysConfig = sysConfig;
    }

    /**
     * The section must not be null, since equals is called on it, and for the authentication
     * section the map must not be null either.
     */
    @Override
    public void setSystemProperties(String section, Map<String, String> properties) {

        // encrypt some values before they are stored
        if (section.equals("authentication") && properties.containsKey("ldapUserPassword")) {
            // Writes into the caller's map, so the caller sees the encrypted value afterwards.
            properties.put("ldapUserPassword", CfgEncoder.encryptSilently(properties.get("ldapUserPassword")));
        }

        sysConfig.configureSystemProperties(section, properties);
    }

    @Override
    public Map<String, String> getSystemProperties(String section) {
        Map<String, String> properties = sysConfig.getSystemProperties(section);

        // decrypt values that were stored encrypted
        if (section.equals("authentication") && properties.containsKey("ldapUserPassword")) {
            // Writes into the returned map, which must therefore be modifiable.
            properties.put("ldapUserPassword", CfgEncoder.decryptSilently(properties.get("ldapUserPassword")));
        }

        return properties;
    }

    @Override
    public void deleteSystemProperties(String section) {
        sysConfig.configureSystemProperties(section, new HashMap<String, String>());
    }

}
