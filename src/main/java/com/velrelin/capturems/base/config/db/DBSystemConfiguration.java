/*
 * Stores configuration sections as rows of a SQL table through MyBatis sessions and tells
 * registered listeners after each section is rewritten. The constructor prepares the schema once:
 * it creates the tables when the property table is missing, otherwise reuses the registered
 * repository id and updates outdated tables, or registers itself when no registration exists.
 * Writes replace a whole section, and reads copy its rows into a new map.
 */
package com.velrelin.capturems.base.config.db;

import com.velrelin.capturems.base.config.SystemConfiguration;
import com.velrelin.capturems.base.config.SystemConfigurationListener;
import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.data.db.DBDataRepositoryRegistration;
import com.velrelin.capturems.base.data.db.KeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;

/**
 * System configuration using a common SQL database. The configuration values are organized by a unique
 * section ID.
 *
 */
public class DBSystemConfiguration extends AbstractDBDataRepository implements SystemConfiguration {

    /**
     * Schema version reported through getTableVersion and stored with the registration.
     */
    private static final int DB_TABLE_VERSION = 1;

    /**
     * Listeners are called in the order they were added; adding the same listener twice gets it
     * notified twice.
     */
    private List<SystemConfigurationListener> listeners = new ArrayList<SystemConfigurationListener>();

    public DBSystemConfiguration(DataSource ds) {
        super("core", ds);
        init(null);

        if (isDatabaseAvailable()) {
            if (!isInitialized()) {
                createTables();
            } else {
                // Registrations are found by this class's simple name, and only the first match's
                // id is used.
                List<DBDataRepositoryRegistration> reps = getDataRepositoryRegistry().findByType(getSimpleClassname());
                if (reps.size() > 0) {
                    setId(reps.get(0).getDataRepositoryId());

                    // make sure the database is up to date
                    if (!isTablesUpToDate()) {
                        updateTables();
                    }
                } else {
                    LogManager.getLogger(DBSystemConfiguration.class).info(
                            "register instance of " + getClass().getSimpleName());
                    // The tables exist but no registration does, so only the registration is
                    // written.
                    registerInstance();
                }
            }
        }
    }

    @Override
    protected boolean checkIfInitialized() {
        // Initialized means the property table exists; its rows are not checked.
        return existsTable("CPTMS_SYS_PROPERTY");
    }

    @Override
    public String getDatabaseTablePrefix() {
        return null;
    }

    @Override
    protected String getSqlConfigurationFile() {
        return "sysconfig_config.xml";
    }

    @Override
    protected String getSqlResourcePath() {
        return "mybatis/sysconfig";
    }

    @Override
    protected int getTableVersion() {
        return DB_TABLE_VERSION;
    }

    @Override
    protected void registerInstance() {
        registerInstance(DB_TABLE_VERSION);
    }

    @Override
    public void configureSystemProperties(String section, Map<String, String> properties) {
        SqlSession session = openSession();
        try {
            // Deletes and inserts share this session and take effect together at the commit; if an
            // insert throws, neither the commit nor the notification happens.
            ConfigRepositoryDAO dao = session.getMapper(ConfigRepositoryDAO.class);
            
            // replace properties
            dao.deleteSystemProperties(section);
            // A null map only clears the section, and listeners then receive null as the
            // properties.
            if (properties != null) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    dao.insertSystemProperty(section, entry.getKey(), entry.getValue());
                }
            }
            session.commit();
            
            // notify listeners
            if (listeners.size() > 0) {
                for (SystemConfigurationListener listener : listeners) {
                    // A listener's exception is logged and dropped, so later listeners still run
                    // and the caller sees no failure.
                    try {
                        listener.systemConfigurationChanged(section, properties);
                    }
                    catch (Exception e) {
                        LogManager.getLogger(DBSystemConfiguration.class).warn("error on notification of change listener", e);
                    }
                }
            }
            
        } finally {
            session.close();
        }
    }

    @Override
    public Map<String, String> getSystemProperties(String section) {
        // A new HashMap is built on every call, so callers may change it; with duplicate keys the
        // later row wins, and no rows give an empty map.
        Map<String, String> properties = new HashMap<String, String>();
        SqlSession session = openSession();
        try {
            ConfigRepositoryDAO dao = session.getMapper(ConfigRepositoryDAO.class);
            List<KeyValuePair> pairs = dao.getSystemProperties(section);
            for (KeyValuePair pair : pairs) {
                properties.put(pair.getKey(), pair.getValue());
            }
        } finally {
            session.close();
        }
        
        return properties;
    }

    @Override
    public void addSystemConfigurationListener(SystemConfigurationListener listener) {
        listeners.add(listener);
    }

}
