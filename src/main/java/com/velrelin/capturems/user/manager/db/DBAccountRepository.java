package com.velrelin.capturems.user.manager.db;

import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.data.db.DBDataRepositoryRegistration;
import com.velrelin.capturems.base.utility.crypt.MessageDigestUtil;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.AccountRepository;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;

/**
 * Internal user accounts in a common SQL database (table CPTMS_ACCOUNT). Passwords are stored as their SHA-256
 * digest.
 */
public class DBAccountRepository extends AbstractDBDataRepository implements AccountRepository {

    private static final int DB_TABLE_VERSION = 1;

    private static final String NAMESPACE = "Account.";

    public DBAccountRepository(DataSource ds) {
        super("core", ds);
        init(null);

        if (isDatabaseAvailable()) {
            if (!isInitialized()) {
                createTables();
            } else {
                List<DBDataRepositoryRegistration> reps = getDataRepositoryRegistry().findByType(getSimpleClassname());
                if (reps.size() > 0) {
                    setId(reps.get(0).getDataRepositoryId());
                    if (!isTablesUpToDate()) {
                        updateTables();
                    }
                } else {
                    registerInstance();
                }
            }
        }
    }

    /**
     * Returns the stored form of a password.
     */
    public static String digest(String password) {
        try {
            return MessageDigestUtil.getSHA256Digest(password);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected boolean checkIfInitialized() {
        return existsTable("CPTMS_ACCOUNT");
    }

    @Override
    public String getDatabaseTablePrefix() {
        return null;
    }

    @Override
    protected String getSqlConfigurationFile() {
        return "account_config.xml";
    }

    @Override
    protected String getSqlResourcePath() {
        return "mybatis/account";
    }

    @Override
    protected int getTableVersion() {
        return DB_TABLE_VERSION;
    }

    @Override
    protected void registerInstance() {
        registerInstance(DB_TABLE_VERSION);
    }

    @Override
    public List<String> getAccoutNames(boolean includeDeleted) {
        SqlSession session = openSession();
        try {
            return new ArrayList<String>(session.<String>selectList(NAMESPACE + "getAccountNames", includeDeleted));
        } finally {
            session.close();
        }
    }

    @Override
    public void configureAccount(Account account) {
        Account stored = new Account(account.getName(), digest(account.getPassword()), Account.ACTIVE);
        SqlSession session = openSession();
        try {
            if (session.update(NAMESPACE + "updateAccount", stored) == 0) {
                session.insert(NAMESPACE + "insertAccount", stored);
            }
            session.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public void deleteAccount(String name, boolean physically) {
        SqlSession session = openSession();
        try {
            if (physically) {
                session.delete(NAMESPACE + "deleteAccount", name);
            } else {
                session.update(NAMESPACE + "updateAccount", new Account(name, null, Account.DELETED));
            }
            session.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public Account getAccount(String name) {
        return getAccount(name, false);
    }

    @Override
    public Account getAccount(String name, boolean includeDeleted) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("name", name);
        parameter.put("includeDeleted", includeDeleted);
        SqlSession session = openSession();
        try {
            return session.selectOne(NAMESPACE + "getAccount", parameter);
        } finally {
            session.close();
        }
    }
}
