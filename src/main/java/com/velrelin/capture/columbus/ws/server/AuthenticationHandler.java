package com.velrelin.capture.columbus.ws.server;

import javax.ws.rs.container.ContainerRequestFilter;

/**
 * Defines authentication handling to be used in the container that hosts this application.
 * For more information about when <code>filter()</code> will be called and how to implement user authentication see
 * the Javadoc for {@link ContainerRequestFilter}.
 */
public interface AuthenticationHandler extends ContainerRequestFilter {
}
