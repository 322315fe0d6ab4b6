/*
 * Mutable holder for everything the silent installer collects: the target directories and URL,
 * MSSQL or Oracle connection details, authentication choices and results produced later in the
 * run. InstallerOperation reads these values to copy files, build the data source, authenticate
 * and fill the config templates. It also writes back into this object: the opened data source and
 * the generated key are stored here for later steps. Nothing is validated, so any field may still
 * be null when it is read.
 */
package com.velrelin.capture.columbus.ws.silentinstaller;

import org.apache.commons.dbcp2.BasicDataSource;

public class InstallationConfig {

    /** Alm Server details */
    private String  almDataDir;
    private String  serverUrl;
    /**
     * Root of the server installation; the webapp is copied under webapps/ALM here, and the filled
     * config files go to webapps/ALM/WEB-INF/conf below it.
     */
    private String  serverDirectory;

    /** MsSql Details */
    private String  databaseType;
    private String  dbMsSqlHost;
    private String  dbMsSqlPort;
    private String  dbMsSqlUserName;
    private String  dbMsSqlUserPassword;

    /** Oracle Details */

    private String  dbOracleHost;
    private String  dbOraclePort;
    /**
     * SID and service name are each applied only when non-empty, and the service name is applied
     * second, so it wins when both are set. When neither is set, no driver or URL is set on the
     * data source.
     */
    private String  dbOracleSID;
    private String  dbOracleServiceName;
    private String  dbOracleUserName;
    private String  dbOraclePassword;

    /** Authentication Type */
    private String  authenticationType;
    /**
     * Consulted only when the authentication type equals Internal ignoring case.
     */
    private String  internalUserName;
    private String  internalPassword;

    private String  appName;

    /**
     * Filled by doDatabaseConnection only after the repository opens with result 0; while null,
     * writeConfigFilesInDestionation leaves out the db.driver, db.url, db.user and
     * db.password.encrypted placeholders.
     */
    private BasicDataSource basicDs;

    /**
     * Replaced each time the config files are written, with the Base64 text of a newly generated
     * 128-bit AES key after its bytes are reordered; the database password in the templates is
     * encrypted with that same key.
     */
    private String  aesPasswordKey;

    private String  OSEnvironment;

    public String getOSEnvironment() {
        return OSEnvironment;
    }

    public void setOSEnvironment(String OSEnvironment) {
        this.OSEnvironment = OSEnvironment;
    }

    public String getAesPasswordKey() {
        return aesPasswordKey;
    }

    public void setAesPasswordKey(String aesPasswordKey) {
        this.aesPasswordKey = aesPasswordKey;
    }

    public BasicDataSource getBasicDs() {
        return basicDs;
    }

    public void setBasicDs(BasicDataSource basicDs) {
        this.basicDs = basicDs;
    }

    /**
     * Leaves every field null; the setters are the only way to fill them.
     */
    public InstallationConfig() {

    }

    public String getAlmDataDir() {
        return almDataDir;
    }

    public void setAlmDataDir(String almDataDir) {
        this.almDataDir = almDataDir;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerDirectory() {
        return serverDirectory;
    }

    public void setServerDirectory(String serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDbMsSqlHost() {
        return dbMsSqlHost;
    }

    public void setDbMsSqlHost(String dbMsSqlHost) {
        this.dbMsSqlHost = dbMsSqlHost;
    }

    public String getDbMsSqlPort() {
        return dbMsSqlPort;
    }

    public void setDbMsSqlPort(String dbMsSqlPort) {
        this.dbMsSqlPort = dbMsSqlPort;
    }

    public String getDbMsSqlUserName() {
        return dbMsSqlUserName;
    }

    public void setDbMsSqlUserName(String dbMsSqlUserName) {
        this.dbMsSqlUserName = dbMsSqlUserName;
    }

    public String getDbMsSqlUserPassword() {
        return dbMsSqlUserPassword;
    }

    public void setDbMsSqlUserPassword(String dbMsSqlUserPassword) {
        this.dbMsSqlUserPassword = dbMsSqlUserPassword;
    }

    public String getDbOracleHost() {
        return dbOracleHost;
    }

    public void setDbOracleHost(String dbOracleHost) {
        this.dbOracleHost = dbOracleHost;
    }

    public String getDbOraclePort() {
        return dbOraclePort;
    }

    public void setDbOraclePort(String dbOraclePort) {
        this.dbOraclePort = dbOraclePort;
    }

    public String getDbOracleSID() {
        return dbOracleSID;
    }

    public void setDbOracleSID(String dbOracleSID) {
        this.dbOracleSID = dbOracleSID;
    }

    public String getDbOracleServiceName() {
        return dbOracleServiceName;
    }

    public void setDbOracleServiceName(String dbOracleServiceName) {
        this.dbOracleServiceName = dbOracleServiceName;
    }

    public String getDbOracleUserName() {
        return dbOracleUserName;
    }

    public void setDbOracleUserName(String dbOracleUserName) {
        this.dbOracleUserName = dbOracleUserName;
    }

    public String getDbOraclePassword() {
        return dbOraclePassword;
    }

    public void setDbOraclePassword(String dbOraclePassword) {
        this.dbOraclePassword = dbOraclePassword;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getInternalUserName() {
        return internalUserName;
    }

    public void setInternalUserName(String internalUserName) {
        this.internalUserName = internalUserName;
    }

    public String getInternalPassword() {
        return internalPassword;
    }

    public void setInternalPassword(String internalPassword) {
        this.internalPassword = internalPassword;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
