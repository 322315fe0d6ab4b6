/*
 * Runs each installer command-line task through `InstallationTaskRunner.execute` and checks its
 * exit code and what it wrote. Before every test, `writeProperties` stores an install.properties
 * in a fresh temporary directory, with database, target, data, account and SSO settings and a
 * per-test port. `run` inserts that properties path as the second argument. `dataSource` opens the
 * same database as the properties describe, so results are read back through `DBAccountRepository`
 * and `DBSystemConfiguration`, or through Spring for the generated XML files.
 */
package com.velrelin.capture.columbus.ws.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.session.auth.AuthenticationTest;
import com.velrelin.capturems.user.authentication.InternalAuthenticator;
import com.velrelin.capturems.user.manager.db.DBAccountRepository;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The installer's command line tasks, each run through InstallationTaskRunner on a new database of the SQL Server
 * stand-in.
 */
public class InstallationTaskRunnerTest {

    /**
     * A new directory per test holds the properties file, the generated webapp tree and the data
     * directory.
     */
    @TempDir
    Path dir;

    String properties;
    int port;

    @BeforeEach
    void writeProperties() throws IOException {
        // The port is 20000 plus nanoTime modulo 20000, so normally 20000 to 39999. It is written
        // both as dbPort and as tempPortAsStr, and `dataSource` connects to the same port.
        port = 20000 + (int) (System.nanoTime() % 20000);
        Properties props = new Properties();
        props.setProperty("dbType", "MSSQL");
        props.setProperty("dbHost", "localhost");
        props.setProperty("dbPort", Integer.toString(port));
        props.setProperty("dbUser", "sa");
        props.setProperty("dbPassword", "Db#Secret2024");
        props.setProperty("tempPortAsStr", Integer.toString(port));
        props.setProperty("targetDirectory", dir.resolve("webapps/ALM").toString());
        props.setProperty("dataDirectory", dir.resolve("data").toString());
        props.setProperty("serverBaseURL", "http://localhost:8080/");
        props.setProperty("user", "Administrator");
        props.setProperty("password", "Adm1n#Install-2024");
        props.setProperty("ssoHeader", "X-Remote-User");
        // The users are separated by semicolons. The authorization test expects them lowercased,
        // so "Bob" becomes "bob:*".
        props.setProperty("authorizedUsers", "anna;Bob");
        properties = dir.resolve("install.properties").toString();
        try (FileWriter writer = new FileWriter(properties)) {
            props.store(writer, null);
        }
    }

    /**
     * Builds task name, properties path, then the remaining arguments. For example,
     * run("configuration", "-x=1") passes {"configuration", path, "-x=1"}. Calling it with no
     * arguments fails on args[0].
     */
    int run(String... args) {
        String[] all = new String[args.length + 1];
        all[0] = args[0];
        all[1] = properties;
        System.arraycopy(args, 1, all, 2, args.length - 1);
        return new InstallationTaskRunner().execute(all);
    }

    /**
     * Each call makes a new pool with the same URL and credentials as the properties.
     */
    BasicDataSource dataSource() {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        dataSource.setUrl("jdbc:sqlserver://localhost:" + port);
        dataSource.setUsername("sa");
        dataSource.setPassword("Db#Secret2024");
        return dataSource;
    }

    @Test
    public void configurationWritesBothFilesWithOneKey() throws IOException {
        assertEquals(0, run("configuration"));

        File conf = dir.resolve("webapps/ALM/WEB-INF/conf").toFile();
        String settings = Files.readString(new File(conf, "alm-config.xml").toPath());
        assertTrue(settings.contains(dir.resolve("data").toString()));
        String db = Files.readString(new File(conf, "alm-config-db.xml").toPath());
        // The database file must hold neither the plain password nor an aesPwdKey entry.
        assertEquals(false, db.contains("Db#Secret2024"));
        assertEquals(false, db.contains("aesPwdKey"), "the key is not beside the encrypted password");
        // Loading both generated files into one Spring context must still give a dataSource bean
        // with the original password and URL.
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
                "file:" + new File(conf, "alm-config.xml").getAbsolutePath(),
                "file:" + new File(conf, "alm-config-db.xml").getAbsolutePath())) {
            BasicDataSource dataSource = context.getBean("dataSource", BasicDataSource.class);
            assertEquals("Db#Secret2024", dataSource.getPassword());
            assertEquals("jdbc:sqlserver://localhost:" + port, dataSource.getUrl());
        }
        // A command-line override in "-name=value" form replaces the properties value. A
        // non-numeric port makes the task exit with 2.
        assertEquals(2, run("configuration", "-tempPortAsStr=Invalid port number given"));
    }

    @Test
    public void simpleAuthenticationReplacesTheAccountsAndSetsTheSsoHeader() {
        // An existing account is seeded first, so the assertion that only Administrator remains
        // shows that the task replaces accounts rather than adding one.
        new DBAccountRepository(dataSource()).configureAccount(new com.velrelin.capturems.user.manager.Account("old", "x", 0));
        assertEquals(0, run("authentication.simple"));

        DBAccountRepository accounts = new DBAccountRepository(dataSource());
        assertEquals(java.util.List.of("Administrator"), accounts.getAccoutNames(false));
        assertTrue(new InternalAuthenticator(accounts).authenticate("Administrator", "Adm1n#Install-2024"));
        // The ssoHeader property ends up as key "header" in the authentication.sso section.
        assertEquals(Map.of("header", "X-Remote-User"),
            new DBSystemConfiguration(dataSource()).getSystemProperties("authentication.sso"));
    }

    @Test
    public void simpleAuthorizationListsTheUsers() {
        assertEquals(0, run("authorization.simple"));

        Map<String, String> section = new DBSystemConfiguration(dataSource()).getSystemProperties("authorization");
        assertEquals("simple", section.get("type"));
        // Compared as a set because the order of the user.N entries is not fixed.
        assertEquals(java.util.Set.of("anna:*", "bob:*"), java.util.Set.of(section.get("user.0"), section.get("user.1")));
    }

    @Test
    public void ldapAuthenticationIsTestedAndWritten() throws Exception {
        InMemoryDirectoryServer directory = AuthenticationTest.directoryStandIn();
        try {
            String url = "-ldapUrl=ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com";
            String[] ldap = { "authentication.ldap", url, "-userDnTemplate=cn={user},ou=users,dc=example,dc=com",
                "-testUser=Anna Smith", "-testPassword=wrong" };
            // A wrong test password makes the task exit with 20 and write nothing, so the
            // authentication type stays null.
            assertEquals(20, run(ldap));
            assertEquals(null, new DBSystemConfiguration(dataSource()).getSystemProperties("authentication").get("type"));

            // Index 4 is the test password argument; with the right one the task exits with 0 and
            // stores type ldap.
            ldap[4] = "-testPassword=Anna#Secret2024";
            assertEquals(0, run(ldap));
            Map<String, String> section = new DBSystemConfiguration(dataSource()).getSystemProperties("authentication");
            assertEquals("ldap", section.get("type"));
            assertNotNull(section.get("userDnTemplate"));
        } finally {
            directory.shutDown(true);
        }
    }

    @Test
    public void unknownTaskIsRefused() {
        // An unknown task gives -2. A task name with no properties path gives -1.
        assertEquals(-2, run("nosuchtask"));
        assertEquals(-1, new InstallationTaskRunner().execute("configuration"));
    }
}
