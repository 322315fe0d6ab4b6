/*
 * Unchecked counterpart of ServiceException, so it can be thrown without a throws clause. It keeps
 * the same category-and-number identity in an ExceptionData and delegates every accessor to it.
 * Conversion from an IServiceException copies that error's data, detail message included, and
 * chains it as the cause when it is a Throwable.
 */
package com.velrelin.capturems.base;

import com.velrelin.capturems.base.utility.exception.ExceptionData;

import java.util.Locale;

public class ServiceRuntimeException extends RuntimeException implements IServiceException
{
	private static final long serialVersionUID = -2419464045873812253L;
	private ExceptionData data ;
	
	/**
	 * The detail message has to be copied separately because the ExceptionData constructor takes
	 * only category, number and parameters.
	 */
	public ServiceRuntimeException ( final IServiceException e )
	{
		super(e instanceof Throwable ? (Throwable)e : null) ;
		data = new ExceptionData(e.getCategoy(), e.getErrorNo(), e.getParameters()) ;
		data.setDetailMessage(e.getDetailMessage());
		
	}
	
	public ServiceRuntimeException ( final String category, 
									   final int errorNo, 
									   final String... parameters )
	{
		super() ;
		data = new ExceptionData(category, errorNo, parameters) ;
	}
	
	public ServiceRuntimeException ( final String category, 
									   final int errorNo, 
									   final Throwable t, 
									   final String... parameters)
	{
		super(t) ;
		data = new ExceptionData(category, errorNo, parameters) ;
	}
	public String getCategoy() 
	{
		return data.getCategoy() ;
	}

	public String getDetailMessage() 
	{
		return data.getDetailMessage();
	}

	public String getErrorCode() 
	{
		return data.getErrorCode() ;
	}

	public int getErrorNo() 
	{
		return data.getErrorNo() ;
	}

	/**
	 * Locale-specific text comes from ExceptionData; the inherited no-argument form calls
	 * getMessage, which delegates there as well.
	 */
	public String getLocalizedMessage(Locale locale)
	{
		return data.getLocalizedMessage(locale) ;
	}

	public String getMessage() 
	{
		return data.getMessage() ;
	}

	public String[] getParameters() 
	{
		return data.getParameters() ;
	}
	
	/**
	 * Matches only when category and number both agree, so the same number under another category
	 * is a different error.
	 */
	public boolean isErrorCode(String category, int errorCode)
	{
		return this.data.getCategoy().equals(category) && this.data.getErrorNo() == errorCode ;
	}

	public void setDetailMessage(String detailMessage) 
	{
		data.setDetailMessage(detailMessage);
	}

	public String toString()
	{
		return data.toString()  ;
	}

}
