/*
 * Identifies the running platform from system properties. For each platform it carries the word
 * size, whether it is Unix, the script and library file extensions, and the directory names that
 * mark it. isOsPath uses those names to tell whether a path belongs to this platform.
 */
package com.velrelin.capture.columbus.ws.server;

import java.util.StringTokenizer;

public enum OperatingSystem {
    
    UNKNOWN(0, false, "", "", "unknown"),
    WIN32(32, false, "bat", "dll", "win32"),
    /**
     * Also lists win32, so paths under a win32 directory count as OS paths on 64-bit Windows, and
     * SOLARISX64 accepts solaris32 the same way.
     */
    WIN64(64, false, "bat", "dll", "win64", "win32"),
    LINUX32(32, true, "sh", "so", "linux32", "linux"),
    LINUX64(64, true, "sh", "so", "linux64", "linux"),
    SOLARISX32(32, true, "sh", "so", "solaris32", "solaris"),
    SOLARISX64(64, true, "sh", "so", "solaris64", "solaris", "solaris32"),
    ;

    private int bits;
    private String scriptExtension;
    private String[] osDirs;
    private boolean unix;
    private String libExtension;

    OperatingSystem(int bits, boolean unix, String scriptExtension, String libExtension, String... osDirs) {
        this.bits = bits;
        this.scriptExtension = scriptExtension;
        this.unix = unix;
        this.osDirs = osDirs;
        this.libExtension = libExtension;
    }
    
    /**
     * Detect the current OS and CPU architecture.
     */
    public static OperatingSystem detect() {
        // Falls back to 32 bits when the property is absent, so only an explicit 64 selects a
        // 64-bit constant.
        boolean x64 = System.getProperty("sun.arch.data.model", "32").equals("64");
        
        // Matches lower-cased substrings in this order, and any other os.name yields UNKNOWN.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
            return x64 ? WIN64 : WIN32;
        } else if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
            return x64 ? LINUX64 : LINUX32;
        } else if (System.getProperty("os.name").toLowerCase().indexOf("sunos") > -1) {
            return x64 ? SOLARISX64 : SOLARISX32;
        }
        
        return UNKNOWN;
    }
    
    public int getBits() {
        return bits;
    }
    
    public String[] getOsDirs() {
        return osDirs;
    }
    
    public boolean isUnix() {
        return unix;
    }
    
    /**
     * Check if the given path contains one of the elements identifying this OS.
     */
    public boolean isOsPath(String path) {
        // Splits on both slash and backslash and compares each segment case-insensitively. For
        // LINUX64, native\Linux\libfoo.so matches through its Linux segment.
        StringTokenizer tok = new StringTokenizer(path, "\\/");
        
        while (tok.hasMoreTokens()) {
            String e = tok.nextToken();
            
            for (String osDir : osDirs) {
                if (osDir.equalsIgnoreCase(e))
                    return true;
            }
        }
        
        return false;
    }

    public String getLibExtension() {
        return libExtension;
    }

    public String getScriptExtension() {
        return scriptExtension;
    }
}
