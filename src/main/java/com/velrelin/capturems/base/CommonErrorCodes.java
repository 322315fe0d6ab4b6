/*
 * Error numbers shared across services, each paired with CATEGORY; ServiceException.isErrorCode
 * matches on both category and number. The numbers are grouped by range: 10 to 20 for property and
 * object checks, 51 to 55 for path, file and I/O failures, 101 and 102 for remote calls, and 9999
 * for anything unexpected.
 */
package com.velrelin.capturems.base;

public interface CommonErrorCodes extends ErrorCodes
{
	/**
	 * Category string that, together with one of the numbers below, forms an error's identity.
	 */
	public final static String CATEGORY = "CPTMSCMN" ;

	/*
	 * property errors
	 */
	public final static int PROPERTY_ACCESS_ERROR = 10 ;
	public final static int PROPERTY_NULL = 11 ;
	public final static int PROPERTY_STRING_TOO_LONG = 12 ;
	public final static int PROPERTY_STRING_TOO_SHORT = 13 ;
	public final static int PROPERTY_OUT_OF_RANGE = 14 ;
	public final static int PROPERTY_TOO_SMALL = 15 ;
	public final static int PROPERTY_NO_SCHEDULER_TIME = 16 ;
	public final static int PROPERTY_NO_UUID = 17 ;
	public final static int PROPERTY_INVALID_DATE_FORMAT = 19 ;

	public final static int OBJECT_MUST_NOT_BE_NULL		= 18 ;
	public final static int OBJECT_NOT_FOUND	 		= 20 ;
	
	/*
	 * Path and file errors
	 */
	public final static int PATH_NOT_A_DIRECTORY = 51 ;
	public final static int PATH_CREATION_ERROR = 52 ;
	
	public final static int FILE_IO_ERROR = 53 ;
	public final static int FILE_DELETE_ERROR = 54 ;
	public final static int SERVER_IO_ERROR = 55 ;

	
	/*
	 * Remote errors
	 */
	public final static int REMOTE_SERVICE_UNREACHABLE = 101 ;
	public final static int REMOTE_CONNECTION_ERROR = 102 ;
	
	public final static int UNEXPECTED_ERROR  = 9999 ;



}
