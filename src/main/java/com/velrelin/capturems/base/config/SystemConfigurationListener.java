package com.velrelin.capturems.base.config;

import java.util.Map;

/**
 * Interface of system configuration listener.
 *
 */
public interface SystemConfigurationListener {

    /**
     * Callback method for system configuration change.
     *
     * @param section The system section that has changed.
     * @param properties Current values of changed system section.
     */
    public void systemConfigurationChanged(String section, Map<String, String> properties);
}
