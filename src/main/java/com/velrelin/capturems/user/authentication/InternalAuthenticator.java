/*
 * Answers both authentication and role lookup from the account repository. A user passes when an
 * active account of that name exists and its stored password matches. Such a user gets the single
 * role RoleName.ALL.
 */
package com.velrelin.capturems.user.authentication;

import com.velrelin.capturems.base.authentication.Authenticator;
import com.velrelin.capturems.base.authorization.RoleName;
import com.velrelin.capturems.base.authorization.RoleResolver;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.AccountRepository;
import com.velrelin.capturems.user.manager.db.DBAccountRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Authenticates users against the internal accounts; every user with an account has all roles.
 */
public class InternalAuthenticator implements Authenticator, RoleResolver {

	private final AccountRepository accountRepository;

	public InternalAuthenticator(AccountRepository accountRepository) {
		this.accountRepository = accountRepository;
	}

	@Override
	public boolean authenticate(String userName, String password) {
		if (userName == null || password == null) {
			return false;
		}
		// The one-argument getAccount returns only active accounts, so a deleted account neither
		// authenticates nor gets roles.
		Account account = accountRepository.getAccount(userName);
		return account != null && DBAccountRepository.matches(password, account.getPassword());
	}

	@Override
	public List<String> getRolesOfUser(String userName) {
		if (userName != null && accountRepository.getAccount(userName) != null) {
			// Each call returns a new mutable list, which is empty for an unknown or null name.
			return new ArrayList<String>(Collections.singletonList(RoleName.ALL));
		}
		return new ArrayList<String>();
	}
}
