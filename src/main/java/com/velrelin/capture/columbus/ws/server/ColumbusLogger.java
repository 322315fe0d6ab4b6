/*
 * Holds logging settings that are set as bean properties, and opens the Columbus log file with
 * them once configure is called.
 */
package com.velrelin.capture.columbus.ws.server;

import com.velrelin.capture.columbus.Columbus;

/**
 * Implements Columbus specific logging method
 *
 */
public class ColumbusLogger {

    private String filename;
    private boolean logMessages = false;
    private boolean logDebug = false;


    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


    public boolean isLogMessages() {
        return logMessages;
    }

    public void setLogMessages(boolean logMessages) {
        this.logMessages = logMessages;
    }

    public boolean isLogDebug() {
        return logDebug;
    }

    public void setLogDebug(boolean logDebug) {
        this.logDebug = logDebug;
    }


    /**
     * Reads the flags only at this point, so the setters must run before it. Without a filename
     * nothing is opened, and both flags default to false.
     */
    public void configure() {
        if( filename != null) {
            Columbus.openLogger(filename, logMessages, logDebug);
        }
    }

}
