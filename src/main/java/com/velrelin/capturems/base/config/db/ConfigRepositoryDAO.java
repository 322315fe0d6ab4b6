package com.velrelin.capturems.base.config.db;

import com.velrelin.capturems.base.data.db.KeyValuePair;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * DAO for all repository operations.
 *
 */
public interface ConfigRepositoryDAO {

    /**
     * Inserts new property of specified key into system property table.
     *
     * @param section The section name.
     * @param key The key
     * @param value The value
     */
    public void insertSystemProperty(@Param("section") String section, @Param("name") String key, @Param("value") String value);

    /**
     * Returns all system properties assigned to the specified configuration section.
     *
     * @param section The configuration section.
     * @return The properties. Returns empty list when section or properties does not exist.
     */
    public List<KeyValuePair> getSystemProperties(String section);

    /**
     * Deletes system properties assigned to the specified configuration section.
     *
     * @param section The configuration section.
     */
    public void deleteSystemProperties(String section);
}
