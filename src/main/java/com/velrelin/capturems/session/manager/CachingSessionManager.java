/*
 * Wraps another SessionManager and keeps up to maxCacheSize of its sessions in an in-memory map
 * keyed by session id, so repeated getSession calls can be answered without asking the wrapped
 * manager. Sessions enter the cache on create and on a getSession miss. Each cached copy keeps its
 * own access time and passes a refresh on to the wrapped manager only when more than 30 seconds
 * have passed since the last one. Every read or write of the map is synchronized on the map
 * itself, while counting and listing go straight to the wrapped manager.
 */
package com.velrelin.capturems.session.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachingSessionManager implements SessionManager {

	/**
	 * Identity, liveness and property calls go to the wrapped session, but the access timestamp is
	 * kept here; persistedTimestamp is the last timestamp that was passed on to the backing
	 * manager.
	 */
	private static class CachedUserSession implements UserSession {
		private static final long serialVersionUID = -8011517973084121712L;
		private UserSession session;
		private long timestamp;
		private long persistedTimestamp;

		CachedUserSession(UserSession session) {
			this.session = session;
			this.timestamp = session.getTimestamp();
			this.persistedTimestamp = timestamp;
		}

		@Override
		public String getId() {
			return session.getId();
		}

		public long getPersistedTimestamp() {
			return persistedTimestamp;
		}

		@Override
		public Object getProperty(String name) {
			return session.getProperty(name);
		}

		@Override
		public long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public String getUserName() {
			return session.getUserName();
		}

		@Override
		public boolean isAlive() {
			return session.isAlive();
		}

		@Override
		public void setProperty(String name, Object value) {
			session.setProperty(name, value);
		}

		void updatePersistedTimestamp() {
			this.persistedTimestamp = this.timestamp;
		}

		/**
		 * Uses the local clock; the wrapped manager is not told until getSession decides to
		 * refresh it.
		 */
		void updateTimestamp() {
			this.timestamp = System.currentTimeMillis();
		}
	}

	private SessionManager sessionManager;
	/**
	 * Eviction threshold, 100 by default and changeable through setMaxCacheSize.
	 */
	private int maxCacheSize = 100;

	private Map<String, CachedUserSession> cachedSessions = new HashMap<String, CachedUserSession>();

	public CachingSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/**
	 * Putting an id that is already cached replaces its entry. When an insert pushes the size
	 * above maxCacheSize, entries are sorted by ascending timestamp and the oldest maxCacheSize /
	 * 2 are removed: with the default 100, the 101st entry removes 50 and leaves 51. The new entry
	 * can itself be removed if its timestamp is among the oldest.
	 */
	private void addToCache(UserSession session) {
		synchronized (cachedSessions) {
			cachedSessions.put(session.getId(), new CachedUserSession(session));
			if (cachedSessions.size() > maxCacheSize) {
				List<UserSession> sessions = new ArrayList<UserSession>(cachedSessions.values());
				Collections.sort(sessions, new Comparator<UserSession>() {
					@Override
					public int compare(UserSession o1, UserSession o2) {
						return Long.valueOf(o1.getTimestamp()).compareTo(Long.valueOf(o2.getTimestamp()));
					}
				});
				for (int i = 0; i < maxCacheSize / 2; ++i) {
					cachedSessions.remove(sessions.get(i).getId());
				}
			}
		}
	}

	@Override
	public int countSessions() throws SessionException {
		return sessionManager.countSessions();
	}

	@Override
	public UserSession create(String username) throws SessionException {
		UserSession session = sessionManager.create(username);
		addToCache(session);
		return session;
	}

	private CachedUserSession getCachedSession(String id) {
		CachedUserSession session;
		synchronized (cachedSessions) {
			session = cachedSessions.get(id);
		}
		return session;
	}

	@Override
	public String getId() {
		return sessionManager.getId();
	}

	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	@Override
	public UserSession getSession(String id, boolean updateTimestamp) throws SessionException {
		// On a hit with updateTimestamp, the local timestamp is always bumped, but the wrapped
		// manager is refreshed only when more than 30000 ms have passed since the last refresh.
		// With a refresh at 0 s and accesses at 20 s and 31 s, only the 31 s access reaches the
		// backing store. A hit without the flag never calls the wrapped manager.
		CachedUserSession session = getCachedSession(id);
		if (session != null) {
			if (updateTimestamp) {
				session.updateTimestamp();
				long diff = System.currentTimeMillis() - session.getPersistedTimestamp();
				if (diff > 30000) {
					// Set before the backing call, so a call that throws still delays the next
					// attempt by another 30 seconds.
					session.updatePersistedTimestamp();
					// A null answer means the backing store no longer has the session, so the
					// cached copy is dropped and the caller gets null.
					if (sessionManager.getSession(id, updateTimestamp) == null) {
						synchronized (cachedSessions) {
							cachedSessions.remove(id);
						}
						session = null;
					}
				}
			}
			return session;
		}

		// On a miss, the session the wrapped manager returns is cached as it is, with any
		// timestamp update already applied by that manager.
		UserSession retrievedSession = sessionManager.getSession(id, updateTimestamp);
		if (retrievedSession != null) {
			addToCache(retrievedSession);
		}
		return retrievedSession;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	public List<UserSession> getSessions() throws SessionException {
		return sessionManager.getSessions();
	}

	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	@Override
	public UserSession unregister(String id) throws SessionException {
		// The cache entry goes first, so it is gone even if the wrapped unregister throws.
		synchronized (cachedSessions) {
			cachedSessions.remove(id);
		}
		return sessionManager.unregister(id);
	}

	@Override
	public void unregisterExpiredSessions() {
		// The whole cache is cleared, so later reads reload from the wrapped manager and cannot
		// return a session it has just expired.
		synchronized (cachedSessions) {
			cachedSessions.clear();
		}
		sessionManager.unregisterExpiredSessions();
	}
}
