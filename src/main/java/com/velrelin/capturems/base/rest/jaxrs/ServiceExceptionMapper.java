/*
 * Turns a ServiceException into the shared header-based error response with its mapped status.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import com.velrelin.capturems.base.ServiceException;

import javax.ws.rs.core.Response;

public class ServiceExceptionMapper extends AbstractExceptionMapper<ServiceException> {

	public Response toResponse(ServiceException e) {
		return buildResponse(e);
	}
}
