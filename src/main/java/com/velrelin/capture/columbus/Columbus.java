/*
 * Loads the native library and exposes its version string and a logger that writes into a chosen
 * folder.
 */
package com.velrelin.capture.columbus;

import java.io.File;

public class Columbus
{
    static {
        System.loadLibrary("columbusJNI");
    }

    /*
     * Returns version of the Columbus Extract SDK
     */
    public static native String Version();

    public static void openLogger(String destFolder, boolean pureAscii, boolean appendLog) {
        String nativeFilename;

        // Normalises separators to the platform's, so "logs/run" becomes "logs\run" on Windows;
        // the path is then encoded with the shared charset.
        if (File.separatorChar == '\\')
            nativeFilename = destFolder.replace('/', '\\');
        else
            nativeFilename = destFolder.replace('\\', '/');

        openLoggerCpp(CppWrapper.stringToBytes(nativeFilename), pureAscii, appendLog);

    }

    private native static void openLoggerCpp(byte[] nativeFilename, boolean pureAscii, boolean appendLog);

}
