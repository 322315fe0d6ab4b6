package com.velrelin.capturems.session.manager;

import com.velrelin.capturems.base.ServiceRuntimeException;

/**
 * An exception thrown when a session handling error occurred.
 */
public class SessionException extends ServiceRuntimeException {

	/**
	 * Serial version uid.
	 */
	private static final long serialVersionUID = 7109307370111927422L;

	/**
	 * Creates a new session exception.
	 * 
	 * @param category
	 *            The category that this exception belongs to.
	 * @param errorNo
	 *            The error number.
	 * @param parameters
	 *            An arbitrary number of placeholder replacements for the exception message.
	 */
	public SessionException(String category, int errorNo, String ... parameters) {
		// Passes all arguments unchanged to ServiceRuntimeException, which handles the category,
		// the error number and the message placeholders.
		super(category, errorNo, parameters);
	}

	/**
	 * Creates a new session exception.
	 * 
	 * @param category
	 *            The category that this exception belongs to.
	 * @param errorNo
	 *            The error number.
	 * @param cause
	 *            The underlying cause.
	 * @param parameters
	 *            An arbitrary number of placeholder replacements for the exception message.
	 */
	public SessionException(String category, int errorNo, Throwable cause, String ... parameters) {
		// Same as above, but also keeps the underlying cause.
		super(category, errorNo, cause, parameters);
	}

}
