/*
 * Unchecked service error for rejected arguments; it adds no state and passes category, number,
 * optional cause and parameters straight to ServiceRuntimeException.
 */
package com.velrelin.capturems.base;

public class ServiceIllegalArgumentException extends ServiceRuntimeException
{
	private static final long serialVersionUID = 1181664901043482030L;

	public ServiceIllegalArgumentException(String category, int errorNo, String... parameters) 
	{
		super(category, errorNo, parameters);
	}

	public ServiceIllegalArgumentException(String category, int errorNo, Throwable t, String... parameters) 
	{
		super(category, errorNo, t, parameters);
	}

}
