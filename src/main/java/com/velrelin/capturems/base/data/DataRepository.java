package com.velrelin.capturems.base.data;

/**
 * <p>Defines the general requirement for a component that store a pre-defined
 * set of data.
 */
public interface DataRepository extends Identifiable {

	/**
	 * Checks if the data storage is available for use.
	 *
	 * @return <code>true</code> if it is available, <code>false</code> otherwise
	 */
	boolean isAvailable();

	/**
	 * Checks if the data storage is initialized as read-only.
	 *
	 * @return <code>true</code> if it is read-only, <code>false</code> otherwise
	 */
	boolean isReadOnly();
}
