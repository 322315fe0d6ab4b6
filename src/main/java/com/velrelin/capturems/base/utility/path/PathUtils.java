/*
 * Resolves the file system location of a class from the URL its class loader gives for the class's
 * .class resource. Jar URLs are cut down to the directory holding the jar, and the result is
 * URL-decoded.
 */
package com.velrelin.capturems.base.utility.path;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class PathUtils {
    public static String getParentDirectory(Class<?> clazz)
    {
	URL url = clazz.getClassLoader().getResource(clazz.getName().replace('.', '/') + ".class");
	if (url != null)
	{
	    String res = url.toString();
	    if (res.startsWith("jar:"))
	    {
		// For "jar:file:/x/lib/app.jar!/a/B.class", this drops "jar:", and then the cut at "jar!"
		// plus 3 keeps "file:/x/lib/app.jar".
		res = res.substring(4);
		int startIndex = res.indexOf("jar!");
		if (startIndex > 0)
		{
		    res = res.substring(0, startIndex + 3);
		}
	    }
	    // we either have a class file in the file system, or a jar file

	    if (res.toLowerCase().endsWith(".jar"))
	    {
		// Drops the jar file name, so "file:/x/lib/app.jar" becomes "file:/x/lib"; a class outside
		// a jar keeps its own .class path.
		int startIndex = res.lastIndexOf('/');
		if (startIndex > 0)
		{
		    res = res.substring(0, startIndex);
		}
	    }

	    if (res.startsWith("file:/"))
	    {
		if (res.charAt(8) == ':')
		{
		    res = res.substring(6); // windows
		}
		else
		{
		    res = res.substring(5); // unix
		}
	    }
	    if (res.startsWith("/") && res.charAt(2) == ':')
	    {
		res = res.substring(1);
	    }
	    try {
		// Turns escapes such as %20 back into characters; if decoding fails, the encoded text is
		// returned unchanged.
		res = URLDecoder.decode(res, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
		// do nothing
	    }
	    return res;
	}
	// Null means the class loader found no resource for the class.
	return null;
    }
}
