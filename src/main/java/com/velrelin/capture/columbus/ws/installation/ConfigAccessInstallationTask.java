/*
 * Gathers database connection settings for installation tasks and builds a DBCP data source from
 * them, choosing SQL Server or Oracle by dbType. Subclasses call openConfigRepository before they
 * use the inherited configRepository. If the current repository already has the same URL, user and
 * password, it is reused. Otherwise a plain JDBC connection is tested and the new data source is
 * wrapped in a DBSystemConfiguration. The fields are volatile, so a value set on one thread is
 * visible to later calls on another, and the AES key setter also copies the key into a static
 * field of ReadSecret.
 */
package com.velrelin.capture.columbus.ws.installation;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.base.utility.crypt.ReadSecret;

import java.sql.Connection;

import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ConfigAccessInstallationTask extends InstallationTask {

    /**
     * Any value other than exactly "MSSQL" (the comparison is case-sensitive) sends
     * createDataSource into the Oracle branch; a null value fails there with a
     * NullPointerException.
     */
    protected volatile String dbType = "MSSQL";
    protected volatile String dbHost = "localhost";
    protected volatile int dbPort = 1433;
    protected volatile String dbOracleSID = null;
    protected volatile String dbOracleServiceName = null;
    protected volatile String dbUser = null;
    protected volatile String dbPassword = null;
    protected volatile String dbName = null;

    protected volatile String aesPasswordKey = null;

    /**
     * When both SID and service name are set, the service-name URL wins because it is set second.
     * When neither is set, the Oracle branch leaves driver and URL unset. dbName never becomes
     * part of a URL built here.
     */
    protected BasicDataSource createDataSource() {
        BasicDataSource dataSource = new BasicDataSource();
        if (dbType.equals("MSSQL"))
        {
            dataSource.setDriverClassName(SQLServerDriver.class.getName());
            dataSource.setUrl("jdbc:sqlserver://" + dbHost + ":" + dbPort);
        }
        else
        {
            if(dbOracleSID != null && dbOracleSID.length() > 0){
                dataSource.setDriverClassName(OracleDriver.class.getName());
                dataSource.setUrl("jdbc:oracle:thin:@" + dbHost + ":" + dbPort + ":"+dbOracleSID );
            }
            if(dbOracleServiceName != null && dbOracleServiceName.length() > 0){
                dataSource.setDriverClassName(OracleDriver.class.getName());
                dataSource.setUrl("jdbc:oracle:thin:@" + dbHost + ":" + dbPort + "/"+dbOracleServiceName);
                // A '?' replaces the whole URL with the host followed by the raw service string,
                // dropping both the port and the slash: host "db" with "?TNS_ADMIN=x" gives
                // "jdbc:oracle:thin:@db?TNS_ADMIN=x".
                if(dbOracleServiceName.contains("?")) { //example ?TNS_ADMIN=C:\OraWallet
                    dataSource.setUrl("jdbc:oracle:thin:@" + dbHost+ dbOracleServiceName);
                }
            }
        }
        dataSource.setUsername(dbUser);
        dataSource.setPassword(dbPassword);
        return dataSource;
    }

    public String getDbHost() {
        return dbHost;
    }

    public String getDbOracleSID() {
        return dbOracleSID;
    }

    public String getDbOracleServiceName() {
        return dbOracleServiceName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public void setDbOracleSID(String dbOracleSID) {
        this.dbOracleSID = dbOracleSID;
    }

    public void setDbOracleServiceName(String dbOracleServiceName) {
        this.dbOracleServiceName = dbOracleServiceName;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public void setDbPort(int dbPort) {
        this.dbPort = dbPort;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getAesPasswordKey() {
        return aesPasswordKey;
    }

    public void setAesPasswordKey(String aesPasswordKey) {
        // A null or empty key is ignored, so the previously set key stays in effect both here and
        // in the global field.
        if (ObjectUtils.isEmpty(aesPasswordKey)) return;
        this.aesPasswordKey = aesPasswordKey;
        // The static field is shared by all instances, so the last non-empty key set by any task
        // applies process-wide.
        ReadSecret.AES_PWD_KEY_GLOBAL = aesPasswordKey;
    }

    /**
     * Returns 0 without touching the database when the repository already points at the same URL,
     * user and password; the newly built data source is then discarded. Any difference, including
     * a changed password alone, reopens the repository. The cast assumes the repository was built
     * over a BasicDataSource.
     */
    protected int openConfigRepository() {
        BasicDataSource dataSource = createDataSource();
        if (configRepository == null) {
        	return doOpenConfigRepository(dataSource);
        } else {
            BasicDataSource previousDataSource = (BasicDataSource) configRepository.getDataSource();
        	if (!(StringUtils.equals(dataSource.getUrl(), previousDataSource.getUrl()) && StringUtils.equals(dataSource.getUsername(), previousDataSource.getUsername()) && StringUtils.equals(dataSource.getPassword(), previousDataSource.getPassword()))) {
        		return doOpenConfigRepository(dataSource);
        	}
        }
		return 0;
    }

	/**
	 * The raw connection test runs first, so an unreachable database (DB_CONNECTION_ERROR) is
	 * reported separately from a reachable database whose configuration store fails
	 * (CFG_CONNECTION_ERROR). If the first test fails, the previous repository is left in place.
	 */
	private int doOpenConfigRepository(BasicDataSource dataSource) {
		try {
            Connection con = dataSource.getConnection();
            con.close();
        } catch (Exception e) {
            addErrorMessage("config.db.connectionerror", e.getMessage());
            return InstallationErrorCodes.DB_CONNECTION_ERROR;
        }
        addInfoMessage("config.db.connected");
        try {
            configRepository = new DBSystemConfiguration(dataSource);
            // This call proves the configuration store answers. On failure the repository is set
            // to null, so the next openConfigRepository call builds a new one instead of comparing
            // against a broken one.
            configRepository.getLocalTime();
        } catch (Exception e) {
            addErrorMessage("config.db.cfg.connectionerror", e.getMessage());
            configRepository = null;
            return InstallationErrorCodes.CFG_CONNECTION_ERROR;
        }
        addInfoMessage("config.db.cfg.connected");
		return 0;
	}

}
