/*
 * Creates, finds, lists, counts and removes user sessions by id; the getSession flag says whether
 * the lookup should also refresh the session's activity timestamp.
 */
package com.velrelin.capturems.session.manager;

import com.velrelin.capturems.base.data.Identifiable;

import java.util.List;

public interface SessionManager extends Identifiable {

	UserSession create(String username) throws SessionException;

	UserSession unregister(String id) throws SessionException;

	UserSession getSession(String id, boolean updateTimestamp) throws SessionException;

	int countSessions() throws SessionException;

	List<UserSession> getSessions() throws SessionException;

	void unregisterExpiredSessions();

}
