package com.velrelin.capture.columbus.ws.silentinstaller;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.base.utility.crypt.AESEncrypter;
import com.velrelin.capturems.base.utility.crypt.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static installer steps. Most failures are rethrown as RuntimeException carrying a
 * MessageConstant label, usually without the original cause.
 */
public class InstallerOperation {

    private static final Logger             logger = LogManager.getLogger(InstallerOperation.class);
    
    protected DBSystemConfiguration         configRepository;
    
    /**
     * This method use for copy the file and folder from installer folder
     * to particular/selected server directory
     * @return true when the files were copied
     */
    public static boolean copyFiles(InstallationConfig config) {
        try {
            String serverDirectory = config.getServerDirectory();

            logger.info("File copying started........");
            
            //Copy files and folders in "server" folder.
            FileCopyUtility.copyFilesAndFolders("./server", config.getAlmDataDir()); 
            
            //Copy files and folders in "webapp" folder.
            FileCopyUtility.copyFilesAndFolders("./webapp", config.getServerDirectory() + "/webapps/ALM");
            FileCopyUtility.copyFilesAndFolders("./webapp/packages", serverDirectory + "/webapps/ALM/packages");
            FileCopyUtility.copyFilesAndFolders("./webapp/WEB-INF/classes",serverDirectory + "/webapps/ALM/WEB-INF/classes");

            //These files will not be copied
            List<String> excludedFiles = Arrays.asList("alm-config.xml", "alm-config-db-test.xml");
            // The excluded names are skipped only for this conf copy. writeConfigFile later writes
            // alm-config.xml into this same directory from its template.
            FileCopyUtility.copyFilesAndFolders("./webapp/WEB-INF/conf",serverDirectory + "/webapps/ALM/WEB-INF/conf", excludedFiles);
            
            FileCopyUtility.copyFilesAndFolders("./webapp/WEB-INF/lib", serverDirectory + "/webapps/ALM/WEB-INF/lib");
            FileCopyUtility.copyFilesAndFolders("./webapp/WEB-INF/web.xml", serverDirectory + "/webapps/ALM/WEB-INF/web.xml");
            // The target is WEB-INF/config.json, not the webapp root.
            FileCopyUtility.copyFilesAndFolders("./webapp/config.json", serverDirectory + "/webapps/ALM/WEB-INF/config.json");

            logger.info("File copying finished........");

            return true;
        } 
        catch (Exception e) {
            logger.error(e.getMessage());
            throw new RuntimeException(MessageConstant.ALM_FILE_COPY_ERR_MSG.label);
        }
    }
    
    /**
     * This method use for getting the required connection details from UI
     * and creates the data source for making the connection
     * @return true if the config repository could be opened
     */
    public static boolean doDatabaseConnection(InstallationConfig config) {

        try {

            final BasicDataSource dataSource = createDataSource(config);
            final InstallerOperation installerOperation = new InstallerOperation();
            // Returns 0 on success and 12 on failure. Any non-zero value falls through to return
            // false without storing the data source.
            int globalSettings = installerOperation.openConfigRepository(dataSource);

            // Any database type other than MSSQL is logged as Oracle.
            if (globalSettings == 0) {
                if ("MSSQL".equalsIgnoreCase(config.getDatabaseType())) {
                    logger.info(MessageConstant.ALM_MSSQL_DB_CONN_SUCCESS_MSG.label);
                } else {
                    logger.info(MessageConstant.ALM_ORACLE_DB_CONN_SUCCESS_MSG.label);
                }

                // writeConfigFilesInDestionation reads this data source back to fill in the db.*
                // placeholders.
                config.setBasicDs(dataSource);
                return true;
            }
        } catch (Exception e) {
            throw new RuntimeException(MessageConstant.ALM_DB_CONN_ERR_MSG.label);
        }
        return false;
    }
    
    /**
     * Generates the AES key and writes the config files from their templates
     * into the server directory.
     * @param config
     * @throws IOException
     */
    public static void writeConfigFilesInDestionation(InstallationConfig config) throws IOException {
        
        SecretKey key = null;
        String encryptPwd = null;
        String keyEncoded = null;

        //Key Generation - Logic
        try {
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            // 128 bits gives a 16-byte encoded key.
            keygen.init(128);
            key = keygen.generateKey();
            // A fresh key is made on each call. The same key encrypts the database password below,
            // so the stored aes.key and the encrypted password always come from the same run.
            keyEncoded = transformKeyOnEncryption(key);
            config.setAesPasswordKey(keyEncoded);
        } catch (Exception e) {
            throw new RuntimeException(MessageConstant.ALM_ENCRYPT_KEY_GEN_ERR_MSG.label);
        }

        // Config File placeholder Map filling
        String[] fileNames = new String[] { "alm-config.xml", "alm-config-db.xml" };
        BasicDataSource basicDs = null;

        final Map<String, String> map = new HashMap<>();
        // Without a stored data source, the db.* entries stay out of the map and their
        // placeholders remain unreplaced in the written files.
        if (null != config.getBasicDs()) {
            basicDs = config.getBasicDs();
            try {
                AESEncrypter encrypter = new AESEncrypter(key);
                encryptPwd = encrypter.encrypt(basicDs.getPassword());
            } catch (Exception e) {
                throw new RuntimeException(MessageConstant.ALM_DB_PWD_ENCRYPT_ERR_MSG.label);
            }
            // Adding config file properties in a map.
            map.put("db.driver", basicDs.getDriverClassName());
            map.put("db.url", basicDs.getUrl());
            map.put("db.user", basicDs.getUsername());
            map.put("db.password.encrypted", encryptPwd);
        }
        // Placeholders in a template have the form {key}, for example "{aes.key}".
        map.put("aes.key", keyEncoded);
        map.put("settings.dataDirectory", config.getAlmDataDir());
        String serverUrl = config.getServerUrl();
        map.put("settings.serverBaseURL", serverUrl);

        // Writing config files in Destination dir.
        for (String filename : fileNames) {
            InputStream inputStream = null;
            try {
                // The template is loaded from the classpath, for example
                // "alm-config.xml.template", and the output keeps the name without ".template".
                String fileName = filename + ".template";
                inputStream = InstallerOperation.class.getClassLoader().getResourceAsStream(fileName);

                if (inputStream == null) {
                    throw new RuntimeException(MessageConstant.ALM_CONFIG_TEMPLATE_MISSING_ERR_MSG.label);
                }
                // writeConfigFile only ever returns 0. Its failures arrive as exceptions, which
                // are logged and rethrown below.
                if (0 == writeConfigFile(config.getServerDirectory(), map, inputStream, filename)) {
                    logger.info(MessageConstant.ALM_WRITE_CONFIG_FILES_SUCCESS_MSG.label);
                }
            } catch (Exception e) {
                logger.error(MessageConstant.ALM_WRITE_CONFIG_FILES_ERR_MSG.label, e);
                throw new RuntimeException(MessageConstant.ALM_WRITE_CONFIG_FILES_ERR_MSG.label, e);
            } finally {
                if (inputStream != null) {
                    // writeConfigFile already closes the stream quietly. This close covers an
                    // exception thrown before that call.
                    inputStream.close();
                }
            }
        }
    }
    
    /**
     * This method is used doing the authentication in Config page
     * @param config
     */
    public static void doAuthentication(InstallationConfig config) {
        
        // The match is case-insensitive. LDAP only logs, and any other value does nothing.
        if ("Internal".equalsIgnoreCase(config.getAuthenticationType())) {
            logger.info(MessageConstant.ALM_SIMPLE_AUTH_PROCE_START_MSG.label);
            ConfigSimpleAuthentication.doSimpleAuthentication(config);
            logger.info(MessageConstant.ALM_SIMPLE_AUTH_PROCE_END_MSG.label);
        } else if ("LDAP".equalsIgnoreCase(config.getAuthenticationType())) {
            logger.info("LDAP Authentication started...");
            logger.info("LDAP Authentication ended...");
        }
    }

    /**
     * This method used for adding 64-bit library path incase of windows installation
     * @param config
     * @return true when the path update tool has run
     */
    public static boolean setEnvironmentVariableWindows(InstallationConfig config) {
        
        int exitingVal;
        // Uses Windows separators. For example, almDataDir "C:\alm" gives "C:\alm\lib\win64".
        final String libDir = "\\lib\\win64";
        try {
            String libPath = config.getAlmDataDir() + libDir;
            System.getenv("PATH");
            ProcessBuilder envSetting = new ProcessBuilder("./installer/lib/SilentPathUpdate.exe", libPath);
            Process p = envSetting.start();
            // Blocks until the tool exits. The exit code is only logged, so a non-zero code still
            // returns true.
            exitingVal = p.waitFor();
            logger.info(MessageConstant.ENVIRONMENT_PATH_UPDATE_EXIT_CODE_MSG.label + exitingVal);
            logger.info(MessageConstant.ENVIRONMENT_PATH_UPDATE_SUCCESS_MSG.label);
            return true;
        } 
        catch (IOException | InterruptedException e) {
            logger.error(e.getMessage());
            throw new RuntimeException(MessageConstant.ENVIRONMENT_PATH_UPDATE_ERR_MSG.label);
        }
    }
    
    /**
     * Creates the data source for the MsSql or Oracle DB
     * @param config
     * @return
     */
    protected static BasicDataSource createDataSource(final InstallationConfig config) {

        final BasicDataSource dataSource = new BasicDataSource();
        if ("MSSQL".equalsIgnoreCase(config.getDatabaseType())) {
            dataSource.setDriverClassName(SQLServerDriver.class.getName());
            // The URL has no database name, so the login's default database is used.
            dataSource.setUrl("jdbc:sqlserver://" + config.getDbMsSqlHost() + ":" + config.getDbMsSqlPort());
            dataSource.setUsername(config.getDbMsSqlUserName());
            dataSource.setPassword(config.getDbMsSqlUserPassword());
        } else {
            if (config.getDbOracleSID() != null && config.getDbOracleSID().length() > 0) {
                dataSource.setDriverClassName(OracleDriver.class.getName());
                dataSource.setUrl("jdbc:oracle:thin:@" + config.getDbOracleHost() + ":" + config.getDbOraclePort() + ":" + config.getDbOracleSID());
            }
            if (config.getDbOracleServiceName() != null && config.getDbOracleServiceName().length() > 0) {
                dataSource.setDriverClassName(OracleDriver.class.getName());
                dataSource.setUrl("jdbc:oracle:thin:@" + config.getDbOracleHost() + ":" + config.getDbOraclePort() + "/" + config.getDbOracleServiceName());
            }
            dataSource.setUsername(config.getDbOracleUserName());
            dataSource.setPassword(config.getDbOraclePassword());
        }

        return dataSource;
    }
    
    /**
     * Open the config repository to retrieve/change global settings
     *
     * @param dataSource
     * @return 0 - success
     */
    protected int openConfigRepository(final BasicDataSource dataSource) {

        // For reuse, only the URL, username and password are compared. A changed driver class
        // alone does not reopen the repository.
        if (configRepository == null) {
            return doOpenConfigRepository(dataSource);
        }

        // If the repository is defined, check to see if the name, username, and password
        // match and if they do, then simply return success.  But, if they don't the reopen
        // the repository with new name, username, and password
        final BasicDataSource defaultDataSource = (BasicDataSource) configRepository.getDataSource();
        if (StringUtils.equals(dataSource.getUrl(), defaultDataSource.getUrl()) && StringUtils.equals(dataSource.getUsername(), defaultDataSource.getUsername())
                        && StringUtils.equals(dataSource.getPassword(), defaultDataSource.getPassword())) {
            return 0;
        } else {
            return doOpenConfigRepository(dataSource);
        }
    }
    
    /**
     * This method used to write the given key-value pair properties in the configuration file. 
     * @param serverDirectory
     * @param config
     * @param inputStream
     * @param targetFileName
     * @return 0 - success
     */
    @SuppressWarnings("null")
    protected static int writeConfigFile(String serverDirectory, final Map<String, String> config, final InputStream inputStream, final String targetFileName) {

        String content = null;

        try {
            // Reads the stream with the platform default charset.
            content = IOUtils.toString(inputStream);
        } catch (final IOException e) {
            throw new RuntimeException(MessageConstant.ALM_FILE_READ_ERR_MSG.label);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        for (final Map.Entry<String, String> entry : config.entrySet()) {
            // A null value leaves its placeholder untouched, because StringUtils.replace returns
            // the text unchanged when the replacement is null.
            content = StringUtils.replace(content, '{' + entry.getKey() + '}', entry.getValue());
        }

        try {
            // FileUtils creates missing parent directories and writes with the platform default
            // charset.
            FileUtils.writeStringToFile(new File(serverDirectory + "/webapps/ALM/WEB-INF/conf/" + targetFileName), content);
            logger.info(String.format("File writing in - %s/webapps/ALM/WEB-INF/conf/%s.....", serverDirectory, targetFileName));
        } catch (IOException e) {
            logger.error("ERROR:  File writing error in - " + serverDirectory + "/webapps/ALM/WEB-INF/conf/" + targetFileName + " due to " + e.getMessage());
            throw new RuntimeException(MessageConstant.ALM_FILE_READ_ERR_MSG.label);
        }

        return 0;
    }
    
    /**
     * Tests the connection and opens the config repository.
     * @param dataSource
     * @return 0 - success, 12 - the repository could not be opened
     */
    private int doOpenConfigRepository(final BasicDataSource dataSource) {
        
        Connection connection = null;
        try 
        {
           // A failed connection is only logged here. Success is decided by the repository check
           // below.
           connection = dataSource.getConnection();
        } catch (Exception e) {
            logger.error(e.getMessage());
         
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch(SQLException e) {
                e.getMessage();
            }
        }
        
        try {
            // getLocalTime on the new repository is the real validity test. Any exception from it
            // yields 12.
            configRepository = new DBSystemConfiguration(dataSource);

            // Simple check to ensure that the configuration repository is valid
            configRepository.getLocalTime();
        } catch (Exception e) {
            // Cleared so the next openConfigRepository call opens again instead of comparing
            // against a broken repository.
            configRepository = null;
            return 12;
        }
        return 0;
    }
    
    
    // Encodes each key byte together with its index, sorts them and returns the result as Base64
    @SuppressWarnings("resource")
    private static String transformKeyOnEncryption(SecretKey key) throws IOException {
        final byte[] encoded = key.getEncoded();
        short[] v = new short[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is the index in the high byte and the key byte in the low byte. For
            // example, index 3 with byte 0xA7 gives 0x03A7.
            final int b = (int) encoded[i] & 0xff;
            v[i] = (short) (i << 8 | b);
        }
        // Because the index sits in the high byte, sorting keeps the entries in key order.
        Arrays.sort(v);

        DataOutputStream dos = null;
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            // The layout is a 4-byte count followed by 2 big-endian bytes per entry. A 16-byte key
            // gives 4 + 32 = 36 bytes before Base64 encoding.
            dos.writeInt(v.length);
            for (short asV : v) {
                dos.writeShort(asV);
            }
            dos.flush();
            return new String(Base64Coder.encode(os.toByteArray()));
        } finally {
            dos.close();
        }
    }
}
