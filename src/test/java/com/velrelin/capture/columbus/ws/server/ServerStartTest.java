/*
 * Calls the shared standalone server through RestServer. The first call starts it once for the
 * whole test run, with users "admin" and "clerk". Every test here works on that same server and
 * database, so changes such as the authorized-user list stay in place for later tests. json()
 * always calls as "admin".
 */
package com.velrelin.capture.columbus.ws.server;

import static com.velrelin.capture.columbus.ws.server.RestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The standalone server's jobs of the core part over REST.
 */
public class ServerStartTest {

    @Test
    public void callsWithoutAnAuthorizedUserAreForbidden() {
        // Three refusals: no SSO header, a user not in the authorization list, and "clerk", whose
        // only role is user. So this endpoint needs the admin role.
        assertEquals(403, RestServer.call("GET", "/sysconfig/authentication", null, null, null).statusCode());
        assertEquals(403, RestServer.call("GET", "/sysconfig/authentication", "stranger", null, null).statusCode());
        assertEquals(403, RestServer.call("GET", "/sysconfig/authentication", "clerk", null, null).statusCode());
    }

    @Test
    public void systemConfigurationSectionRoundTrips() {
        // Section values are written as JSON strings, and a successful write answers 204 with no
        // body.
        assertEquals(204, json("POST", "/sysconfig/ui", "{\"theme\":\"dark\",\"pageSize\":\"20\"}").status);

        RestServer.Response read = json("GET", "/sysconfig/ui", null);
        assertEquals(200, read.status);
        assertTrue(read.body.contains("\"theme\":\"dark\"") && read.body.contains("\"pageSize\":\"20\""), read.body);
        assertEquals(204, json("DELETE", "/sysconfig/ui", null).status);
        // After DELETE, reading the section returns an empty JSON object rather than an error
        // status.
        assertEquals("{}", json("GET", "/sysconfig/ui", null).body);
    }

    @Test
    public void internalAccountsNeedAStrongPassword() {
        // The raw password text is sent as the body. The weak password is refused with 401, and
        // the X-CPTMS-ErrorCode header must name both PWD002 and PWD004.
        RestServer.Response weak = json("POST", "/user/internal/bob", "bob12");
        assertEquals(401, weak.status);
        assertTrue(weak.errorCode.contains("PWD002") && weak.errorCode.contains("PWD004"), weak.errorCode);

        // A long password that mixes cases, digits and symbols is accepted. The account then
        // appears in the list and in its own details.
        assertEquals(204, json("POST", "/user/internal/bob", "Corr3ct#Horse-Battery").status);
        assertTrue(json("GET", "/user/internal", null).body.contains("\"bob\""));
        assertTrue(json("GET", "/user/internal/bob", null).body.contains("\"name\":\"bob\""));
        assertEquals(204, json("DELETE", "/user/internal/bob", null).status);
        assertEquals(false, json("GET", "/user/internal", null).body.contains("\"bob\""));
    }

    @Test
    public void authorizedUsersRoundTrip() {
        assertEquals("true", json("GET", "/config/authorizedUsers/editable", null).body);
        // The new list keeps "admin", the user json() calls as, and "clerk", and adds "dora".
        assertEquals(204, json("POST", "/config/authorizedUsers", "[\"admin\",\"clerk\",\"dora\"]").status);

        String users = json("GET", "/config/authorizedUsers", null).body;
        assertTrue(users.contains("\"dora\"") && users.contains("\"admin\""), users);
        // "dora" was added only through this list, and her call succeeds with 200.
        assertEquals(200, RestServer.call("GET", "/config/authorizedUsers", "dora", null, null).statusCode());
    }
}
