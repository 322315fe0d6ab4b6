/*
 * Deploys src/main/webapp, plus target/classes copied into WEB-INF/classes, as the /ALM context of
 * a Jetty server on a free port. Before deploying, it writes the SSO header name and the
 * authorization for "anna" into the ALM database. One deployment serves all tests, and undeploy
 * stops it after the last one. The tests check the UI and service configuration files, and the
 * cache headers on a REST call made through the web application.
 */
package com.velrelin.capture.columbus.ws.server.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web application (web.xml, servlets, filter) deployed as ALM in a servlet container, laid out as the installer
 * copies it; an SSO header is configured in its database.
 */
public class WebApplicationTest {

    /**
     * Static, so the directory lives as long as the static server that serves files from it.
     */
    @TempDir
    static Path dir;

    static Server server;
    static String base;

    @BeforeAll
    static void deploy() throws Exception {
        // These properties are set before anything reads them, including the database
        // configuration below and the web application started later.
        System.setProperty("stubs.db.dir", dir.resolve("db").toString());
        System.setProperty("alm.dataDirectory", dir.resolve("data").toString());
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        dataSource.setUrl("jdbc:sqlserver://localhost:1433;databaseName=ALM");
        dataSource.setUsername("sa");
        dataSource.setPassword("ALM#dev2024");
        // The SSO header and authorization are written before the server starts, so the deployed
        // application finds them in the database. Only this connection is closed afterwards.
        DBSystemConfiguration configuration = new DBSystemConfiguration(dataSource);
        configuration.configureSystemProperties("authentication.sso", Map.of("header", "X-Remote-User"));
        configuration.configureSystemProperties("authorization", Map.of("type", "simple", "user.0", "anna:admin"));
        dataSource.close();

        // Mirrors the webapps/ALM layout the test class describes, and the context is mounted
        // under the same /ALM path.
        File webapp = dir.resolve("tomcat/webapps/ALM").toFile();
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        FileUtils.copyDirectory(new File("target/classes"), new File(webapp, "WEB-INF/classes"));
        // Port 0 lets Jetty pick a free port. The real port is read from the first connector after
        // start, and base is built from it.
        server = new Server(0);
        server.setHandler(new WebAppContext(webapp.getPath(), "/ALM"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ALM";
    }

    @AfterAll
    static void undeploy() throws Exception {
        server.stop();
    }

    /**
     * The header name matches the one written into the database, and a null user sends no header.
     */
    static HttpResponse<String> get(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null) {
            request.header("X-Remote-User", user);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void uiConfigurationSwitchesToTheSsoClientSession() throws Exception {
        HttpResponse<String> response = get("/config.json", null);
        assertEquals("application/json", response.headers().firstValue("Content-Type").get());
        // The test only checks that the UI configuration uses the SSO client session.
        assertTrue(response.body().contains("\"clientSession\": \"framework-core:SsoClientSession\""), response.body());
    }

    @Test
    public void serviceConfigurationPointsAtTheRequestsServer() throws Exception {
        HttpResponse<String> response = get("/packages/hyland-capture-alm/src/config/config.json", null);
        // The body must carry the port Jetty picked at deploy time, so the response cannot be
        // fixed text from the build.
        assertEquals("{\"protocol\":\"http\",\"host\":\"localhost\",\"port\":\"" + URI.create(base).getPort()
            + "\",\"url\":\"ALM/service\"}", response.body().trim());

        // Moves the deployed file aside to check that, without it, the response contains no
        // "<beans" text. The finally block moves it back for the other tests. Neither rename
        // result is checked.
        File config = dir.resolve("tomcat/webapps/ALM/packages/hyland-capture-alm/src/config/config.json").toFile();
        File aside = new File(config.getPath() + ".aside");
        config.renameTo(aside);
        try {
            assertEquals(false, get("/packages/hyland-capture-alm/src/config/config.json", null).body().contains("<beans"));
        } finally {
            aside.renameTo(config);
        }
    }

    @Test
    public void responsesPassTheCacheFilterAndRestWorksUnderTheWebApplication() throws Exception {
        HttpResponse<String> response = get("/service/sysconfig/authentication.sso", "anna");
        assertEquals("{\"header\":\"X-Remote-User\"}", response.body());
        assertEquals("no-store, no-cache, must-revalidate, max-age=21600", response.headers().firstValue("Cache-Control").get());
        assertEquals("no-cache", response.headers().firstValue("Pragma").get());
        assertTrue(response.headers().firstValue("Expires").get().endsWith(" GMT"));
        assertEquals(403, get("/service/sysconfig/authentication.sso", "bob").statusCode());
    }
}
