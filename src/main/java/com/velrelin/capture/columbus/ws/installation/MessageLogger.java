/*
 * Callback that is handed each message a task records, as it is added.
 */
package com.velrelin.capture.columbus.ws.installation;

public interface MessageLogger {
  void log(InstallationTask.Message message);
}
