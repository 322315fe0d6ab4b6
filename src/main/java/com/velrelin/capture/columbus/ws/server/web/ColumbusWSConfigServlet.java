/*
 * Produces a client config.json that points at the service endpoint the request came through. It
 * takes the service URL from the request URL, splits it into protocol, host, port and path, and
 * loads config.json. It reads the front-end package folder under the base directory first, or the
 * classpath otherwise. Each of the four values is then written into the matching JSON key. If the
 * URL cannot be parsed or no file is found, the method returns without writing a body.
 */
package com.velrelin.capture.columbus.ws.server.web;

import com.velrelin.capture.columbus.ws.server.components.PathLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumbusWSConfigServlet extends HttpServlet {
	private static final long serialVersionUID = -7634149209001024993L;
	private static final Logger log = LogManager.getLogger(ColumbusWSConfigServlet.class);
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
		String url = req.getRequestURL().toString();
                
        if (url.indexOf("/packages/")>0) {
        	url = url.substring(0,url.indexOf("/packages/")) + "/service";
        }
        
        log.info("URL is :" + url);
        
        Map<String,String> patterns = new HashMap<String, String>();   
        try {
			URL url2 = new URL(url);
			patterns.put("protocol", url2.getProtocol());
			patterns.put("host", url2.getHost());
			// getPort is -1 when the URL names no port, so the scheme default is used instead,
			// e.g. "443" for https.
			patterns.put("port", Integer.toString(url2.getPort()>0?url2.getPort():url2.getDefaultPort()));
			String path = url2.getPath();
			// "/app/service" becomes "app/service"; a lone "/" is kept as is.
			if (path.length () > 1 && path.charAt(0) == '/') {
				path = path.substring(1);
			}
			patterns.put("url", path);
		} catch (Exception e) {
			log.error("unable to parse URL", e);
			return;
		}

		String baseDir = PathLocator.getBaseDir();
        
        File configtJSFile = new File(baseDir + "/packages/hyland-capture-alm/src/config/config.json");
		
		String configJSContent = null;
		
		if (configtJSFile.exists()) {
	        log.debug("Reading original config.json from " + configtJSFile.getAbsolutePath());
	        
	        configJSContent = FileUtils.readFileToString(configtJSFile);
	        
	        log.info("The content :" + configJSContent);
	        
		} else {
			// Fallback when the package folder is absent; content stays null if neither source
			// exists.
			InputStream configJS = getClass().getClassLoader().getResourceAsStream("config.json");
			if (configJS != null) {
				configJSContent = IOUtils.toString(configJS);
				IOUtils.closeQuietly(configJS);
			}
		}
		
		if (configJSContent == null) {
			log.fatal("Unable to find config.json");
			return;
		}
		
		for (Entry<String, String> entry : patterns.entrySet()) {
			log.info("The key is " + entry.getKey());
			log.info("The value is " + entry.getValue());
			
			// Expects the value directly after `"key":`, optionally quoted. It replaces everything
			// up to the next quote, comma or closing brace, and keeps that terminator. For
			// example, `"port":"8080",` becomes `"port":"443",`. Every occurrence of the key is
			// rewritten, so nested keys with the same name change too.
			configJSContent = configJSContent.replaceAll("(\"" + entry.getKey() + "\":\\\"?)(.*?)(\"|\\s*,|\\s*})", "$1" + entry.getValue() + "$3");
			
			log.info("The content after substitution :" + entry.getKey() + " ConfigJS content" + configJSContent);

		}
		
		// Unlike AppConfigServlet, this response is labelled "text/json".
		res.setContentType("text/json");
		IOUtils.write(configJSContent, res.getOutputStream(), "UTF-8");
		IOUtils.closeQuietly(res.getOutputStream());
	}

}
