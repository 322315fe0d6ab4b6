package com.velrelin.capturems.base.data;

/**
 * <p>This is default implementation for used, when no transactional behaviour is required.
 */
public class NoTransactionSupport implements TransactionSupport {

	/**
	 * Always false, even right after startTransaction, because no transaction is ever actually
	 * opened.
	 */
	@Override
	public boolean isTransactionOpen() {
		return false;
	}

	@Override
	public void startTransaction() {
		// nothing to do here
	} // startTransaction

	@Override
	public void commitTransaction() {
		// nothing to do here
	} // commitTransaction

	@Override
	public void rollbackTransaction() {
		// nothing to do here
	} // rollbackTransaction

} // class NoTransactionSupport
