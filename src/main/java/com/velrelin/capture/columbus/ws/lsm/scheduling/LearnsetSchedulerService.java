/*
 * Declares the admin-only JAX-RS endpoints under /learnset for learn schedules, implemented by
 * LearnsetScheduleServiceImpl. Cross-origin requests are not allowed from every origin.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

import com.velrelin.capture.columbus.ws.ColumbusWSService;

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

@CrossOriginResourceSharing(allowAllOrigins=false)
@Path("/learnset")
public interface LearnsetSchedulerService extends ColumbusWSService {
	/**
	 * To activate the learn scheduler feature
	 * @param learnsetSchedulerProperties
	 */
	@POST
	@Path("/projects/learn-scheduler/start")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	boolean activateLearnScheduler (LearnsetSchedulerProperties learnsetSchedulerProperties);

	/**
	 * Removes the stored schedule and cancels its job; returns false when the id is unknown.
	 */
	@DELETE
	@Path("/projects/learn-scheduler/{schedulerId}")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	boolean deleteLearnScheduler(@PathParam("schedulerId") String id);

	/**
	 * Uses the same path shape as delete, told apart by the HTTP method, but looks up by name
	 * rather than by id.
	 */
	@GET
	@Path("/projects/learn-scheduler/{schedulerName}")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	LearnsetSchedulerProperties getLearnSchedulerByName(@PathParam("schedulerName") String name);

	@GET
	@Path("/projects/learn-scheduler")
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "admin" })
	List<LearnsetSchedulerProperties> getAllSchedulers();

}
