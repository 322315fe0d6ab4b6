/*
 * Sets up login with a single local account. doExecute rejects a missing user or password, deletes
 * the existing accounts through a DBAccountRepository built on the task's own data source, and
 * stores one active account. It then opens the configuration repository and writes the SSO header
 * to "authentication.sso".
 */
package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.db.DBAccountRepository;

import java.util.HashMap;
import java.util.Map;

public class ConfigureSimpleAuthentication extends ConfigAccessInstallationTask {

    public static final String TASK_NAME = "authentication.simple";

    private String user;
    private String password;
    private String ssoHeader;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSsoHeader() {
        return ssoHeader;
    }

    public void setSsoHeader(String ssoHeader) {
        this.ssoHeader = ssoHeader;
    }

    @Override
    public void setConfigRepository(DBSystemConfiguration configRepository) {
        super.setConfigRepository(configRepository);
    }

    @Override
    protected int doExecute() throws Exception {
        if (user == null || password == null) {
            addErrorMessage("authorization.simple.empty_list");
            return InstallationErrorCodes.AUTHENTICATION_MISSING_CREDENTIALS;
        }

        // The account store uses a separate data source from createDataSource, so the accounts are
        // replaced even if openConfigRepository fails afterwards.
        DBAccountRepository accountRepository = new DBAccountRepository(createDataSource());
    	deleteAccounts(accountRepository);
        Account acc = new Account(user, password, Account.ACTIVE);
        accountRepository.configureAccount(acc);

        // A failure here is returned as the task result, although the old accounts are already
        // gone and the new one is stored.
        int rc = openConfigRepository();
        if (rc == 0) {
            Map<String, String> ssoConfig = new HashMap<String, String>();
            if (ssoHeader != null) {
                ssoConfig.put("header", ssoHeader);
            }
            // The map is written even when it is empty, because no header was set.
            configRepository.configureSystemProperties("authentication.sso", ssoConfig);
            addInfoMessage("auth.config.written");
        }
        return rc;
    }

	/**
	 * Lists names with the flag true, skips any name for which getAccount with false returns null,
	 * and deletes every other name with the flag true.
	 */
	private void deleteAccounts(DBAccountRepository accountRepository) {
		for (String accountName : accountRepository.getAccoutNames(true)) {
    		if (accountRepository.getAccount(accountName, false) == null)
    			continue;
    		accountRepository.deleteAccount(accountName, true);
    	}
	}

}
