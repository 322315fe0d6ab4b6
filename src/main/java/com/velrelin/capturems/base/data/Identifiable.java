package com.velrelin.capturems.base.data;

/**
 * This is the base interface for any domain object, which is identified by anything else than
 * the object's identity.<br>
 * The identifier <b>must</b> be a string.
 */
public interface Identifiable {

	/**
	 * Gets the object's identifier.
	 *
	 * @return the object identifier
	 */
	String getId();
} // interface Identifiable
