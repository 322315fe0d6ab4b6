/*
 * Checks that the host can run the installation and turns the user's properties file into an
 * InstallationConfig, signalling every failure by throwing a RuntimeException whose text comes
 * from MessageConstant. validateEnv inspects the operating system, the running Java major version
 * and the Tomcat entries in the Windows registry, and records the OS name on the config it is
 * given. validateInputsAndCreateInstallationConfig loads the properties, verifies the expected
 * keys through validatePropertyKeys, then reads each value, rejects empty ones and copies the rest
 * onto a fresh config. supportedMajorJavaVersion reduces a full Java version string to the major
 * number that the Java check compares against.
 */
package com.velrelin.capture.columbus.ws.silentinstaller;

import static com.velrelin.capture.columbus.ws.silentinstaller.MessageConstant.*;

import com.velrelin.capture.columbus.ws.base.utility.RegistryReader;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class for validate the details for the actual installation process
 * 
 *
 */
public class ValidatorDetails {

	private static final Logger logger = LogManager.getLogger(ValidatorDetails.class);
	/**
	 * Compared against the output of supportedMajorJavaVersion, so entries are bare major numbers,
	 * for example "8" for a runtime reporting "1.8.0_202".
	 */
	private static final List<String> supportedMajorJavaVersion = Arrays.asList("8");
	/**
	 * Each entry is appended to TOMCAT_REG_PATH to form one registry key. The backslash inside the
	 * entry separates the version folder from the service name.
	 */
	private static final List<String> supportedTomcatVersion = Arrays.asList("9.0\\Tomcat9");
	/**
	 * Ends with a backslash so that plain concatenation with an entry from supportedTomcatVersion
	 * yields a complete key path.
	 */
	private static final String TOMCAT_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Tomcat\\";
	private static final String DB_ORACLE = "ORACLE";
	private static final String DB_MSSQL = "MSSQL";
	private static final String OS_WINDOWS = "Windows";

	/**
	 * validate the pre-requisites for the installations
	 * 
	 * @param installationConfig installation config
	 */
	public static void validateEnv(InstallationConfig installationConfig) {

		// When os.name is empty or does not start with Windows (case ignored), the method returns
		// without running any check and without setting the OS on the config.
		String osName = System.getProperty("os.name");

		if (!ObjectUtils.isEmpty(osName)) {
			if(StringUtils.startsWithIgnoreCase(osName, OS_WINDOWS)) {

				// Stored before the Java and Tomcat checks, so the config already carries the OS
				// name if one of them throws.
				installationConfig.setOSEnvironment(osName);
				String javaV = supportedMajorJavaVersion(System.getProperty("java.version"));
				logger.info(JAVA_VERSION_AVABL_MSG.getMessage(javaV));
				// Only the major number matters. "1.8.0_202" passes as "8", while "11.0.2" reduces
				// to "11" and throws.
				if (!supportedMajorJavaVersion.contains(javaV)) {
					throw new RuntimeException(JAVA_VERSION_ERR_MSG.label);
				} else {
					logger.info(JAVA_VERSION_SUPPORT_ERR_MSG.label);
				}
				// Counts the supported Tomcat keys that report a non-empty Version value; exactly
				// one is required. With the single entry in supportedTomcatVersion the count can
				// only reach 0 or 1, so the multiple-version error can occur only if more entries
				// are added to that list.
				int totVersion = 0;
				for (String supTomcat : supportedTomcatVersion) {
					String tomcatRegKey = TOMCAT_REG_PATH + supTomcat; 
					logger.info(TOMCAT_TARGET_VERSION_MSG.getMessage(tomcatRegKey));
					String tomcatVer = RegistryReader.readRegistry(tomcatRegKey, "Version");
					logger.info(TOMCAT_REGISTRY_VERSION_MSG.getMessage(tomcatVer));
					// A null or empty registry value counts as not installed.
					if (!ObjectUtils.isEmpty(tomcatVer)) {
						totVersion += 1;
						logger.info(TOMCAT_REGISTRY_ENTRY_MSG.getMessage(tomcatVer));

					}
				}

				if (totVersion == 0) {
					throw new RuntimeException(TOMCAT_VERSION_ERR_MSG.label);
				}

				if (totVersion > 1) {
					throw new RuntimeException(MULTI_TOMCAT_VERSION_ERR_MSG.label);
				}
			}

		}
		 
	}
	
	/**
	 * Checks the expected keys one by one in a fixed order and throws on the first one that
	 * ConfigProperties.invalidPropertyKey rejects, so each run reports only one bad key. Both the
	 * MSSQL and the Oracle keys are checked whatever database.type says. The method returns true
	 * only after every check passes and never returns false.
	 */
	private static boolean validatePropertyKeys() {
		if (ConfigProperties.invalidPropertyKey("server.almdir")) {
			throw new RuntimeException(ALM_DIR_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("server.url")) {
			throw new RuntimeException(SERVER_URL_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("server.directory")) {
			throw new RuntimeException(SERVER_DIR_ERR_MSG.label);
		}
        if (ConfigProperties.invalidPropertyKey("database.type")) {
			throw new RuntimeException(DB_TYPE_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.mssql.host")) {
			throw new RuntimeException(MSSQL_HOST_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.mssql.port")) {
			throw new RuntimeException(MSSQL_PORT_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.mssql.username")) {
			throw new RuntimeException(MSSQL_USERNAME_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.mssql.password")) {
			throw new RuntimeException(MSSQL_PASSWORD_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.host")) {
			throw new RuntimeException(ORACLE_HOST_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.port")) {
			throw new RuntimeException(ORACLE_PORT_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.sid")) {
			throw new RuntimeException(ORACLE_SID_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.servicename")) {
			throw new RuntimeException(ORACLE_SERVICENAME_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.username")) {
			throw new RuntimeException(ORACLE_USERNAME_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("database.oracle.password")) {
			throw new RuntimeException(ORCALE_PASSWORD_KEY_ERR_MSG.label);
		}	
		if (ConfigProperties.invalidPropertyKey("authentication.type")) {
			throw new RuntimeException(AUTH_TYPE_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("internal.username")) {
			throw new RuntimeException(INTERNAL_USER_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("internal.password")) {
			throw new RuntimeException(INTERNAL_PASSWORD_KEY_ERR_MSG.label);
		}
		if (ConfigProperties.invalidPropertyKey("app.name")) {		
			throw new RuntimeException(APP_NAME_KEY_ERR_MSG.label);
		}
		return true;
	}


	

	/**
	 * validate each and every user providing property value and create the installation config
	 * 
	 * @param pName property file name
	 * 
	 * @return installtionConfig 
	 * 
	 */
	public static InstallationConfig validateInputsAndCreateInstallationConfig(String pName) {
		
		String server_directory;
		String server_url;
		String almDataDir;

		String database_type;

		String auth_type;
		String internal_uname;
		String internal_pwd;

		String app_name;

		// Loaded before the key checks and value reads below, all of which go through
		// ConfigProperties.
		ConfigProperties.loadProperties(pName);

		InstallationConfig installationConfig = new InstallationConfig();

		// Its result is ignored because a failure surfaces as an exception, which stops the method
		// before any value is read.
		validatePropertyKeys();

		// Each value follows the same pattern: read it, reject null or empty with
		// ObjectUtils.isEmpty, then store it. A value made only of spaces is not empty and passes.
		almDataDir = ConfigProperties.getProperty("server.almdir");
		if (ObjectUtils.isEmpty(almDataDir)) {
			throw new RuntimeException(ALM_DIR_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setAlmDataDir(almDataDir);

		server_url = ConfigProperties.getProperty("server.url");
		if (ObjectUtils.isEmpty(server_url)) {
			throw new RuntimeException(ALM_SERV_URL_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setServerUrl(server_url);

		server_directory = ConfigProperties.getProperty("server.directory");
		if (ObjectUtils.isEmpty(server_directory)) {
			throw new RuntimeException(ALM_SERV_DIR_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setServerDirectory(server_directory);

		database_type = ConfigProperties.getProperty("database.type");
		if (ObjectUtils.isEmpty(database_type)) {
			throw new RuntimeException(ALM_DB_TYPE_ERR_EMPTY_MSG.label);
		}
		installationConfig.setDatabaseType(database_type) ;

		// Matched case-insensitively, so "mssql" and "Oracle" both work. Any other non-empty type
		// skips both branches, and no database fields are set, without an error.
		if (DB_MSSQL.equalsIgnoreCase(database_type)) {
			String msHost = ConfigProperties.getProperty("database.mssql.host");
			if (ObjectUtils.isEmpty(msHost)) {
				throw new RuntimeException(ALM_MSSQL_HOST_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbMsSqlHost(msHost);
			String msPort = ConfigProperties.getProperty("database.mssql.port");
			if (ObjectUtils.isEmpty(msPort)) {
				throw new RuntimeException(ALM_MSSQL_PORT_VAL_EMPTY_ERR_MSG.label);
			}
			System.out.println(msPort);		
			installationConfig.setDbMsSqlPort(msPort);
			String msUserName = ConfigProperties.getProperty("database.mssql.username");
			if (ObjectUtils.isEmpty(msUserName)) {
				throw new RuntimeException(ALM_MSSQL_UNAME_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbMsSqlUserName(msUserName);
			String msPassword = ConfigProperties.getProperty("database.mssql.password");
			if (ObjectUtils.isEmpty(msPassword)) {
				throw new RuntimeException(ALM_MSSQL_PWD_VAL_EMPTY_ERR_MSG.label);
			}			
			installationConfig.setDbMsSqlUserPassword(msPassword);
		} else if (DB_ORACLE.equalsIgnoreCase(database_type)) {
			String orHost = ConfigProperties.getProperty("database.oracle.host");
			if (ObjectUtils.isEmpty(orHost)) {
				throw new RuntimeException(ALM_ORA_HOST_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbOracleHost(orHost);
			String oPort = ConfigProperties.getProperty("database.oracle.port");
			if (ObjectUtils.isEmpty(oPort)) {
				throw new RuntimeException(ALM_ORA_PORT_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbOraclePort(oPort);
			String orSID = ConfigProperties.getProperty("database.oracle.sid");
			String orServName = ConfigProperties.getProperty("database.oracle.servicename");
			// At least one of SID and service name must be present. When both are given, the SID
			// is stored and the service name is dropped.
			if (ObjectUtils.isEmpty(orSID) && ObjectUtils.isEmpty(orServName)) {
				throw new RuntimeException(ALM_ORA_SID_SERV_VAL_EMPTY_ERR_MSG.label);
			}
			if(!ObjectUtils.isEmpty(orSID)) {
				installationConfig.setDbOracleSID(orSID);
			} else {
				installationConfig.setDbOracleServiceName(orServName);
			}			
			
			String oUsername = ConfigProperties.getProperty("database.oracle.username");
			if (ObjectUtils.isEmpty(oUsername)) {
				throw new RuntimeException(ALM_ORA_UNAME_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbOracleUserName(oUsername);
			String oPassword = ConfigProperties.getProperty("database.oracle.password");
			if (ObjectUtils.isEmpty(oPassword)) {
				throw new RuntimeException(ALM_ORA_PWD_VAL_EMPTY_ERR_MSG.label);
			}
			installationConfig.setDbOraclePassword(oPassword);
		}

		// Only presence is checked, so any value is accepted. The internal username and password
		// are required whichever type is chosen.
		auth_type = ConfigProperties.getProperty("authentication.type");
		if (ObjectUtils.isEmpty(auth_type)) {
			throw new RuntimeException(ALM_AUTH_TYPE_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setAuthenticationType(auth_type);

		internal_uname = ConfigProperties.getProperty("internal.username");
		if (ObjectUtils.isEmpty(internal_uname)) {
			throw new RuntimeException(ALM_INTRL_USR_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setInternalUserName(internal_uname);
		internal_pwd = ConfigProperties.getProperty("internal.password");
		if (ObjectUtils.isEmpty(internal_pwd)) {
			throw new RuntimeException(ALM_INTRL_PWD_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setInternalPassword(internal_pwd);

		app_name = ConfigProperties.getProperty("app.name");
		if (ObjectUtils.isEmpty(app_name)) {
			throw new RuntimeException(ALM_APP_NAME_VAL_EMPTY_ERR_MSG.label);
		}
		installationConfig.setAppName(app_name);

		return installationConfig;

	}


	/**
	 * @param version java version name
	 * 
	 * @return the major java version
	 */
	public static String supportedMajorJavaVersion(String version) {
		// Splits on literal dots, so "1.8.0_202" gives ["1", "8", "0_202"] and a version without
		// dots such as "17" gives ["17"].
		String[] arrOfStr = version.split("\\.");
		String result = arrOfStr[0];
		// A leading "1" marks the older 1.x numbering, where the major number is the second
		// component, so "1.8.0_202" yields "8". A version such as "11.0.2" yields "11" directly
		// from the first component.
		if (result.equals("1")) {
			result = version.split("\\.")[1];
		}
		return result;
	}

}
