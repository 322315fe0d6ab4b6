package com.velrelin.capturems.base.config.service;

import com.velrelin.capturems.base.rest.Service;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

/**
 * System configuration service for managing basic system settings. The system configuration is defined
 * as a specific key/value pair that is either exists of not. The configuration is organized in sections and
 * only related system settings belongs to the same section.
 *
 */
@CrossOriginResourceSharing(
        allowAllOrigins = true,
        exposeHeaders = {"X-CPTMS-ErrorCode","X-CPTMS-ErrorMessage","X-CPTMS-ErrorDetail"}
)
@Path("/sysconfig")
public interface SystemConfigurationService extends Service {

    /**
     * Stores new properties assigned to the specified section or replaces them previous values.
     *
     * @param section The configuration section.
     * @param properties The properties.
     */
    @POST
    @Path("/{section}")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    @RolesAllowed("admin")
    void setSystemProperties(@PathParam("section") String section, Map<String, String> properties);

    /**
     * Returns the properties of a specific system configuration section (key/value pairs).
     *
     * @param section The configuration section.
     * @return The properties. Return empty map, when no such section or properties exist.
     */
    @GET
    @Path("/{section}")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    @RolesAllowed("admin")
    Map<String, String> getSystemProperties(@PathParam("section") String section);

    /**
     * Deletes system properties assigned to the specified configuration section.
     *
     * @param section The configuration section.
     */
    @DELETE
    @Path("/{section}")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    @RolesAllowed("admin")
    void deleteSystemProperties(@PathParam("section") String section);
}
