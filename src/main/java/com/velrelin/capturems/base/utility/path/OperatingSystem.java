package com.velrelin.capturems.base.utility.path;

import java.util.StringTokenizer;

/**
 * List of (supported) operating systems
 *
 */
public enum OperatingSystem
{
    /**
     * Arguments are bits, unix flag, script extension, library extension, then the directory names
     * isOsPath accepts. 64-bit variants also list their 32-bit names, so WIN64 accepts paths under
     * win32.
     */
    UNKNOWN(0, false, "", "", "unknown"), WIN32(32, false, "bat", "dll", "win32"), WIN64(64, false, "bat", "dll",
	    "win64", "win32"), LINUX32(32, true, "sh", "so", "linux32", "linux"), LINUX64(64, true, "sh", "so", "linux64",
		    "linux"), SOLARISX32(32, true, "sh", "so", "solaris32", "solaris"), SOLARISX64(64, true, "sh", "so",
			    "solaris64", "solaris", "solaris32");

    /** The data bus width in bits */
    private int bits;
    /** Directory names that are OS specific */
    private String[] osDirs;
    /** Whether this is a unix-like system. */
    private boolean unix;
    private String scriptExtension;
    private String libExtension;

    private OperatingSystem(int bits, boolean unix, String scriptExtension, String libExtension, String... osDirs)
    {
	this.bits = bits;
	this.scriptExtension = scriptExtension;
	this.unix = unix;
	this.osDirs = osDirs;
	this.libExtension = libExtension;
    }

    /**
     * @return detected operating system by retrieving system properties
     */
    public static OperatingSystem detect()
    {

	// When the property is unset the default "32" selects the 32-bit variant.
	boolean is64bit = System.getProperty("sun.arch.data.model", "32").equals("64");
	// Matching is by substring of the lower-cased os.name, tried in the order Windows, Linux,
	// SunOS; anything else is UNKNOWN.
	if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1)
	    return is64bit ? OperatingSystem.WIN64 : OperatingSystem.WIN32;
	else if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1)
	{
	    return is64bit ? OperatingSystem.LINUX64 : OperatingSystem.LINUX32;
	}
	else if (System.getProperty("os.name").toLowerCase().indexOf("sunos") > -1)
	    return is64bit ? OperatingSystem.SOLARISX64 : OperatingSystem.SOLARISX32;
	else
	    return OperatingSystem.UNKNOWN;
    }

    public int getBits()
    {
	return bits;
    }

    public String[] getOsDirs()
    {
	return osDirs;
    }

    public boolean isUnix()
    {
	return unix;
    }

    /**
     * Check wether a path denotes a platform specific folder for this operating system
     * 
     * @param path the path
     * @return true for linux32 if path is "/opt/platform/linux32/server-main"
     */
    public boolean isOsPath(String path)
    {
	// Slash and backslash both split the path, so Windows and Unix forms work. Only a whole
	// segment matches: "linux32x" does not match, but "linux" matches both LINUX32 and LINUX64.
	StringTokenizer st = new StringTokenizer(path, "\\/");
	while (st.hasMoreTokens())
	{
	    String nextToken = st.nextToken();
	    for (String osDir : osDirs)
	    {
		if (nextToken.equals(osDir))
		    return true;
	    }
	}
	return false;
    }

    /**
     * @return lib extension, e.g. dll or so
     */
    public String getLibExtension()
    {
	return libExtension;
    }

    public String getScriptExtension()
    {
	return scriptExtension;
    }
}
