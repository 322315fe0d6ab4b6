/*
 * Shared base for the JAX-RS exception mappers. It picks an HTTP status from a configurable
 * exception-class map, defaulting to 500, and builds responses whose error code, message and
 * optional detail travel in the custom headers named in HttpHeaders.
 */
package com.velrelin.capturems.base.rest.jaxrs;

import com.velrelin.capturems.base.IServiceException;
import com.velrelin.capturems.base.rest.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public abstract class AbstractExceptionMapper<E extends Throwable> implements javax.ws.rs.ext.ExceptionMapper<E>, HttpHeaders {

	private Map<Class<?>, Integer> responseCodes = new HashMap<Class<?>, Integer>();

	protected int resolveStatusCode(Object e) {
		// Matches the exact runtime class only: an entry for a base class does not cover its
		// subclasses, which fall back to 500.
		if (responseCodes.containsKey(e.getClass())) {
			return responseCodes.get(e.getClass());
		} else {
			return 500; // Internal server error
		}

	}

	protected Response buildResponse(IServiceException e) {
		ResponseBuilder rb = Response.status(resolveStatusCode(e));
		rb.header(ERROR_CODE, e.getErrorCode());
		rb.header(ERROR_MSG, e.getMessage());
		if (e.getDetailMessage() != null) {
			// Line breaks become spaces because a header value cannot span lines.
			rb.header(ERROR_DETAIL, e.getDetailMessage().replaceAll("[\n\r]", " "));
		}
		return rb.build();
	}

	public Map<Class<?>, Integer> getResponseCodes() {
		return responseCodes;
	}

	public void setResponseCodes(Map<Class<?>, Integer> responseCodes) {
		this.responseCodes = responseCodes;
	}

}
