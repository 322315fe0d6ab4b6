package com.velrelin.capturems.user.manager;

import java.util.List;

/**
 * Repository of the internal user accounts. Deleting an account marks it deleted unless it is deleted
 * physically; deleted accounts are left out unless asked for.
 */
public interface AccountRepository {

	/**
	 * Returns the names of the accounts (a copy).
	 *
	 * @param includeDeleted also the names of deleted accounts
	 */
	List<String> getAccoutNames(boolean includeDeleted);

	/**
	 * Creates the account or updates its password; a deleted account becomes active again.
	 */
	void configureAccount(Account account);

	/**
	 * Deletes the account.
	 *
	 * @param physically remove it from the repository instead of marking it deleted
	 */
	void deleteAccount(String name, boolean physically);

	/**
	 * Returns the active account of the given name or <code>null</code>.
	 */
	Account getAccount(String name);

	/**
	 * Returns the account of the given name or <code>null</code>.
	 *
	 * @param includeDeleted also a deleted account
	 */
	Account getAccount(String name, boolean includeDeleted);
}
