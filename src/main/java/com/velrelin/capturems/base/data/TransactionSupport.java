package com.velrelin.capturems.base.data;

/**
 * <p>Defines the operations for controlling a transaction.
 */
public interface TransactionSupport {

	/**
	 * Checks if a transaction is open.
	 *
	 * @return <code>true</code> if a transaction is open, <code>false</code> otherwise
	 * @see #startTransaction()
	 */
	boolean isTransactionOpen();

	/**
	 * Starts a new transaction.
	 *
	 * @see #commitTransaction()
	 * @see #rollbackTransaction()
	 * @see #isTransactionOpen()
	 */
	void startTransaction();

	/**
	 * Commits (and closes) a transaction.
	 *
	 * @see #startTransaction()
	 * @see #rollbackTransaction()
	 * @see #isTransactionOpen()
	 */
	void commitTransaction();

	/**
	 * Rolls back a transaction. The transaction will be closed.
	 *
	 * @see #startTransaction()
	 * @see #commitTransaction()
	 * @see #isTransactionOpen()
	 */
	void rollbackTransaction();

} // interface TransactionSupport
