/*
 * Runs the session manager's removal of expired sessions as a periodic task. The task hands itself
 * to the scheduler once it is both active and given a scheduler, whichever of the two setters is
 * called second. Both setters synchronize on the instance, so the readiness check sees a
 * consistent pair.
 */
package com.velrelin.capturems.session.manager.utility;

import com.velrelin.capturems.base.utility.scheduler.PeriodicTask;
import com.velrelin.capturems.base.utility.scheduler.Scheduler;
import com.velrelin.capturems.session.manager.SessionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Periodically removes the expired sessions of a session manager. It is scheduled once it is active and has a
 * scheduler.
 */
public class SessionExpirationChecker extends PeriodicTask {

	private static final Logger log = LogManager.getLogger(SessionExpirationChecker.class);

	private static final int ONE_MINUTE = 60 * 1000;

	private final SessionManager sessionManager;
	private Scheduler scheduler;
	private boolean active;

	public SessionExpirationChecker(SessionManager sessionManager) {
		super(ONE_MINUTE, 5 * ONE_MINUTE);
		this.sessionManager = sessionManager;
	}

	/**
	 * Sets the period of the check in minutes.
	 */
	@Override
	public void setPeriod(int minutes) {
		// Minutes become milliseconds, so 5 gives 300000.
		super.setPeriod(minutes * ONE_MINUTE);
	}

	public synchronized void setActive(boolean active) {
		this.active = active;
		scheduleIfReady();
	}

	public synchronized void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
		scheduleIfReady();
	}

	private void scheduleIfReady() {
		// The contains check keeps a repeated setActive(true) or setScheduler call from scheduling
		// the task twice.
		if (active && scheduler != null && !scheduler.contains(this)) {
			scheduler.schedule(this);
		}
	}

	@Override
	public void run() {
		// A failure is logged instead of thrown, so an exception never leaves run.
		try {
			sessionManager.unregisterExpiredSessions();
		} catch (Exception e) {
			log.warn("unregistering of expired sessions failed", e);
		}
	}
}
