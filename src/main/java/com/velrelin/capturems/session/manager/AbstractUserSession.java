package com.velrelin.capturems.session.manager;

import com.velrelin.capturems.base.data.AbstractSerializableUUIDIdentifiable;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of user sessions: the session id (a new UUID per session), the user's name and properties that live only
 * in memory (e.g. the security context of the session).
 */
public abstract class AbstractUserSession extends AbstractSerializableUUIDIdentifiable implements UserSession {

	private static final long serialVersionUID = -3017512404437434387L;

	private String userName;

	/**
	 * Transient, so it is null after deserialization; setProperty recreates it and getProperty
	 * then answers null.
	 */
	private transient Map<String, Object> properties = new HashMap<String, Object>();

	protected AbstractUserSession() {
	}

	protected AbstractUserSession(String userName) {
		this.userName = userName;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Synchronized because HashMap is not thread-safe and the map may be recreated here.
	 */
	@Override
	public synchronized void setProperty(String name, Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		properties.put(name, value);
	}

	@Override
	public synchronized Object getProperty(String name) {
		return properties != null ? properties.get(name) : null;
	}
}
