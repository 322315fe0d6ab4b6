package com.velrelin.capture.columbus.ws.installation;

/**
 * Return codes of InstallationTask.execute(). 0 is success. Values are grouped: 10s for
 * configuration, 20s for authentication and authorization, 30s for the distiller. The runner uses
 * negative values for its own failures.
 */
public interface InstallationErrorCodes {
  int SUCCESS = 0;
  /**
   * otherwise unspecified error occurred or the exit code of an invoked not executed task cannot be determined.
   */
  int UNKNOWN_ERROR = 1;

  /**
   * Returned when checkNotNull rejects a setting.
   */
  int MISSING_MANDATORY_SETTING = 2;
  /**
   * something went wrong in reading a file
   */
  int FILE_READ_ERROR = 3;
  /**
   * something went wrong in writing a file
   */
  int FILE_WRITE_ERROR = 4;
  /**
   * a directory is missing
   */
  int MISSING_DIRECTORY = 5;


  /**
   * the configuration template is missing
   */
  int CONFIG_TEMPLATE_MISSING = 10;

  /**
   * the connection to the configuration database cannot be established.
   */
  int DB_CONNECTION_ERROR = 11;

  /**
   * the connection to the configuration repository was established, but the stored procedure cannot be executed.
   */
  int CFG_CONNECTION_ERROR = 12;

  /**
   * authenticator creation failed.
   */
  int AUTHENTICATION_ERROR = 20;

  /**
   * necessary LDAP authentication credentials cannot be found in the application config
   */
  int AUTHENTICATION_MISSING_CREDENTIALS = 21;

  /**
   * The filename of the permissions configuration file is empty
   */
  int AUTHORIZATION_SIMPLE_EMPTY_LIST = 22;
  
  /**
   * the connection to the distiller database cannot be established.
   */
  int DISTILLER_DB_CONNECTION_ERROR = 30;
}
