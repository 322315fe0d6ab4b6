package com.velrelin.capturems.session.auth.lockout;

import java.util.TimerTask;

/**
 * Carries the locked user name into the timer thread; subclasses supply run().
 */
public abstract class LockoutTask extends TimerTask {

	private String lockedUser;

	/**
	 * Creates a new lockout task.
	 * 
	 * @param lockedUser
	 *            The user who has been locked out.
	 */
	public LockoutTask(String lockedUser) {
		this.lockedUser = lockedUser;
	}

	/**
	 * Returns the user who has been locked out.
	 * 
	 * @return The user who has been locked out.
	 */
	public String getLockedUser() {
		return lockedUser;
	}

}
