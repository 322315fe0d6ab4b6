/*
 * Adapts the shared session-based CXF authentication handler to this server's
 * AuthenticationHandler interface, adding no behaviour of its own.
 */
package com.velrelin.capture.columbus.ws.server.components;

import com.velrelin.capture.columbus.ws.server.AuthenticationHandler;
import com.velrelin.capturems.session.auth.AuthenticationManager;

public class SessionAuthenticationHandler extends com.velrelin.capturems.session.auth.cxf.SessionAuthenticationHandler implements
		AuthenticationHandler {

	public SessionAuthenticationHandler(AuthenticationManager authenticationManager) {
		super(authenticationManager);
	}

}
