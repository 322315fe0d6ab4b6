/*
 * Tests DBSystemConfiguration, DBSessionManager and DBAccountRepository against the databases that
 * dataSource(type) creates. LearnSetRepositoryTest also uses this factory. The tests cover
 * detecting the database type, reading and deleting configuration sections, the registration ids
 * the repositories share or keep apart, session expiry, and two-stage account deletion.
 */
package com.velrelin.capturems.base.data.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.session.manager.UserSession;
import com.velrelin.capturems.session.manager.db.DBSessionManager;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.db.DBAccountRepository;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The repositories of the server infrastructure on the SQL Server and Oracle stand-ins (stubs/db), each test on
 * a new database.
 */
public class DatabaseLayerTest {

    /**
     * Any type other than "mssql" gets the Oracle driver and URL. Each call names a new database
     * as "T" plus System.nanoTime(), for example T123456789, so no two tests share one.
     */
    public static BasicDataSource dataSource(String type) {
        BasicDataSource dataSource = new BasicDataSource();
        String name = "T" + System.nanoTime();
        if (type.equals("mssql")) {
            dataSource.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            dataSource.setUrl("jdbc:sqlserver://localhost:1433;databaseName=" + name);
        } else {
            dataSource.setDriverClassName("oracle.jdbc.driver.OracleDriver");
            dataSource.setUrl("jdbc:oracle:thin:@localhost:1521:" + name);
        }
        dataSource.setUsername("sa");
        dataSource.setPassword("secret");
        return dataSource;
    }

    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void systemConfigurationSectionIsWrittenReadAndDeleted(String type) {
        BasicDataSource dataSource = dataSource(type);
        // The detector must return the same type string that chose the driver and URL.
        assertEquals(type, DatabaseTypeDetector.detectDatabaseType(dataSource));
        DBSystemConfiguration configuration = new DBSystemConfiguration(dataSource);
        configuration.configureSystemProperties("authorization", Map.of("type", "simple", "user.0", "anna:admin"));
        configuration.configureSystemProperties("other", Map.of("key", "value"));

        assertEquals(Map.of("type", "simple", "user.0", "anna:admin"), configuration.getSystemProperties("authorization"));
        // Configuring a section with null removes it. Reading it then gives an empty map, not
        // null, and the "other" section keeps its value.
        configuration.configureSystemProperties("authorization", null);
        assertTrue(configuration.getSystemProperties("authorization").isEmpty());
        assertEquals(Map.of("key", "value"), configuration.getSystemProperties("other"));
        assertNotNull(configuration.getLocalTime());
        // The database's UTC time must be within one day of the local clock: 24 * 3600 * 1000 =
        // 86,400,000 ms.
        assertTrue(Math.abs(configuration.getUTCTime() - System.currentTimeMillis()) < 24 * 3600 * 1000L);
    }

    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void secondRepositoryFindsItsRegistration(String type) {
        BasicDataSource dataSource = dataSource(type);
        DBSystemConfiguration first = new DBSystemConfiguration(dataSource);
        first.configureSystemProperties("section", Map.of("a", "1"));
        DBSystemConfiguration second = new DBSystemConfiguration(dataSource);

        // Two DBSystemConfiguration instances on one database share an id. A DBSessionManager gets
        // a different id, which stays the same for a second instance.
        assertEquals(first.getId(), second.getId());
        assertEquals(Map.of("a", "1"), second.getSystemProperties("section"));
        DBSessionManager sessions = new DBSessionManager(dataSource);
        assertNotEquals(first.getId(), sessions.getId());
        assertEquals(sessions.getId(), new DBSessionManager(dataSource).getId());
    }

    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void sessionIsCreatedFoundAndRemovedWhenExpired(String type) throws InterruptedException {
        DBSessionManager manager = new DBSessionManager(dataSource(type));
        UserSession session = manager.create("anna");

        UserSession found = manager.getSession(session.getId(), true);
        assertEquals("anna", found.getUserName());
        assertEquals(1, manager.countSessions());
        assertEquals(session.getId(), manager.getSessions().get(0).getId());
        // With the default timeout, a new session survives the expiry sweep.
        manager.unregisterExpiredSessions();
        assertEquals(1, manager.countSessions());

        // A timeout of 0 and a 20 ms pause make the session older than the timeout, so the next
        // sweep removes it.
        manager.setSessionTimeout(0);
        Thread.sleep(20);
        manager.unregisterExpiredSessions();
        assertNull(manager.getSession(session.getId(), false));
        assertEquals(0, manager.countSessions());
    }

    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void accountIsConfiguredReadListedAndDeleted(String type) {
        DBAccountRepository accounts = new DBAccountRepository(dataSource(type));
        accounts.configureAccount(new Account("Administrator", "CHANGE_ME", 0));
        accounts.configureAccount(new Account("anna", "first", 0));
        // Configuring "anna" again updates her account rather than adding one. The name list still
        // holds two entries, and the stored password matches "second".
        accounts.configureAccount(new Account("anna", "second", 0));

        assertEquals(List.of("Administrator", "anna"), accounts.getAccoutNames(false));
        assertTrue(DBAccountRepository.matches("second", accounts.getAccount("anna").getPassword()));
        // Deleting with false only hides the account. getAccount(name, true) and the listing with
        // true still find it, while deleting with true removes it entirely.
        accounts.deleteAccount("anna", false);
        assertNull(accounts.getAccount("anna"));
        assertNotNull(accounts.getAccount("anna", true));
        assertEquals(List.of("Administrator"), accounts.getAccoutNames(false));
        assertEquals(List.of("Administrator", "anna"), accounts.getAccoutNames(true));
        accounts.deleteAccount("anna", true);
        assertNull(accounts.getAccount("anna", true));
    }
}
