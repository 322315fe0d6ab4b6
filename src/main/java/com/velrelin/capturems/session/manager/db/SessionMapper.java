package com.velrelin.capturems.session.manager.db;

import com.velrelin.capturems.session.manager.UserSession;

import java.util.List;

/**
 * This interface provides access to the database session management.
 */
public interface SessionMapper {

	/**
	 * Creates a new session and stores the session in the database.
	 * 
	 * @param session
	 *            session object
	 */
	void insertSession(DBUserSession session);

	/**
	 * Returns the session with the specified sessionId. If no session with the specified sessionId is found, null will
	 * be returned.
	 * 
	 * @param sessionId
	 *            session ID
	 * @return Returns the session with the specified sessionId. If no session with the specified sessionId is found,
	 *         null will be returned.
	 */
	DBUserSession getSessionById(String sessionId);

	/**
	 * Updates the specified session.
	 * 
	 * @param session
	 *            session object
	 */
	void updateSession(DBUserSession session);

	/**
	 * Registers the specified session as an external session.
	 * 
	 * @param session
	 *            session object
	 */
	void registerExternalCredentials(DBUserSession session);

	/**
	 * Unregisters all sessions that haven't been refreshed since the specified timestamp.
	 * 
	 * @param lastUpdateTimestamp
	 *            timestamp
	 */
	void deleteExpiredSessions(Long lastUpdateTimestamp);

	/**
	 * Returns all registered sessions.
	 * 
	 * @return A list of all registered sessions.
	 */
	List<UserSession> getSessions();

	/**
	 * Returns the number of all registered sessions.
	 * 
	 * @return The number of all registered sessions.
	 */
	int countSessions();

	/**
	 * Unregisters the session with the specified sessionId.
	 */
	void deleteSession(String sessionId);

}
