/*
 * Database session object whose lastActivity serves as its timestamp. It starts at local time when
 * the object is built and is overwritten by DBSessionManager with database-clock values. The alive
 * flag starts true and changes only through setAlive, which unregister uses on the object it
 * returns.
 */
package com.velrelin.capturems.session.manager.db;

import com.velrelin.capturems.session.manager.AbstractUserSession;
import com.velrelin.capturems.session.manager.UserSession;

public class DBUserSession extends AbstractUserSession implements UserSession {

	private static final long serialVersionUID = 2551578954467704778L;

	private boolean alive = true;
	private long lastActivity = System.currentTimeMillis();

	public DBUserSession() {

	}

	public DBUserSession(String userName) {
		super(userName);
		this.alive = true;
	}

	/**
	 * Uses the local clock, unlike the database-clock values DBSessionManager passes to
	 * setTimestamp.
	 */
	public void updateTimestamp() {
		lastActivity = System.currentTimeMillis();
	}

	public void setTimestamp(long timestamp) {
		lastActivity = timestamp;
	}

	@Override
	public long getTimestamp() {
		return lastActivity;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public void setLastActivity(long timeStamp) {
		this.lastActivity = timeStamp;
	}

	@Override
	public void setId(String id) {
		super.setId(id);
	}

}
