/*
 * Declares the admin-only REST contract under "/config" for reading and replacing the list of
 * authorized users, exchanged as JSON. Cross-origin calls are not allowed from every origin.
 */
package com.velrelin.capture.columbus.ws.server.rest.configuration;

import com.velrelin.capture.columbus.ws.ColumbusWSService;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

@Path("/config")
@CrossOriginResourceSharing(allowAllOrigins=false)
public interface ConfigurationService extends ColumbusWSService {

	/**
	 * Tells a client whether the user list below can be read and edited.
	 */
	@GET()
	@Path("/authorizedUsers/editable")
	@RolesAllowed("admin")
	@Produces(value = MediaType.APPLICATION_JSON)
	boolean isAuthorizedUsersEditable();

	@GET()
	@Path("/authorizedUsers")
	@RolesAllowed("admin")
	@Produces(value = MediaType.APPLICATION_JSON)
	List<String> getAuthorizedUsers();

	/**
	 * Takes a JSON array of user names in the request body and replaces the stored list with it.
	 */
	@Path("/authorizedUsers")
	@POST()
	@RolesAllowed("admin")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	void setAuthorizedUsers(List<String> users);
}
