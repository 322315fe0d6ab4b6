/*
 * Tests authentication against databases from DatabaseLayerTest and an in-memory UnboundID
 * directory that runs once for the whole class. Each test builds an AuthenticationManager with
 * manager(), which writes the authentication and authorization sections to a
 * DBSystemConfiguration, sets the LDAP and simple factories and then calls initialize. ldap()
 * reads the directory's port, so it works only between startDirectory and stopDirectory.
 */
package com.velrelin.capturems.session.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.velrelin.capturems.base.authentication.ldap.LDAPAuthenticator;
import com.velrelin.capturems.base.authentication.ldap.LDAPAuthenticatorFactory;
import com.velrelin.capturems.base.authorization.SimpleRoleResolver;
import com.velrelin.capturems.base.authorization.SimpleRoleResolverFactory;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.base.config.service.SystemConfigurationServiceImpl;
import com.velrelin.capturems.base.data.db.DatabaseLayerTest;
import com.velrelin.capturems.base.utility.ValidatorResponse;
import com.velrelin.capturems.session.auth.lockout.LockoutManager;
import com.velrelin.capturems.session.manager.db.DBSessionManager;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.db.DBAccountRepository;
import com.velrelin.capturems.util.CredentialValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authentication of users as the server joins it: AuthenticationManager over the database repositories, with
 * the LDAP authenticator (against the directory stand-in stubs/ldap) and the simple role resolver.
 */
public class AuthenticationTest {

    /**
     * Shared by every test, and read by ldap() for its listen port.
     */
    static InMemoryDirectoryServer directory;

    /** The configuration of the last manager made, whose changes it hears. */
    static DBSystemConfiguration configuration;

    /** The directory stand-in (stubs/ldap), listening on a free port. */
    public static InMemoryDirectoryServer directoryStandIn() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking in UnboundID, so the LDIF entries load whatever
        // object classes and attributes they use.
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the import. The path is relative to the
        // working directory.
        server.importFromLDIF(true, "stubs/ldap/directory.ldif");
        server.startListening();
        return server;
    }

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = directoryStandIn();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    static AuthenticationManager manager(DataSource dataSource, Map<String, String> authentication,
            Map<String, String> authorization) {
        // Kept in the static field so that a test can later change the live sections of this
        // manager, as ldapUsersAreFoundBySearchFilter does.
        configuration = new DBSystemConfiguration(dataSource);
        configuration.configureSystemProperties("authentication", authentication);
        configuration.configureSystemProperties("authorization", authorization);
        AuthenticationManager manager = new AuthenticationManager(configuration, new DBAccountRepository(dataSource),
            new DBSessionManager(dataSource), new LockoutManager(60000, 3),
            new SystemConfigurationServiceImpl(configuration));
        // Only LDAP authentication and simple role resolution are registered, and both are set
        // before initialize is called.
        manager.setAuthenticatorFactories(Map.of(LDAPAuthenticator.TYPE, new LDAPAuthenticatorFactory()));
        manager.setRoleResolverFactories(Map.of(SimpleRoleResolver.TYPE, new SimpleRoleResolverFactory()));
        manager.initialize();
        return manager;
    }

    static Map<String, String> ldap(String... keyValues) {
        Map<String, String> config = new HashMap<>();
        config.put("type", "ldap");
        config.put("ldapUrl", "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com");
        // Arguments are read as key, value pairs put after type and ldapUrl, so a later pair
        // overrides. An odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    @Test
    public void internalAccountsAuthenticateAndLockOutAfterFailures() {
        // Both sections are null, and the built-in Administrator account signs in with CHANGE_ME.
        AuthenticationManager manager = manager(DatabaseLayerTest.dataSource("mssql"), null, null);

        String session = manager.authenticate("Administrator", "CHANGE_ME");
        assertNotEquals("not_authenticated", session);
        assertEquals("Administrator", manager.getSessionManager().getSession(session, false).getUserName());
        assertEquals(List.of("*"), manager.getRolesOfUser("Administrator"));
        // Three wrong passwords reach the LockoutManager limit of 3 given in manager(), so the
        // correct password is refused afterwards.
        for (int i = 0; i < 3; i++) {
            assertEquals("not_authenticated", manager.authenticate("Administrator", "wrong"));
        }
        assertEquals("not_authenticated", manager.authenticate("Administrator", "CHANGE_ME"));

        DBAccountRepository accounts = (DBAccountRepository) manager.getAccountRepository();
        accounts.configureAccount(new Account("eve", "CHANGE_ME", 0));
        // Eve and Administrator share the password CHANGE_ME, so differing stored values show that
        // each one is salted.
        assertNotEquals(accounts.getAccount("Administrator").getPassword(), accounts.getAccount("eve").getPassword(),
            "passwords are stored salted");
        assertNotEquals("not_authenticated", manager.authenticate("eve", "CHANGE_ME"));
    }

    @Test
    public void firstStartKeepsTheLdapConfiguration() {
        DataSource dataSource = DatabaseLayerTest.dataSource("oracle");
        manager(dataSource, ldap("userDnTemplate", "cn={user},ou=users,dc=example,dc=com"), null);

        // A fresh DBSystemConfiguration on the same data source reads what was persisted, not the
        // manager's copy.
        Map<String, String> section = new DBSystemConfiguration(dataSource).getSystemProperties("authentication");
        assertEquals("ldap", section.get("type"));
        // defaultPwdCriteriaConform was not among the keys passed in, so starting the manager
        // wrote it as false.
        assertEquals("false", section.get("defaultPwdCriteriaConform"));
    }

    @Test
    public void ldapUsersAreFoundBySearchFilter() {
        // Overrides the URL without a base DN. It adds a service account, a filter with {user} and
        // two search paths joined by ';'.
        AuthenticationManager manager = manager(DatabaseLayerTest.dataSource("mssql"),
            ldap("ldapUrl", "ldap://localhost:" + directory.getListenPort(), "ldapUserDn", "cn=Service Account,ou=users,dc=example,dc=com", "ldapUserPassword", "Service#Pass2024",
                "userSearchFilter", "sAMAccountName={user}", "userSearchPaths", "ou=users,dc=example,dc=com;dc=example,dc=com"),
            null);

        // A right password, a wrong one and an unknown user: only the first succeeds.
        assertTrue(manager.getAuthenticator().authenticate("anna", "Anna#Secret2024"));
        assertEquals(false, manager.getAuthenticator().authenticate("anna", "Bob#Secret2024"));
        assertEquals(false, manager.getAuthenticator().authenticate("nobody", "Anna#Secret2024"));
        assertNotEquals("not_authenticated", manager.authenticate("bob", "Bob#Secret2024"));

        // Switching the live section to internal makes the manager refuse bob, who has no account
        // in the database.
        configuration.configureSystemProperties("authentication", Map.of("type", "internal"));
        assertEquals("not_authenticated", manager.authenticate("bob", "Bob#Secret2024"));
    }

    @Test
    public void ldapUsersBindByDnTemplate() {
        // Built straight from the map, without a manager. The template's {user} takes the login
        // name, here Anna Smith.
        LDAPAuthenticator authenticator = new LDAPAuthenticator(ldap("userDnTemplate", "cn={user},ou=users,dc=example,dc=com"));

        assertTrue(authenticator.authenticate("Anna Smith", "Anna#Secret2024"));
        assertEquals(false, authenticator.authenticate("Anna Smith", "wrong"));
        assertEquals(ldap("userDnTemplate", "cn={user},ou=users,dc=example,dc=com"), authenticator.getConfigurationAsMap());
    }

    @Test
    public void simpleRoleResolverGivesTheRolesOfTheAuthorizationSection() {
        AuthenticationManager manager = manager(DatabaseLayerTest.dataSource("oracle"), null,
            Map.of("type", "simple", "user.0", "Anna:admin, user", "user.1", "bob"));

        // Names match regardless of case. A user listed without roles gets "*", and a user who is
        // not listed gets none.
        assertEquals(List.of("admin", "user"), manager.getRolesOfUser("anna"));
        assertEquals(List.of("*"), manager.getRolesOfUser("BOB"));
        assertEquals(List.of(), manager.getRolesOfUser("carl"));

        SimpleRoleResolver roleless = new SimpleRoleResolver();
        roleless.configureUser("dora", List.of());
        // An explicitly empty role list survives the map round trip and does not fall back to the
        // "*" default passed to the constructor.
        assertEquals(List.of(), new SimpleRoleResolver(roleless.getConfigurationAsMap(), "*").getRolesOfUser("dora"));
    }

    @Test
    public void weakPasswordsAreRejectedWithTheirRuleCodes() {
        List<String> failed = CredentialValidator.validatePassword("anna", "anna123").stream()
            .filter(response -> !response.isValidationStatus()).map(ValidatorResponse::getValidationCode)
            .collect(Collectors.toList());
        // containsAll allows failures beyond these four codes, and the list is the failure
        // message.
        assertTrue(failed.containsAll(List.of("PWD002", "PWD004", "PWD005", "PWD008")), failed.toString());

        assertTrue(CredentialValidator.validatePassword("anna", "Corr3ct#Horse-Battery").stream()
            .allMatch(ValidatorResponse::isValidationStatus));
    }
}
