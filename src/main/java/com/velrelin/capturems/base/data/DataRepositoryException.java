package com.velrelin.capturems.base.data;

import com.velrelin.capturems.base.IServiceException;
import com.velrelin.capturems.base.ServiceRuntimeException;

/**
 * <p>A runtime exception thrown by a data repository in case of a underlying error, which
 * cannot be handled, like data updates violating the consistency contraints of the
 * underlying data sources.
 */
public class DataRepositoryException extends ServiceRuntimeException {

	/**
	 * This is a fixed version id. Changing it makes previously serialized instances of this
	 * exception fail to deserialize.
	 */
	private static final long serialVersionUID = -2456451397169473175L;

	/**
	 * Creates a new runtime exception with a given <code>cause</code>.
	 *
	 * @param cause
	 *            the cause
	 */
	public DataRepositoryException(final IServiceException cause) {
		super(cause);
	} // constructor

	/**
	 * Creates a new runtime exception with a message, status code and message arguments.
	 *
	 * @param message
	 * @param statusCode
	 * @param messageArguments
	 */
	public DataRepositoryException(final String message, final int statusCode, final String... messageArguments) {
		// messageArguments may be omitted, which gives an empty array.
		super(message, statusCode, messageArguments);
	} // constructor

	/**
	 * Creates a new runtime exception with a message, status code, cause and message arguments.
	 *
	 * @param message
	 * @param statusCode
	 * @param cause
	 * @param messageArguments
	 */
	public DataRepositoryException(final String message, final int statusCode, final Throwable cause,
		final String... messageArguments) {
		// This constructor is chosen over the other one whenever a Throwable is passed third. The
		// cause must come before the message arguments.
		super(message, statusCode, cause, messageArguments);
	} // constructor

} // class DataRepositoryException
