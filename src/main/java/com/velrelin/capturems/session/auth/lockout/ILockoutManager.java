package com.velrelin.capturems.session.auth.lockout;

/**
 * Lockout state is kept per user name. Failed attempts add up until a limit locks the user, and a
 * successful login clears them.
 */
public interface ILockoutManager {

	/**
	 * Checks whether the specified user is locked out or not.
	 * 
	 * @param userName
	 *            The user to be checked.
	 * @return true if the user is locked otherwise false.
	 */
	boolean isLockedOut(String userName);

	/**
	 * Inserts a failed login attempt for the specified user.
	 * 
	 * @param userName
	 *            The name of the user for which the failed login attempt should be inserted.
	 */
	void failedLoginAttempt(String userName);

	/**
	 * Notifies the lockout manager that the specified user has logged in successfully.
	 * 
	 * @param userName
	 *            The name of the user who has logged in successfully.
	 */
	void successfulLogin(String userName);

}
