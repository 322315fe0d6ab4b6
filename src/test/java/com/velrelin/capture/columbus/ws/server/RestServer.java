package com.velrelin.capture.columbus.ws.server;

import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * One standalone server (AleWSServer with the shipped Spring files) for the REST tests of a test run: a free port,
 * a new data directory and database, the SSO header {@link #SSO_HEADER} and the authorized users "admin" (role
 * admin) and "clerk" (role user), as the installer tasks configure them.
 */
public class RestServer {

    public static final String SSO_HEADER = "X-Test-User";

    private static AleWSServer server;
    private static String baseUrl;
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Synchronized, with a null check: the first call in the JVM starts the server. Every later
     * call reuses it, along with its port, directories and database.
     */
    public static synchronized AleWSServer start() {
        if (server == null) {
            // nanoTime gives each run its own directory, so data and database files from earlier
            // runs are never reused.
            String run = "target/test-run/" + System.nanoTime();
            int port = freePort();
            // These properties are set before the server is constructed and run.
            System.setProperty("alm.port", Integer.toString(port));
            System.setProperty("alm.dataDirectory", run + "/data");
            System.setProperty("stubs.db.dir", run + "/db");
            server = new AleWSServer();
            server.run();
            // Authentication and authorization are written through the running server's own
            // configuration bean, so they land in its database. "admin" gets the roles admin and
            // user; "clerk" gets only user.
            DBSystemConfiguration configuration = server.getCtx().getBean(DBSystemConfiguration.class);
            configuration.configureSystemProperties("authentication.sso", Map.of("header", SSO_HEADER));
            configuration.configureSystemProperties("authorization",
                Map.of("type", "simple", "user.0", "admin:admin,user", "user.1", "clerk:user"));
            // Every request path is appended to this base, under the /service prefix.
            baseUrl = "http://localhost:" + port + "/service";
        }
        return server;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the server as the given user (null: without the SSO header).
     */
    public static HttpResponse<byte[]> call(String method, String path, String user, String contentType, byte[] body) {
        start();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Without the header, the server sees no user; the tests expect 403 for that.
        if (user != null) {
            request.header(SSO_HEADER, user);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the server as "admin" with a JSON body (or none) and returns the response with its body as text.
     */
    public static Response json(String method, String path, String body) {
        HttpResponse<byte[]> response = call(method, path, "admin", body == null ? null : "application/json",
            body == null ? null : body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The error code is taken from the X-CPTMS-ErrorCode response header, or null if it is
        // absent.
        return new Response(response.statusCode(), new String(response.body(), java.nio.charset.StandardCharsets.UTF_8),
            response.headers().firstValue("X-CPTMS-ErrorCode").orElse(null));
    }

    /**
     * Calls the server as "admin" with a multipart/form-data body of the given files (name to content).
     */
    public static Response multipart(String method, String path, Map<String, byte[]> files) {
        // The nanoTime suffix makes the boundary differ from call to call.
        String boundary = "----alm" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Every part uses the form field name "file" and the map key as its file name. All
            // parts are sent as application/octet-stream.
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            body.writeBytes(head.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            body.writeBytes(file.getValue());
            body.writeBytes("\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // The closing boundary ends with "--", which marks the end of the multipart body.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpResponse<byte[]> response = call(method, path, "admin", "multipart/form-data; boundary=" + boundary,
            body.toByteArray());
        return new Response(response.statusCode(), new String(response.body(), java.nio.charset.StandardCharsets.UTF_8),
            response.headers().firstValue("X-CPTMS-ErrorCode").orElse(null));
    }

    /**
     * Status code, body decoded as UTF-8, and the error code header or null.
     */
    public static class Response {
        public final int status;
        public final String body;
        public final String errorCode;

        Response(int status, String body, String errorCode) {
            this.status = status;
            this.body = body;
            this.errorCode = errorCode;
        }
    }
}
