/*
 * Stores sessions as database rows through MyBatis mappers, opening a new SqlSession for each
 * operation and closing it in a finally block. The constructor prepares the tables, either
 * creating them or adopting the registered repository id and upgrading old tables, and then purges
 * expired rows. It also builds a SessionExpirationChecker, which create switches on. Timestamps
 * written to rows come from getTime, which shifts the local clock onto the database server's
 * clock, so expiry compares values on a single clock.
 */
package com.velrelin.capturems.session.manager.db;

import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.data.db.DBDataRepositoryRegistration;
import com.velrelin.capturems.base.utility.scheduler.Scheduler;
import com.velrelin.capturems.session.manager.SessionException;
import com.velrelin.capturems.session.manager.SessionManager;
import com.velrelin.capturems.session.manager.UserSession;
import com.velrelin.capturems.session.manager.utility.SessionExpirationChecker;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBSessionManager extends AbstractDBDataRepository implements SessionManager {
	private final static long oneMinuteInMilliSeconds = 1000l * 60l;

	private final static Logger log = LogManager.getLogger(DBSessionManager.class);

	public static final int TABLE_VERSION = 1;

	/**
	 * Minutes of inactivity after which unregisterExpiredSessions deletes a session row.
	 */
	private int sessionTimeout = 30;
	/**
	 * Period handed to the expiration checker, whose own code decides its unit.
	 */
	private int sessionExpirationCheckPeriod = 5;
	private SessionExpirationChecker expirationChecker;

	/**
	 * Local clock minus database clock, in milliseconds. timeDiffTimestamp is the local time of
	 * the last measurement, and starting it at 0 forces a measurement on the first getTime call.
	 */
	private long timeDiff = 0;
	private long timeDiffTimestamp = 0;

	/**
	 * With an empty Properties object, when the database is unreachable no table work is done, but
	 * the checker is still created. When the tables already exist, the id comes from the first
	 * registration of this class, and a failed purge is only logged so that construction goes on.
	 * The checker gets the default period, because no setter can have run yet.
	 */
	public DBSessionManager(DataSource dataSource) {
		super("core", dataSource);
		Properties properties = new Properties();
		init(properties);
		if (isDatabaseAvailable()) {
			if (!isInitialized()) {
				createTables();
			} else {
				List<DBDataRepositoryRegistration> regs = getDataRepositoryRegistry()
				        .findByType(getSimpleClassname());
				if (regs.size() > 0) {
					setId(regs.get(0).getDataRepositoryId());
				}
				if (!isTablesUpToDate()) {
					updateTables();
				}
				try {
					unregisterExpiredSessions();
				} catch (Exception e) {
					log.warn("unregistering of expired sessions failed", e);
				}
			}
		}
		expirationChecker = new SessionExpirationChecker(this);
		expirationChecker.setPeriod(sessionExpirationCheckPeriod);
	}

	private long getTime() {
		// refresh the offset to the database server clock at most once an hour
		if (System.currentTimeMillis() - timeDiffTimestamp > 1000l * 60l * 60l) {
			// If the local clock runs 2500 ms ahead of the database, timeDiff is 2500 and getTime
			// returns local time minus 2500. The debug line then reports 2 seconds, because
			// integer division truncates.
			timeDiff = System.currentTimeMillis() - getLocalTime().getTime();
			timeDiffTimestamp = System.currentTimeMillis();
			if (Math.abs(timeDiff) > 1000l) {
				log.debug("time difference to database server: " + (timeDiff / 1000l) + " seconds");
			}
		}
		return System.currentTimeMillis() - timeDiff;
	}

	@Override
	public UserSession create(String username) throws SessionException {
		// Switched on at every create, before the row is written.
		expirationChecker.setActive(true);
		DBUserSession session = new DBUserSession(username);
		session.setTimestamp(getTime());
		SqlSession sqlSession = openSession();
		try {
			SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
			sessionMapper.insertSession(session);
			sqlSession.commit();
		} finally {
			sqlSession.close();
		}
		return session;
	}

	@Override
	public DBUserSession getSession(String id, boolean updateTimestamp) throws SessionException {
		SqlSession sqlSession = openSession();
		try {
			SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
			DBUserSession session = sessionMapper.getSessionById(id);
			// A write and commit happen only when a row was found and the flag is set, so a plain
			// lookup leaves the row untouched.
			if (session != null && updateTimestamp) {
				session.setTimestamp(getTime());
				sessionMapper.updateSession(session);
				sqlSession.commit();
			}
			return session;
		} finally {
			sqlSession.close();
		}
	}

	@Override
	public List<UserSession> getSessions() throws SessionException {
		List<UserSession> sessionList = null;
		SqlSession sqlSession = openSession();
		try {
			SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
			sessionList = sessionMapper.getSessions();
		} finally {
			sqlSession.close();
		}
		return sessionList;
	}

	@Override
	public UserSession unregister(String id) throws SessionException {
		// Reads the row without touching its timestamp. Returns null for an unknown id; otherwise
		// the row is deleted and the loaded object is returned marked as not alive.
		DBUserSession userSession = getSession(id, false);
		if (userSession != null) {
			userSession.setAlive(false);
			SqlSession sqlSession = openSession();
			try {
				SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
				sessionMapper.deleteSession(id);
				sqlSession.commit();
			} finally {
				sqlSession.close();
			}
		}
		return userSession;
	}

	@Override
	public void unregisterExpiredSessions() {
		// With the default 30 minutes, the cutoff is the database-clock time minus 1,800,000 ms,
		// and rows not refreshed since then are deleted.
		long validTimeStampInMilliSeconds = getTime() - (oneMinuteInMilliSeconds * this.sessionTimeout);
		SqlSession sqlSession = openSession();
		try {
			SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
			sessionMapper.deleteExpiredSessions(validTimeStampInMilliSeconds);
			sqlSession.commit();
		} finally {
			sqlSession.close();
		}
	}

	/**
	 * The constructor decides whether to create tables from this table's presence alone.
	 */
	protected boolean checkIfInitialized() {
		return existsTable("CPTMS_SESSION");
	}

	public int getSessionExpirationCheckPeriod() {
		return sessionExpirationCheckPeriod;
	}

	public void setSessionExpirationCheckPeriod(int sessionExpirationCheckPeriod) {
		this.sessionExpirationCheckPeriod = sessionExpirationCheckPeriod;
		expirationChecker.setPeriod(sessionExpirationCheckPeriod);
	}

	@Override
	public int countSessions() throws SessionException {
		SqlSession sqlSession = openSession();
		try {
			SessionMapper sessionMapper = sqlSession.getMapper(SessionMapper.class);
			return sessionMapper.countSessions();
		} finally {
			sqlSession.close();
		}
	}

	protected void registerInstance() {
		registerInstance(TABLE_VERSION);
	}

	public String getDatabaseTablePrefix() {
		return null;
	}

	protected int getTableVersion() {
		return TABLE_VERSION;
	}

	protected String getSqlConfigurationFile() {
		return "session_config.xml";
	}

	protected String getSqlResourcePath() {
		return "mybatis/session";
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * The new value applies from the next unregisterExpiredSessions call, because the cutoff is
	 * computed on each call.
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setScheduler(Scheduler scheduler) {
		expirationChecker.setScheduler(scheduler);
	}
}
