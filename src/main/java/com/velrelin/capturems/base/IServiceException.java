/*
 * Contract shared by ServiceException and ServiceRuntimeException: a category and number that
 * identify the error, message parameters and an optional detail message.
 */
package com.velrelin.capturems.base;

public interface IServiceException
{

	public abstract void setDetailMessage(String detailMessage) ;

	public abstract String getDetailMessage() ;

	public abstract String getCategoy() ;

	public abstract int getErrorNo() ;

	public abstract String getErrorCode() ;

	public abstract String getMessage() ;

	public abstract String[] getParameters() ;

}
