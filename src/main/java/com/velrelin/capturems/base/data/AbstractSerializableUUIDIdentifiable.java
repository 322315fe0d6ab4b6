package com.velrelin.capturems.base.data;

import java.io.Serializable;

/**
 * <p>A general implementation of the <code>Identifiable</code> interface together with a
 * unique universal identifier (UUID).
 */
@SuppressWarnings("squid:S1610")
public abstract class AbstractSerializableUUIDIdentifiable implements Identifiable, Serializable {

	private static final long serialVersionUID = -1785102072412124093L;

	private UUID id;

	protected AbstractSerializableUUIDIdentifiable() {
		this.id = new UUID();
	}

	/**
	 * Creates an instance with the given identifier, or a new one if <code>id</code> is
	 * <code>null</code>.
	 *
	 * @param id
	 */
	protected AbstractSerializableUUIDIdentifiable(final String id) {
		// A null id falls back to the no-argument UUID, so the id field is never left null here.
		this.id = (id != null) ? new UUID(id) : new UUID();
	}

	/**
	 * Final, so subclasses cannot change how the UUID is rendered as the identifier string.
	 */
	@Override
	public final String getId() {
		return this.id.toString();
	}

	public UUID getUUID() {
		return this.id;
	}

	protected void setId(final String id) {
		this.id = new UUID(id);
	}
}
