package com.velrelin.capturems.user.manager;

/**
 * An internal user account: the user's name, the password as the account repository stores it and the account's
 * status ({@link #ACTIVE} or {@link #DELETED}).
 */
public class Account {

	public static final int ACTIVE = 0;
	public static final int DELETED = 1;

	private String name;
	/**
	 * Plaintext when passed to configureAccount, which stores its digest instead.
	 */
	private String password;
	/**
	 * Defaults to 0, i.e. ACTIVE, so an account built with the no-argument constructor counts as
	 * active.
	 */
	private int status;

	public Account() {
	}

	public Account(String name, String password, int status) {
		this.name = name;
		this.password = password;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
