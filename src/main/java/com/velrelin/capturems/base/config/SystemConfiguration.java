package com.velrelin.capturems.base.config;

import java.util.Map;

/**
 * This interface allows to persist and read system configuration. System configuration is identified by
 * name of configuration section and properties (key/value) assigned to this
 * section. Configuration of property is type/format independent.
 *
 */
public interface SystemConfiguration {

    /**
     * Stores new properties assigned to the specified section or replaces them previous values.
     *
     * @param section The configuration section.
     * @param properties The properties.
     */
    void configureSystemProperties(String section, Map<String, String> properties);

    /**
     * Returns the properties of a specific system configuration section (key/value pairs).
     *
     * @param section The configuration section.
     * @return The properties. Return empty map, when no such section or properties exist.
     */
    Map<String, String> getSystemProperties(String section);

    /**
     * Add listener for receiving notifications on changes to configuration.
     *
     * @param listener The listener.
     */
    void addSystemConfigurationListener(SystemConfigurationListener listener);
}
