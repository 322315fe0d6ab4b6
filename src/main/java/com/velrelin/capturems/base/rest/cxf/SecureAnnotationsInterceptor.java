/*
 * Enforces the standard security annotations on each incoming CXF call during the pre-invoke
 * phase. For the method about to be invoked, it works out the allowed roles from @RolesAllowed,
 * @DenyAll or @PermitAll, falling back to the same method on the declaring class's interfaces, and
 * caches the result per Method. A method with none of these annotations anywhere is marked
 * unprotected and let through. Any other method needs an authenticated principal in an allowed
 * role, or a 403 fault is thrown. The outcome is recorded on the message under
 * UNPROTECTED_RMS_COMMAND for later handlers.
 */
package com.velrelin.capturems.base.rest.cxf;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.core.SecurityContext;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.security.AccessDeniedException;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.Service;
import org.apache.cxf.service.invoker.MethodDispatcher;
import org.apache.cxf.service.model.BindingOperationInfo;

public class SecureAnnotationsInterceptor extends AbstractPhaseInterceptor<Message> {

    /**
     * A role list holding only this sentinel means the method carries no security annotation.
     */
    private static final String UNPROTECTED = "#"; 

    /**
     * A role list holding only this value lets any authenticated user call the method.
     */
    private static final String ALL_ROLES = "*";

    /**
     * Maps each target method to its resolved roles, filled lazily in handleMessage; it is shared
     * by every thread using this interceptor, hence the synchronized wrapper.
     */
    private Map<Method, List<String>> methodRoles =
            Collections.synchronizedMap(new HashMap<Method, List<String>>());
	/**
	 * Message key set to true for unprotected methods and to false otherwise, before any role
	 * check is made.
	 */
	public static final String UNPROTECTED_RMS_COMMAND = "RMSUnprotectedCommand";

    public SecureAnnotationsInterceptor() {
        this(true);
    }
    
    public SecureAnnotationsInterceptor(boolean preStream) {
        // PRE_INVOKE runs after the target method has been selected and before it is invoked.
        super(null, Phase.PRE_INVOKE, preStream);
    }

    
    
    public void handleMessage(Message message) throws Fault {
        
        Method targetMethod = getTargetMethod(message);

        List<String> roles = methodRoles.get(targetMethod);
        if (roles == null) {
        	roles = getRoles(targetMethod);
        	if(roles == null) {
        		roles = new ArrayList<String>();
        		roles.add(UNPROTECTED);//putting  UNPROTECTED (#) to roles list to mark method as UNPROTECTED
        	}
        	// Stores even the unprotected sentinel, so annotations are read only once per method.
        	methodRoles.put(targetMethod, roles);
        }
        
		if ((roles.size() == 1) && (roles.get(0).equals(UNPROTECTED))){
			message.put(UNPROTECTED_RMS_COMMAND, true);
			return;
		}
        

        message.put(UNPROTECTED_RMS_COMMAND, false);
		boolean userInRole = false;
        SecurityContext cxfSc = message.get(SecurityContext.class);
        org.apache.cxf.security.SecurityContext appSc =
            message.get(org.apache.cxf.security.SecurityContext.class);
        // Both context types are checked because either one may be the one present on the message.
        if ((cxfSc != null && cxfSc.getUserPrincipal() != null)
            || (appSc != null && appSc.getUserPrincipal() != null)) {
            if (roles.size() == 1 && roles.get(0).equals(ALL_ROLES)) {
                return;
            }
            for (String role: roles) {
                if (cxfSc != null && cxfSc.isUserInRole(role)) {
                	userInRole = true;
                    continue;
                }
                if (appSc != null && appSc.isUserInRole(role)) {
                	userInRole = true;
                }
            }
        }
        if(!userInRole) {
        	// Reached when there is no principal, when no listed role matched, or when the list is
        	// empty.
        	Fault fault = new Fault(new AccessDeniedException("User not in " + roles.toString()));
            fault.setStatusCode(403);
            fault.setMessage("User not in " + roles.toString());  
        	throw fault;
        }
    }

    <T> List<String> getRoles(Method method) {
    	// Precedence is @RolesAllowed, then @DenyAll, then @PermitAll ("*"). Only when the method
    	// has none of these are its declaring class's interfaces searched, recursively, for a
    	// method with the same name and parameter types, taking the first non-null result. Returns
    	// null when nothing is found, and handleMessage turns that into the unprotected sentinel.
    	List<String> roles = new ArrayList<String>();
        RolesAllowed rolesAnnotation = method.getAnnotation(RolesAllowed.class);
        if (rolesAnnotation != null) {
            roles.addAll(Arrays.asList(rolesAnnotation.value()));
        } else if (method.getAnnotation(DenyAll.class) != null) {
        	// The empty list is returned directly because the final line would turn an empty list
        	// into null, which would mean unprotected.
        	return roles;
        } else if (method.getAnnotation(PermitAll.class) != null) {
            roles.add(ALL_ROLES);
        } else {
            for (Class i : method.getDeclaringClass().getInterfaces()) {
                try {
                    Method m = i.getMethod(method.getName(), method.getParameterTypes());
                    if (m == null) {                    
                        continue;
                    }
                    roles = getRoles(m);
                    if (roles != null) {
                        return roles;
                    }
                } catch (NoSuchMethodException ex) {
                    //ignore
                }
            }
        }
        return roles != null && roles.size() > 0 ? roles : null;
    }
    
    /**
     * Uses the BindingOperationInfo and the service's MethodDispatcher when the exchange has one,
     * and otherwise the JAX-RS resource method stored on the message. If there is neither a
     * binding operation nor a resource method, the call is refused with a 403 fault.
     */
    protected Method getTargetMethod(Message message) {
        BindingOperationInfo bop = message.getExchange().get(BindingOperationInfo.class);
        if (bop != null) {
            return ((MethodDispatcher)message.getExchange()
                    .get(Service.class).get(MethodDispatcher.class.getName()))
                    .getMethod(bop);                                      
        } else {
            Method method = (Method)message.get("org.apache.cxf.resource.method");
            if (method != null) {
                return method;
            }
        }
        
        Fault fault = new Fault(new AccessDeniedException("Method is not available : Unauthorized"));
        fault.setStatusCode(403);
        fault.setMessage("Method is not available : Unauthorized");  
   	    throw fault;
    }
    
}
