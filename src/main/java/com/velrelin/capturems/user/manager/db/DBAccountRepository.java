/*
 * Keeps internal accounts in the CPTMS_ACCOUNT table through MyBatis statements of the Account
 * namespace, and creates, updates or registers its schema on construction. Each public operation
 * opens its own SqlSession and closes it in a finally block, and writes commit before closing.
 * Passwords go through digest on every write and are checked by matches, which
 * InternalAuthenticator calls.
 */
package com.velrelin.capturems.user.manager.db;

import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.data.db.DBDataRepositoryRegistration;
import com.velrelin.capturems.base.utility.crypt.Base64Coder;
import com.velrelin.capturems.base.utility.crypt.MessageDigestUtil;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.AccountRepository;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;

/**
 * Internal user accounts in a common SQL database (table CPTMS_ACCOUNT). Passwords are stored as a PBKDF2 hash
 * (HMAC-SHA256) over a random salt, "salt:hash" in Base64; an older unsalted SHA-256 digest is still accepted.
 */
public class DBAccountRepository extends AbstractDBDataRepository implements AccountRepository {

    private static final int DB_TABLE_VERSION = 1;

    private static final String NAMESPACE = "Account.";

    /**
     * Each salted hash and each salted check runs PBKDF2 this many times, which sets the cost of
     * every login.
     */
    private static final int HASH_ITERATIONS = 600000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public DBAccountRepository(DataSource ds) {
        super("core", ds);
        // Setup runs in order. The tables are created when CPTMS_ACCOUNT is missing. Otherwise the
        // id of the first registration of this class is reused and outdated tables are updated, or
        // a new instance is registered when none exists. Without a database nothing is set up.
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
        // A fresh 16-byte salt per call makes two digests of the same password differ. The 16
        // bytes give 24 Base64 characters and the 32-byte hash gives 44, so the stored form is 69
        // characters long.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return new String(Base64Coder.encode(salt)) + ':' + new String(Base64Coder.encode(hash(password, salt)));
    }

    /**
     * Whether a password matches its stored form.
     */
    public static boolean matches(String password, String stored) {
        if (stored == null) {
            return false;
        }
        // The Base64 alphabet has no colon, so the first colon is the one digest put between salt
        // and hash.
        int separator = stored.indexOf(':');
        try {
            if (separator < 0) { // an unsalted digest of an older version
                // A value without a colon is compared whole against the string from
                // MessageDigestUtil.getSHA256Digest, as UTF-8 bytes.
                return MessageDigest.isEqual(MessageDigestUtil.getSHA256Digest(password).getBytes("UTF-8"),
                    stored.getBytes("UTF-8"));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The stored salt is decoded and the candidate is hashed with it. MessageDigest.isEqual
        // then compares in time that does not depend on where the arrays differ.
        return MessageDigest.isEqual(hash(password, Base64Coder.decode(stored.substring(0, separator))),
            Base64Coder.decode(stored.substring(separator + 1)));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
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
        // The password is always rehashed and the status set to ACTIVE, so configuring a deleted
        // account revives it.
        Account stored = new Account(account.getName(), digest(account.getPassword()), Account.ACTIVE);
        SqlSession session = openSession();
        try {
            // The update runs first and an insert follows only when no row changed, so one call
            // both creates and changes accounts.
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
                // Soft deletion goes through the same update statement as configureAccount, with
                // status DELETED and no password.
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
        // The map keys name and includeDeleted are the parameter names the getAccount statement
        // reads. selectOne returns null when no row matches.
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
