/*
 * Turns a ServiceRuntimeException into the shared header-based error response with its mapped
 * status.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import com.velrelin.capturems.base.ServiceRuntimeException;

import javax.ws.rs.core.Response;

public class ServiceRuntimeExceptionMapper extends AbstractExceptionMapper<ServiceRuntimeException> {

	public Response toResponse(ServiceRuntimeException e) {
		return buildResponse(e);
	}

}
