/*
 * Serializable session of one user, holding the user name, a last-activity timestamp, a liveness
 * flag and a store of named property values.
 */
package com.velrelin.capturems.session.manager;

import com.velrelin.capturems.base.data.Identifiable;

import java.io.Serializable;

public interface UserSession extends Identifiable, Serializable {

	public final static String ANONYMOUS = "anonymous";

	String getUserName();

	long getTimestamp();

	boolean isAlive();

	void setProperty(String name, Object value);

	Object getProperty(String name);
}
