package com.velrelin.capture.columbus.ws.installer;

import com.velrelin.capture.columbus.ws.installation.InstallationTask;

/**
 * Is told when the task of an {@link InstallationTaskPanel} has completed (on the task's thread).
 */
public interface TaskStatusListener {

    /**
     * @param statusCode 0 on success, {@link InstallationTaskPanel#STATUS_CODE_WARNING} for a warning, else the
     *        task's error code
     */
    void taskCompleted(InstallationTask task, int statusCode);
}
