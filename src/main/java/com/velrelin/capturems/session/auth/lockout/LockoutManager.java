package com.velrelin.capturems.session.auth.lockout;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts failed attempts per user name in a concurrent map. A user is locked once the count
 * reaches maxLoginAttempts, and the entry is dropped after the timeout or on a successful login.
 */
public class LockoutManager implements ILockoutManager {

	private final static Logger log = LogManager.getLogger(LockoutManager.class);

	private long timeoutInMilliseconds;
	private int maxLoginAttempts;
	private ConcurrentMap<String, Integer> loginAttemptsByUser = new ConcurrentHashMap<String, Integer>();

	/**
	 * Creates a new lockout manager.
	 * 
	 * @param timeoutInMilliseconds
	 *            The number of milliseconds for which a user that has exceeded the maximum number of login attempts
	 *            will be locked. Upon timeout, the user will be automatically unlocked again with reseted login attempt
	 *            counter.
	 * @param maxLoginAttempts
	 *            The maximum number of login attempts that the users are allowed to perform until they will be locked.
	 */
	public LockoutManager(long timeoutInMilliseconds, int maxLoginAttempts) {
		// Both limits must be positive. With maxLoginAttempts 1, the first failure already locks
		// the user.
		if (timeoutInMilliseconds <= 0) {
			throw new IllegalArgumentException("Timeout must be greater than 0.");
		}
		if (maxLoginAttempts <= 0) {
			throw new IllegalArgumentException("Maximum number of login attempts must be greater than 0.");
		}
		this.timeoutInMilliseconds = timeoutInMilliseconds;
		this.maxLoginAttempts = maxLoginAttempts;
	}

	@Override
	public boolean isLockedOut(String userName) {
		if (!loginAttemptsByUser.containsKey(userName)) {
			return false;
		} else {
			int userLoginAttempts = loginAttemptsByUser.getOrDefault(userName, 0);
			// A user is locked when the count is at least the maximum: with a maximum of 3, the
			// third failure locks. An entry removed between the two lookups reads as 0, so the
			// user is not locked.
			if (userLoginAttempts < maxLoginAttempts) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void failedLoginAttempt(String userName) {
		// get current number of failed attempts.
		Integer loginAttemptsForUser = loginAttemptsByUser.get(userName);
		if (loginAttemptsForUser == null)
			loginAttemptsForUser = 0;
		// increase failed attempts count
		loginAttemptsForUser++;
		// store updated number of failed attempts.
		loginAttemptsByUser.put(userName, loginAttemptsForUser);

		// if user is locked, initiate timer.
		if (loginAttemptsForUser >= maxLoginAttempts) {
			log.info("User has been locked out: " + userName);
			// Every failure that reaches or exceeds the limit schedules its own unlock timer,
			// counted from that failure.
			Timer timer = new Timer();
			timer.schedule(new LockoutTask(userName) {
				@Override
				public void run() {
					continueExecutionAfterTimeout(getLockedUser());
				}
			}, timeoutInMilliseconds);
		}
	}

	/**
	 * This method will be executed as soon as the timeout will expire.
	 */
	private void continueExecutionAfterTimeout(String lockedUser) {
		// Removes the whole entry, so the user starts again from zero failures.
		loginAttemptsByUser.remove(lockedUser);
		log.info("User has been unlocked: " + lockedUser);
	}

	@Override
	public void successfulLogin(String userName) {
		// Clears the count at once, without waiting for the lockout timeout.
		loginAttemptsByUser.remove(userName);
	}

}
