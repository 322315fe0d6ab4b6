package com.velrelin.capturems.session.auth.cxf;

import com.velrelin.capturems.base.rest.jaxrs.DefaultSecurityContext;
import com.velrelin.capturems.base.rest.jaxrs.SessionSecurityContext;
import com.velrelin.capturems.session.auth.AuthenticationManager;
import com.velrelin.capturems.session.manager.SessionManager;
import com.velrelin.capturems.session.manager.UserSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.SecurityContext;

import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A service handler used to verify the X-CPTMS-Session request header (or the legacy X-PME-Session or
 * X-CLMBS-Session header). The handler asks the session manager of the authentication manager passed to its
 * constructor for a session with the supplied ID. If a valid session is retrieved, a security context is set
 * for the current message.
 */
public class SessionAuthenticationHandler implements ContainerRequestFilter {
		
	private static final Logger log = LogManager.getLogger(SessionAuthenticationHandler.class);
    
    /**
     * Checked first; the legacy names are only tried when this header is absent.
     */
    public static final String SESSIONID_HEADER = "X-CPTMS-Session";
    public static final String [] SESSIONID_HEADER_LEGACY = { "X-PME-Session", "X-CLMBS-Session" };
    
	private boolean skipAuthentication = false;

	private AuthenticationManager authenticationManager;
	private SessionManager sessionManager;
	
	/**
	 * Creates a handler with the supplied authentication manager.
	 * @param authManager An authentication manager providing the session manager used to retrieve sessions by ID.
	 */
	public SessionAuthenticationHandler(AuthenticationManager authManager) {
	    this.authenticationManager = authManager;
	    this.sessionManager = authManager.getSessionManager();
	}
	
	/**
	 * Returns the first non-null header, trying the primary name first and then the legacy names
	 * in array order.
	 */
	private String getHeader(HttpServletRequest request, String name, String ... nameLegacy) {
	    String s = request.getHeader(name);
	    if (s == null) {
	        // try legacy names
	        for(String legacy : nameLegacy) {
	            if ((s = request.getHeader(legacy)) != null)
	                break;
	        }
	    }
	    
	    return s;
	}
	
	/**
	 * Resolution order: the skip flag, then the session header, then a session id in the URI after
	 * ';', and SSO only when no valid session was found. A request without a context is not
	 * rejected here.
	 */
	public void filter(ContainerRequestContext context) {
		Message msg = JAXRSUtils.getCurrentMessage();
		msg.getExchange().get(OperationResourceInfo.class).getClassResourceInfo();
		
		HttpServletRequest request = (HttpServletRequest) msg.get("HTTP.REQUEST");
		
		// check if connection has been secured
		boolean secure = request.getProtocol().equals("https");
		int secConType = DefaultSecurityContext.TYPE_NONE; 
    
		SecurityContext semc = null;

		// Every request gets an anonymous context with role "*".
		if (skipAuthentication) {
			semc = new DefaultSecurityContext(secConType, "none", secure, "anonymous", new String[] {"*"});
		} else {
	        
		    String sessionId = getHeader(request, SESSIONID_HEADER, SESSIONID_HEADER_LEGACY);
		    log.trace(request.getRequestURI());
		    log.trace("session id = "+sessionId);
		    if (sessionId == null) {
		        // check request URI
		        String uri = request.getRequestURI();
		        // The id is everything after the first ';', cut at '?'. For example,
		        // "/svc/items;abc123?x=1" gives "abc123". A ';' at position 0 or as the last
		        // character is ignored.
		        int sepIx = uri.indexOf(';');
		        if (sepIx > 0 && sepIx < uri.length()-1) {
		            sessionId = uri.substring(sepIx+1);
		            if (sessionId.indexOf('?') > 0)
		                sessionId = sessionId.substring(0, sessionId.indexOf('?'));
		        }
		    }
		    
            if (sessionId != null) {
                // try get session (delivers null if not found)
                UserSession session = sessionManager.getSession(sessionId, true);
                if (session != null) {
                    // check if session has already been provisioned with a security context (otherwise create one)
                    semc = (DefaultSecurityContext)session.getProperty("securityContext");
                    if (semc == null) {
                        secConType = DefaultSecurityContext.TYPE_USER;
                        List<String> roles = authenticationManager.getRolesOfUser(session.getUserName());
                        log.debug("roles for " + session.getUserName() + ": " + roles);
                        semc = new SessionSecurityContext(secConType, "session", secure, sessionId, session.getUserName(), roles.toArray(new String[roles.size()]));
                        session.setProperty("securityContext", semc);
                    }
                } else {
                    // An unknown session id is treated like a missing one, so SSO can still apply.
                    sessionId = null; // ignore session id if session not found
                }
            }
		    
		    
			if (sessionId == null) {
				
                String ssoHeader = authenticationManager.getSsoHeader();
				
				// create a dummy security context only if the preceding handlers have
				// not set the user role of the security context and if ssoHeader is set
				if (semc == null && ssoHeader != null && request.getHeader(ssoHeader) != null) {
					// a SecurityContext that uses a user name in the HTTP SSO header and
					// any of the roles which is allowed in this application
				    log.trace("sso: " + ssoHeader + "=" + request.getHeader(ssoHeader));
					String ssoUserName = request.getHeader(ssoHeader);
                    List<String> ssoRoles = authenticationManager.getRolesOfUser(ssoUserName);
	                // Without the required role, no context is set for the SSO user. secConType is
	                // still TYPE_NONE on this path.
	                if (authenticationManager.getRequiredRole() == null || ssoRoles.contains("*") || ssoRoles.contains(authenticationManager.getRequiredRole())) {
	                    semc = new DefaultSecurityContext(secConType, "sso", secure, ssoUserName, ssoRoles);	                    
	                }					
					
				}
			}
		}
		
		// add security context to message if one has been created

		if (semc != null) {
    		msg.put(SecurityContext.class,	semc);
		}
	}	
	
	public boolean isSkipAuthentication() {
		return skipAuthentication;
	}

	public void setSkipAuthentication(boolean skipAuthentication) {
		this.skipAuthentication = skipAuthentication;
	}
	
}
