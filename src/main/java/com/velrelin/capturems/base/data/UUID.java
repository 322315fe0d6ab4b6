package com.velrelin.capturems.base.data;

import java.io.Serializable;

/**
 * A universally unique identifier in its string form. A new instance holds a random id.
 */
public class UUID implements Serializable {

	private static final long serialVersionUID = 6713548946261493457L;

	private final String id;

	public UUID() {
		this.id = java.util.UUID.randomUUID().toString();
	}

	/**
	 * The string is taken as is; it is not checked to be a UUID.
	 */
	public UUID(final String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
