/*
 * Finds the directory a class was loaded from by turning the class name into a ".class" resource
 * path, resolving it through the class loader, and stripping any "file:" prefix. It then cuts the
 * path just before the first marker from DIRS that occurs in it. getBaseDir applies this to
 * PathLocator itself.
 */
package com.velrelin.capture.columbus.ws.server.components;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PathLocator {
	
	/**
	 * Order matters: the first entry found anywhere in the path wins, not the rightmost match.
	 * "bin" has no slashes, so it matches any path containing those letters.
	 */
	private static final String[] DIRS = new String[] {
		"WEB-INF/",
		"bin",
		"/classes/",
		"/lib/",
		"/build/",
        "/dist/",
        "/tools/"};
	
	private PathLocator() {}
	
	public static String getDir(Class<?> c) {
		String name = c.getName();
		StringBuffer buffer = new StringBuffer(name.length());
		
		for (int i = 0; i < name.length(); i++) {
			char charAt = name.charAt(i);
			if (charAt == '.') {
				buffer.append('/');
			} else {
				buffer.append(charAt);
			}
		}

        buffer.append(".class");
		
        // The resource is always looked up through PathLocator's own class loader, even when
        // another class is passed in.
        String path = PathLocator.class.getClassLoader().getResource(buffer.toString()).getPath();
		
		if (path.startsWith("file:/")) {
            // Windows or unix path, remove file:/ or file:/C:/
            if (path.charAt(8) == ':') {
                path = path.substring(6);
            } else {
                path = path.substring(5);
            }
		}
	
        if (path.startsWith("/") && path.charAt(2) == ':') {
			// Remove slash before C:/ from C:/ or D: 
			path = path.substring(1);
		}
		
		int index = -1;
        // Example: "/srv/app/WEB-INF/classes/com/x/A.class" matches "WEB-INF/" first, so the cut
        // gives "/srv/app/".
        for (int i = 0; (index == -1 && i < DIRS.length); i++) {
            index = path.lastIndexOf(DIRS[i]);
		}

		if (index == -1) {
			return null;
		}
		
		try {
			// Decoding happens after the cut, so escapes such as "%20" in the directory part
			// become real characters.
			path = URLDecoder.decode(path.substring(0, index), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Never happens anyway
		}
		
		return path;
	}
	
    public static String getBaseDir() {
        return getDir(PathLocator.class);
    }
}
