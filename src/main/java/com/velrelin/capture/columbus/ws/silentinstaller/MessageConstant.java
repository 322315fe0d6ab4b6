/*
 * Central catalogue of the installer's log and error texts, grouped by validation, file
 * operations, property keys, property values and installation status. Each constant keeps its text
 * in label and the number of positional placeholders that text expects. Fixed texts are read
 * straight from label, as ValidatorDetails does when it builds exception messages. Texts with %1$s
 * or %2$s slots go through getMessage, which checks the argument count before formatting.
 */
package com.velrelin.capture.columbus.ws.silentinstaller;

import java.util.Arrays;

/**
 * Enum-based log message repository
 * 
 *
 */
public enum MessageConstant {

	//Validator message constants
	PORP_FILE_LOAD_ERR_MSG("Error occurred during loading the properties file.  "),
	/**
	 * Constants built with a leading count use the two-argument constructor. The count must equal
	 * the highest %n$s index in the text, because getMessage compares the caller's argument count
	 * against it.
	 */
	JAVA_VERSION_AVABL_MSG(1, "Java version : %1$s. "),
	JAVA_VERSION_ERR_MSG( "Please use Java 8."),
	JAVA_VERSION_SUPPORT_ERR_MSG( "Supported Java version found. "),
	TOMCAT_TARGET_VERSION_MSG(1, "Tomcat server's target version : %1$s. "),
	TOMCAT_REGISTRY_VERSION_MSG(1, "Tomcat server's registry version : %1$s. "),
	TOMCAT_REGISTRY_ENTRY_MSG(1, "Tomcat server's registry entry : %1$s. "),
	TOMCAT_VERSION_ERR_MSG( "Supported Tomcat version not found. "),
	MULTI_TOMCAT_VERSION_ERR_MSG( "Multiple Tomcat versions installed in the systrem. Please use only supported version. "),
	ENVIRONMENT_PATH_UPDATE_ERR_MSG("Unable to update the systems PATH environment - please add manually to your PATH! "),
	ENVIRONMENT_PATH_UPDATE_SUCCESS_MSG( "Systems PATH environment update successfully. "),
	ENVIRONMENT_PATH_UPDATE_EXIT_CODE_MSG( "Exit Code after set environment variable. "),
	ALM_CONFIG_TEMPLATE_MISSING_ERR_MSG ( "ALM config template(s) file missing. "),


	//File Operation Status Messages
	FILE_COPY_START_MSG( 2,"Starting copy from %1$s to %2$s. "),
	DIR_CREATION_SUCCESS_MSG( 1, "Directory has been created successfully : %1$s. "),
	FILE_COPY_SUCCESS_MSG ( 1, "File '%1$s' has been copied. "),
	FILE_SKIP_MSG( 1, "File '%1$s' has been skipped. "),
	EXISTING_DESTINATION_DELETE_MSG( 1, "Destination '%1$s' already exists. Deleting... "),
	FILE_COPY_OP_SUCCESS_MSG( "File copy operation has been completed successfully. "),
	PARENT_DIR_CREATION_SUCCESS_MSG( 1, "Parent directory has been created successfully : %1$s. "),
	FILE_DEL_SUCCESS_MSG( 1, "File '%1$s' has been deleted. "),
	DIR_DEL_SUCCESS_MSG( 1, "Directory '%1$s' has been deleted. "),


	//Property Validation Error Message
	ALM_DIR_KEY_ERR_MSG( "Use proper format for the key of ALM data directory in the property file , i.e server.almdir. "),
	SERVER_URL_KEY_ERR_MSG( "Use proper format for the key of ALM Server URL in the property file , i.e server.url. "),
	SERVER_DIR_ERR_MSG( "Use proper format for the key of ALM Server URL in the property file , i.e server.directory. "),
	DB_TYPE_KEY_ERR_MSG( "Use proper format for the key of database type in the property file , i.e database.type.  "),
	MSSQL_HOST_KEY_ERR_MSG( "Use proper format for the key of MSSQL server's host in the property file , i.e database.mssql.host. "),
	MSSQL_PORT_KEY_ERR_MSG( "Use proper format for the key of MSSQL server's port in the property file , i.e database.mssql.port. "),
	MSSQL_USERNAME_KEY_ERR_MSG( "Use proper format for the key of MSSQL server's username in the property file , i.e database.mssql.username. "),
	MSSQL_PASSWORD_KEY_ERR_MSG( "Use proper format for the key of MSSQL server's password in the property file , i.e database.mssql.password. "),
	ORACLE_HOST_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's host in the property file , i.e database.oracle.host. "),
	ORACLE_PORT_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's port in the property file , i.e database.oracle.port. "),
	ORACLE_SID_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's sid in the property file , i.e database.oracle.sid. "),
	ORACLE_SERVICENAME_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's servicename in the property file , i.e database.oracle.servicename. "),
	ORACLE_USERNAME_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's username in the property file , i.e database.oracle.username. "),
	ORCALE_PASSWORD_KEY_ERR_MSG( "Use proper format for the key of ORACLE server's password in the property file , i.e database.oracle.password. "),
	AUTH_TYPE_KEY_ERR_MSG( "Use proper format for the key of authentication type in the property file , i.e authentiocation.type. "),
	INTERNAL_USER_KEY_ERR_MSG( "Use proper format for the key of internal user in the property file , i.e internal.username. "),
	INTERNAL_PASSWORD_KEY_ERR_MSG( "Use proper format for the key of internal password in the property file , i.e internal.password. "),
	APP_NAME_KEY_ERR_MSG( "Use proper format for the key of app name in the property file , i.e app.name. "),


	//Property Value Error Message
	ALM_DIR_VAL_EMPTY_ERR_MSG( "'server.almdir' is empty.Please provide appropriate value."),
	ALM_SERV_URL_VAL_EMPTY_ERR_MSG( "'server.url' is empty.Please provide appropriate value."),
	ALM_SERV_DIR_VAL_EMPTY_ERR_MSG( "'server.directory' is empty.Please provide appropriate value."),
	ALM_DB_TYPE_ERR_EMPTY_MSG( "'database.type' is empty.Please provide appropriate value."),
	ALM_MSSQL_HOST_VAL_EMPTY_ERR_MSG( "'database.mssql.host' is empty.Please provide appropriate value."),
	ALM_MSSQL_PORT_VAL_EMPTY_ERR_MSG( "'database.mssql.port' is empty.Please provide appropriate value."),
	ALM_MSSQL_UNAME_VAL_EMPTY_ERR_MSG( "'database.mssql.username' is empty.Please provide appropriate value. "),
	ALM_MSSQL_PWD_VAL_EMPTY_ERR_MSG( "'database.mssql.password' is empty.Please provide appropriate value."),
	ALM_ORA_HOST_VAL_EMPTY_ERR_MSG( "'database.oracle.host' is empty.Please provide appropriate value."),
	ALM_ORA_PORT_VAL_EMPTY_ERR_MSG( "'database.oracle.port' is empty.Please provide appropriate value. "),
	/**
	 * Unlike its neighbours, this text covers two keys, matching the rule that an Oracle setup
	 * needs only one of SID or service name.
	 */
	ALM_ORA_SID_SERV_VAL_EMPTY_ERR_MSG( "'Either database.oracle.sid' or 'database.oracle.servicename' is needed.Please provide appropriate value."),
	ALM_ORA_UNAME_VAL_EMPTY_ERR_MSG( "'database.oracle.username' is empty. Please provide appropriate value."),
	ALM_ORA_PWD_VAL_EMPTY_ERR_MSG( "'database.oracle.password' is empty. Please provide appropriate value."),
	ALM_AUTH_TYPE_VAL_EMPTY_ERR_MSG( "'authentication.type' is empty.Please provide eithe 'internal' or 'LDAP' value. "),
	ALM_INTRL_USR_VAL_EMPTY_ERR_MSG( "'internal.username' is empty. Please provide appropriate value. "),
	ALM_INTRL_PWD_VAL_EMPTY_ERR_MSG( "'internal.password' is empty. Please provide appropriate value. "),
	ALM_APP_NAME_VAL_EMPTY_ERR_MSG( "'app.name' is empty.Please provide appropriate value. "),
	ALM_DB_CONN_ERR_MSG( "Exception in database connection establishment.Please check all database parameters and the credentials. "),
	ALM_FILE_READ_ERR_MSG( "File reading error during configuration files gereration. "),
	ALM_FILE_WRITE_ERR_MSG( "File writing error during configuration files gereration in. "),
	ALM_FILE_COPY_ERR_MSG( "Exception occured during file copying. "),
	ALM_ENCRYPT_KEY_GEN_ERR_MSG( "Encryption key generation exception. "),
	ALM_DB_PWD_ENCRYPT_ERR_MSG( "Exception during database password encryption. "),
	ALM_DB_CREATE_ERR_MSG("Unable to create Database Tables."),
	ALM_CENTRAL_EXP_MSG( "Installation process terminated due to an exception. "),
	ALM_WRITE_CONFIG_FILES_ERR_MSG( "An exception occurred during writing the configure intented directory. "),

	//Installation Status Message
	ALM_INSTALL_START_MSG( "Stating the installation process. "),
	ALM_MSSQL_DB_CONN_SUCCESS_MSG( "MSSQL Database is connected successfully. "),
	ALM_ORACLE_DB_CONN_SUCCESS_MSG( "Oracle Database is connected successfully. "),
	ALM_WRITE_CONFIG_FILES_SUCCESS_MSG( "Successfully configure file written in the intented directory. "),
	ALM_SIMPLE_AUTH_PROCE_START_MSG( "Simple Authentication started... "),
	ALM_SIMPLE_AUTH_PROCE_END_MSG( "Simple Authentication has been completed successfully. "),
	ALM_SILENT_INSTALLATION_SUCCESS_MSG( "ALM 24.1 - installation completed successfully. ");




	/**
	 * Raw message text, public and final so callers can use it directly when no formatting is
	 * needed. Texts with placeholders that are read this way keep their literal %1$s markers.
	 */
	public final String label;
	/**
	 * Expected number of format arguments. Constants built with the one-argument constructor leave
	 * it at the default 0.
	 */
	private int parametersRequired;


	/**
	 * Used for fixed messages, where parametersRequired stays 0. getMessage() with no arguments
	 * then passes the label through String.format, which leaves it unchanged as long as the text
	 * holds no % sequences.
	 */
	MessageConstant(String label) {
		this.label = label;
	}

	/**
	 * Used for templated messages; the count is stored alongside the text and never changes
	 * afterwards.
	 */
	MessageConstant(int parametersRequired, String label) {
		this.label = label;
		this.parametersRequired = parametersRequired;
	}

	/**
	 * Formats the label with the given arguments when their count matches parametersRequired
	 * exactly. On a mismatch it still returns a string rather than failing, wrapping a best-effort
	 * formatting inside a notice about the mismatch.
	 */
	public String getMessage(Object... replacement) {
		// An exact match is required, so zero arguments on a fixed message and one argument on a
		// one-slot message both take this path.
		if (replacement.length == parametersRequired) {
			return String.format(this.label, replacement);
		}

		// Arrays.copyOf pads missing arguments with null and drops surplus ones, so the inner
		// format always sees exactly parametersRequired values. For example,
		// JAVA_VERSION_AVABL_MSG.getMessage() becomes a notice ending in "Java version : null. ",
		// and FILE_SKIP_MSG.getMessage("a", "b") keeps only "a".
		return String.format("Unable to format Dynamic Log Properly due to mismatch of parameters passed. Partially formatted Message: %s",
				String.format(this.label, Arrays.copyOf(replacement, parametersRequired)));

	}
}
