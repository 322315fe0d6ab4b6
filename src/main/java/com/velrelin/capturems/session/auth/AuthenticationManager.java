/*
 * Checks a user name and password against an account-backed internal authenticator and, if one is
 * configured, a single external authenticator. If that succeeds, it checks the user's roles
 * against an optional required role and opens a session through the session manager. The
 * constructor adds a default account when the repository has none. initialize must then run to
 * build the authenticator and role resolver from configuration and to register a listener that
 * rebuilds them when their sections change. initAuthenticator and initRoleResolver both write the
 * shared roleResolver field, so the later call decides which resolver is used.
 */
package com.velrelin.capturems.session.auth;

import com.velrelin.capturems.base.authentication.Authenticator;
import com.velrelin.capturems.base.authentication.AuthenticatorFactory;
import com.velrelin.capturems.base.authorization.RoleResolver;
import com.velrelin.capturems.base.authorization.RoleResolverFactory;
import com.velrelin.capturems.base.config.SystemConfiguration;
import com.velrelin.capturems.base.config.SystemConfigurationListener;
import com.velrelin.capturems.base.config.service.SystemConfigurationService;
import com.velrelin.capturems.base.utility.ValidatorResponse;
import com.velrelin.capturems.session.auth.lockout.ILockoutManager;
import com.velrelin.capturems.session.manager.SessionManager;
import com.velrelin.capturems.session.manager.UserSession;
import com.velrelin.capturems.user.authentication.InternalAuthenticator;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.AccountRepository;
import com.velrelin.capturems.util.CredentialValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Authentication manager
 *
 */
public class AuthenticationManager {
   
	
	private static final Logger log = LogManager.getLogger(AuthenticationManager.class);   
	
	/**
	 * Section names serve both as keys for getSystemProperties and as the values the change
	 * listener dispatches on.
	 */
	public static final String SECTION_AUTHENTICATION = "authentication";
    public static final String SECTION_AUTHORIZATION = "authorization";
    public static final String SECTION_AUTHENTICATION_SSO = "authentication.sso";
    
    /**
     * Key in the authentication section whose value selects an entry of authenticatorFactories;
     * the value internal means no external authenticator.
     */
    private static final String TYPE = "type";
    
    private SystemConfiguration configRepository;
    /**
     * Only types present here when initAuthenticator runs can be used, so the map has to be set
     * before initialize.
     */
    private Map<String, AuthenticatorFactory> authenticatorFactories = new HashMap<String, AuthenticatorFactory>();
    private Map<String, RoleResolverFactory> roleResolverFactories = new HashMap<String, RoleResolverFactory>();
    private Authenticator internalAuthenticator;
    /**
     * External authenticator; null when the type is missing, internal, unknown, or its factory
     * fails.
     */
    private Authenticator authenticator;
    private AccountRepository accountRepository;
    private RoleResolver roleResolver;

    private SessionManager sessionManager;
    /**
     * Null means any authenticated user is accepted; otherwise the user needs this role or the
     * wildcard "*".
     */
    private String requiredRole;
    /**
     * Null disables SSO login in the request handler.
     */
    private String ssoHeader;
    /**
     * The constructor reads this initial value before any setter can run, so setDefaultAccountName
     * only changes the name authenticate compares against.
     */
    private String defaultAccountName = "Administrator";
    private String defaultAccountPassword = "CHANGE_ME";
    private ILockoutManager lockoutManager;
    private SystemConfigurationService sysConfigService;
    
    /**
     * application flag
     */
    private String application;


    public AuthenticationManager(SystemConfiguration configRepository, AccountRepository accountRepository, SessionManager sessionManager, ILockoutManager lockoutManager, SystemConfigurationService sysConfigService) {
        this.configRepository = configRepository;
        this.accountRepository = accountRepository;
        this.sessionManager = sessionManager;
        this.lockoutManager = lockoutManager;
        this.sysConfigService = sysConfigService;
        
        // check if there are any accounts defined in the internal repository
        // if not add default administrator account
        if (this.accountRepository.getAccoutNames(true).size() == 0 && defaultAccountName != null) {
            // An empty account list starts the default account as active and marks its password as
            // not meeting the criteria.
            log.info("Configure default account: " + defaultAccountName);
            this.accountRepository.configureAccount(new Account(defaultAccountName, defaultAccountPassword, Account.ACTIVE));
            // The map must be mutable, because a flag is added and the whole section is written
            // back. Because the section is no longer empty afterwards,
            // setDefaultPasswordConformOnAppUpgrade will not recompute the flag.
            Map<String, String> properties = this.sysConfigService.getSystemProperties(AuthenticationManager.SECTION_AUTHENTICATION);
            properties.put("defaultPwdCriteriaConform", "false");
            this.sysConfigService.setSystemProperties(AuthenticationManager.SECTION_AUTHENTICATION, properties);            
        }
    }

    /**
     * Call once after the factory maps are set. The authenticator must be built first because
     * initRoleResolver may replace the resolver that initAuthenticator chose.
     */
    public void initialize() {
        // initialize authenticator and role resolver
        initAuthenticator();
        initRoleResolver();
        
        // A change to authentication rebuilds both objects, because initAuthenticator resets
        // roleResolver and would otherwise drop a separately configured resolver. A change to
        // authorization rebuilds only the resolver. A change to SSO only updates the header.
        configRepository.addSystemConfigurationListener(new SystemConfigurationListener() {
            
            @Override
            public void systemConfigurationChanged(String section, Map<String, String> properties) {
                if (section.equals(SECTION_AUTHENTICATION)) {
                    log.info("reloading authenticator configuration");
                    
                    // re-configure authenticator
                    initAuthenticator();
                    
                    // re-configure role resolver
                    initRoleResolver();
                } else if (section.equals(SECTION_AUTHORIZATION)) {
                    log.info("reloading authorization configuration");
                    
                    // re-configure role resolver
                    initRoleResolver();
                } else if (section.equals(SECTION_AUTHENTICATION_SSO)) {
                    // Not trimmed here, unlike in initAuthenticator, and null if the section has
                    // no header key.
                    ssoHeader = properties.get("header");
                }
            }
        });
        
    }
    
    /**
     * Always starts from internal authentication. For example, type internal becomes null, so only
     * the internal authenticator and its roles are used.
     */
    private void initAuthenticator() {
        // initialize default authenticator and role resolver
        // internal authentication is always setup first!
        internalAuthenticator = new InternalAuthenticator(accountRepository);
        // The internal authenticator is also the default role resolver.
        roleResolver = (InternalAuthenticator)internalAuthenticator;
        // Cleared so that a removed or failing type does not leave the previous external
        // authenticator in place.
        authenticator = null;
        
        // configure authenticator
        Map<String, String> properties = configRepository.getSystemProperties(SECTION_AUTHENTICATION);
        // A missing authentication section behaves like having no type.
        String type = properties != null ? properties.get(TYPE) : null;
        
        if (type != null && type.equals("internal")) {
            // internal authentication already configured as default
            type = null;
        }
        
        // setup default authenticator (external)
        if (type != null && authenticatorFactories.containsKey(type)) {
            try {
                // The factory receives the entire authentication section, including the type key.
                authenticator = authenticatorFactories.get(type).create(properties);
                log.info("using authenticator of type " + authenticator.getClass().getSimpleName());
                
                // authenticator can also be used as role resolver
                if (authenticator instanceof RoleResolver) {
                    roleResolver = (RoleResolver)authenticator;
                }
                
            } catch (Throwable t) {
                // Any Throwable is logged and leaves authenticator null or the resolver internal,
                // so logins fall back to internal accounts only.
                log.error("unable to create authenticator of type " + type, t);
            }
        }
        
        // initialize SSO header
        properties = configRepository.getSystemProperties(SECTION_AUTHENTICATION_SSO);
        // A blank header value becomes null, which switches SSO off.
        ssoHeader = StringUtils.trimToNull(properties.get("header"));
    }
    
    /**
     * Replaces roleResolver only when the authorization type has a known factory and never resets
     * it. If the type is removed, the resolver built earlier stays in use until the authentication
     * section changes.
     */
    private void initRoleResolver() {

        // use separate role resolver for authorization
        Map<String, String> properties = configRepository.getSystemProperties(SECTION_AUTHORIZATION);
        String type = properties.get("type");
        
        // setup default role resolver
        if (type != null && roleResolverFactories.containsKey(type)) {
            try {
                roleResolver = roleResolverFactories.get(type).create(properties);
            } catch (Throwable t) {
                log.error("unable to create role resolver of type " + type, t);
            }
        }
        
        // Reached only when a factory returned null, since initAuthenticator always leaves a
        // resolver in place; getRolesOfUser then grants "*".
        if (roleResolver == null) {
            log.warn("no role resolver available - accepting all authenticated users");
        }
    }

    /**
     * Returns only the external authenticator, so null means internal accounts only.
     */
    public Authenticator getAuthenticator() {
        return authenticator;
    }
    
    /**
     * Authenticate a user with username and password. If user successfully authenticated and has required role,
     * a session id will be created and returned.
     * 
     * @param userName
     * @param password
     * @return session-id, returns key word "not_authenticated" or "not_authorized"
     */
    public String authenticate(String userName, String password) {
        log.trace("try authenticate " + userName);
        boolean authenticated = false;
        
        // Only logged; the attempt still goes on and ends as not_authenticated.
        if (internalAuthenticator == null && authenticator == null) {
            log.info("authentication not possible - no authenticator");
        }
        
        // Rejected before any credential check, and without recording another failed attempt.
        if (lockoutManager.isLockedOut(userName))
            return "not_authenticated"; // temporary locked out
        
        // Internal accounts are tried first and the external authenticator only when they reject.
        // An exception from either ends the attempt as failed, so an internal exception also skips
        // the external check.
        try {
            // try internal authentication first
            if (internalAuthenticator != null && internalAuthenticator.authenticate(userName, password)) {
                authenticated = true;
            } else if (authenticator != null && authenticator.authenticate(userName, password)) {
                authenticated = true;
            }
        } catch (Exception e) {
            
        }
        try {
        	// Applies only to successful logins of the default account name, compared
        	// case-insensitively, when the application is RMS. Any error is only logged, and the
        	// login goes on.
        	if (authenticated && (null != getApplication() && "RMS".equalsIgnoreCase(getApplication()) && getDefaultAccountName().equalsIgnoreCase(userName))) { 
    		
        		// need to set default account password conform variable for showing indicator on UI
        		setDefaultPasswordConformOnAppUpgrade(userName, password);        		
        	}
		} catch (Exception e) {
			log.error("Error occurred at setting default password conformation."); 
		}
        if (authenticated) {
            // user successfully authenticated - check if user has the correct role and create a new session
            if (requiredRole != null) {
                // only really important if role is required
                List<String> roles = getRolesOfUser(userName);
                // Example: with required role admin, roles [viewer] give not_authorized, while [*]
                // pass. This return records neither success nor failure with the lockout manager.
                if (!roles.contains(requiredRole) && !roles.contains("*")) {
                    log.debug("user "+userName+" is not authorized");
                    return "not_authorized";
                }
            }
            
            // Resets the user's lockout state before the session is created.
            lockoutManager.successfulLogin(userName);
            
            // create session with username
            return sessionManager.create(userName).getId();
        } else {
            // Every failed credential check, including one that threw an exception, counts toward
            // lockout.
            lockoutManager.failedLoginAttempt(userName);
            return "not_authenticated";            
        }
        
        
    }
    
    /**
     * Uses the current resolver, but falls back to the internal account roles when it returns null
     * or an empty list. For example, an external resolver that knows nothing of an internal-only
     * user still yields that user's internal roles. This needs initialize to have run, because of
     * the cast. Without a resolver the result is ["*"], which counts as every role.
     */
    public List<String> getRolesOfUser(String userName) {
        if (roleResolver != null) {
            log.debug("role resolver: " + roleResolver.getClass().getSimpleName());
            List<String> roles = roleResolver.getRolesOfUser(userName);
            
            // check internal authenticator as well if RoleResolver is configured
            if (roles == null || roles.size() == 0)
                roles = ((InternalAuthenticator)internalAuthenticator).getRolesOfUser(userName);
            
            return roles;
        } else {
            return Arrays.asList("*");
        }                
    }
    
    /**
     * Opens a session with no credential, role or lockout check.
     */
    public UserSession createSession(String userName) {
        return sessionManager.create(userName);
    }
    
    /**
     * Ends the session by removing it from the session manager.
     */
    public void logout(String sessionId) {
        // unregister (remove) session
        sessionManager.unregister(sessionId);
    }
    
    /**
     * 
     * @param userName
     * @param password
     */
    private void setDefaultPasswordConformOnAppUpgrade(String userName, String password) {
		
    	// The flag is computed only when the authentication section is null or empty; otherwise
    	// nothing is written.
    	Map<String, String> properties = sysConfigService.getSystemProperties(AuthenticationManager.SECTION_AUTHENTICATION);
    	log.debug("properties -" + properties); 
    	
    	if(null == properties || properties.isEmpty()) {
    		if (properties == null) {
    			properties = new HashMap<String, String>();
    		}
    		//Check password criteria
    		boolean isValidPwd = false;
    		// The flag is true only when the list is non-empty and every response passes. For
    		// example, three responses where the second fails break the loop with false, and an
    		// empty list also gives false.
    		List<ValidatorResponse> lstValidatorResp = CredentialValidator.validatePassword(userName, password);
    		for(ValidatorResponse vResp: lstValidatorResp) {
    			log.debug("vResp.isValidationStatus() -" + vResp.isValidationStatus()); 
    			if(vResp.isValidationStatus()) {
    				isValidPwd = true;
    			}else {
    				isValidPwd = false;
    				break;
    			}
    		}
    		
    		if(isValidPwd) {
    			// set default Password Conform = true flag in SI table
    			properties.put("defaultPwdCriteriaConform", "true");
    		}else {
    			// set default Password Conform = false flag in SI table
    			properties.put("defaultPwdCriteriaConform", "false");
    		}
    		sysConfigService.setSystemProperties(AuthenticationManager.SECTION_AUTHENTICATION, properties);
    		
    	}
    	
	}  
    
    /**
     * @return the authenticatorFactories
     */
    public Map<String, AuthenticatorFactory> getAuthenticatorFactories() {
        return authenticatorFactories;
    }

    /**
     * @param authenticatorFactories the authenticatorFactories to set
     */
    public void setAuthenticatorFactories(Map<String, AuthenticatorFactory> authenticatorFactories) {
        // Takes effect at the next initAuthenticator, whether from initialize or an authentication
        // change.
        this.authenticatorFactories = authenticatorFactories;
    }

    /**
     * @return the sessionManager
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * @return the roleResolverFactories
     */
    public Map<String, RoleResolverFactory> getRoleResolverFactories() {
        return roleResolverFactories;
    }

    /**
     * @param roleResolverFactories the roleResolverFactories to set
     */
    public void setRoleResolverFactories(Map<String, RoleResolverFactory> roleResolverFactories) {
        // Takes effect at the next initRoleResolver.
        this.roleResolverFactories = roleResolverFactories;
    }

    /**
     * @return the roleResolver
     */
    public RoleResolver getRoleResolver() {
        return roleResolver;
    }

    /**
     * @return the requiredRole
     */
    public String getRequiredRole() {
        return requiredRole;
    }

    /**
     * @param requiredRole the requiredRole to set
     */
    public void setRequiredRole(String requiredRole) {
        // Read on each authenticate call and on each SSO request check.
        this.requiredRole = requiredRole;
    }

    /**
     * @return the ssoHeader
     */
    public String getSsoHeader() {
        return ssoHeader;
    }
    
    public AccountRepository getAccountRepository() {
        return accountRepository;
    }

    public String getDefaultAccountName() {
        return defaultAccountName;
    }

    public void setDefaultAccountName(String defaultAccountName) {
        // Changing this after construction affects only the RMS check in authenticate, not the
        // account the constructor created.
        this.defaultAccountName = defaultAccountName;
    }

    public String getDefaultAccountPassword() {
        return defaultAccountPassword;
    }

    public void setDefaultAccountPassword(String defaultAccountPassword) {
        // Only the initial value was used, by the constructor, so setting it later changes nothing
        // in this class.
        this.defaultAccountPassword = defaultAccountPassword;
    }

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		// Compared case-insensitively with RMS in authenticate; null skips the password-criteria
		// update.
		this.application = application;
	}
    
}
