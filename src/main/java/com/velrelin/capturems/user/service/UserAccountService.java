package com.velrelin.capturems.user.service;

import com.velrelin.capturems.base.rest.Service;
import com.velrelin.capturems.user.manager.Account;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

/**
 * Provides service to manage user accounts.
 *
 *
 */
@CrossOriginResourceSharing(allowAllOrigins = true, exposeHeaders = { "X-CPTMS-ErrorCode",
		"X-CPTMS-ErrorMessage",
		"X-CPTMS-ErrorDetail" })
@Path("/user")
public interface UserAccountService extends Service {
	// Creates or updates an internal user account with the given password.
	@POST
	@Path("/internal/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public void configureInternalUserAccount(
			@PathParam("name") String account, String password);

	/**
	 * deletes the user account for the given account.
	 * 
	 * @param account
	 * 
	 */
	@DELETE
	@Path("/internal/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public void deleteInternalUserAccount(@PathParam("name") String account);

	
	/**
	 * returns the Internal User Account's Password for the given account.
	 * 
	 * @param account
	 * 
	 */
	@GET
	@Path("/internal/{name}/password")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public String getInternalAccountPassword(@PathParam("name") String account);

	/**
	 * returns the User Account for the given account.
	 * 
	 * @param account
	 * 
	 */
	@GET
	@Path("/internal/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public Account getInternalAccount(@PathParam("name") String account);

	/**
	 * returns the list of all internal user account names.
	 * 
	 * 
	 */
	@GET
	@Path("/internal")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public List<String> getInternalUserAccountNames();
	
	/**
	 * returns the status if Administrator's password have been edited, conforming to validation criteria.
	 * 
	 * @param account
	 * 
	 */
	@GET
	@Path("/internal/{name}/password/conform-status")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	public String getDefaultPasswordConformStatus(@PathParam("name") String account);

}
