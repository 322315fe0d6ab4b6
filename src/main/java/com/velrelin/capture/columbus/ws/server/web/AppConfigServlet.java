/*
 * Returns the config.json file from the application base directory as a JSON response. When the
 * authentication manager reports an SSO header, the client session entry is switched to an SSO
 * client session first. init looks up the "userAuthenticationManager" bean from the Spring web
 * context. If that lookup fails, only an error is logged, so doGet, which calls the manager
 * without a null check, depends on init having found it.
 */
package com.velrelin.capture.columbus.ws.server.web;

import com.velrelin.capture.columbus.ws.server.components.PathLocator;
import com.velrelin.capturems.session.auth.AuthenticationManager;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AppConfigServlet extends HttpServlet {
	  private static final Logger log = LogManager.getLogger(AppConfigServlet.class);
	private static final long serialVersionUID = -7634149209001024993L;
	private AuthenticationManager authenticationManager;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
		String baseDir = PathLocator.getBaseDir();
		log.debug("Base directory" + baseDir);
        
         // If getBaseDir returns null, the concatenation yields the relative path
         // "null/config.json".
         File configtJSFile = new File(baseDir + "/config.json");
		
	     log.debug("reading original config.json from " + configtJSFile.getAbsolutePath());
	     
	     // Uses the platform default encoding. A missing file throws an IOException out of doGet.
	     String configJSContent = FileUtils.readFileToString(configtJSFile);
	     
	     log.debug("SSO header " + authenticationManager.getSsoHeader());
	     
	     if (authenticationManager.getSsoHeader() != null) {
	    	 // The match is exact, spacing included. If the file formats that entry differently,
	    	 // the content is served unchanged.
	    	 configJSContent = StringUtils.replace(configJSContent, "\"clientSession\": \"hyland-capture-alm:Connection\"", "\"clientSession\": \"framework-core:SsoClientSession\"");
	     }
	     
		res.setContentType("application/json");
		IOUtils.write(configJSContent, res.getOutputStream(), "UTF-8");
		IOUtils.closeQuietly(res.getOutputStream());
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
			authenticationManager = (AuthenticationManager) applicationContext.getBean("userAuthenticationManager");
			// Logged only when SSO is configured.
			if (authenticationManager.getSsoHeader() != null) {
				log.info("SSO header = " + authenticationManager.getSsoHeader());
			}
		} catch (Exception e) {
			log.error("unable to get application context", e);
		}
	}
	
	
}
