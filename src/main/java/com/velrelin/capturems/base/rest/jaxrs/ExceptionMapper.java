/*
 * Catch-all mapper for any Throwable. Service exceptions get the shared header-based response, and
 * a WebApplicationException's own response is returned unchanged. Anything else gets the mapped
 * status (500 by default) with its message in the error-message header.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import com.velrelin.capturems.base.IServiceException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionMapper extends AbstractExceptionMapper<Throwable> {

	private static final Logger log = LogManager.getLogger(ExceptionMapper.class);

	@Override
	public Response toResponse(Throwable e) {
		if (e instanceof IServiceException) {
			return buildResponse((IServiceException) e);
		} else if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		} else {
			ResponseBuilder b = Response.status(resolveStatusCode(e));
			// Falls back to toString when the message is null, and strips line breaks because
			// header values cannot contain them.
			b.header(ERROR_MSG, (e.getMessage() != null ? e.getMessage() : e.toString()).replaceAll("[\n\r]", " "));
			
			return b.build();
		}
	}

	/**
	 * Builds a plain response with the given status and body and no error headers, without needing
	 * a mapper instance.
	 */
	public static Response toResponse(Status status, String entity) {
		ResponseBuilder b = Response.status(status);
		b.entity(entity);
		return b.build();		
	}	
}
