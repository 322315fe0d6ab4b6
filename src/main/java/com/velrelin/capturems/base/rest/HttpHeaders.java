/*
 * Names of the custom response headers that carry a service error's code, message and detail.
 */
package com.velrelin.capturems.base.rest;

public interface HttpHeaders {
	public static final String	ERROR_CODE		= "X-CPTMS-ErrorCode";
	public static final String	ERROR_MSG		= "X-CPTMS-ErrorMessage";
	public static final String	ERROR_DETAIL	= "X-CPTMS-ErrorDetail";
}
