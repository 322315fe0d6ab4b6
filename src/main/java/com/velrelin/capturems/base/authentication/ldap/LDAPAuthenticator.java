/*
 * Authenticates a user name and password against an LDAP server using JNDI simple binds. The
 * configured URL is split once, at construction, into a server address and an optional root DN.
 * Each authenticate call first checks the settings. It then either binds directly with a DN built
 * from userDnTemplate, or binds as a service account, searches the candidate base DNs for the
 * user's entry and binds again with the DN it found. Directory errors yield false, while missing
 * required settings throw ServiceRuntimeException.
 */
package com.velrelin.capturems.base.authentication.ldap;

import com.velrelin.capturems.base.CommonErrorCodes;
import com.velrelin.capturems.base.ServiceRuntimeException;
import com.velrelin.capturems.base.authentication.Authenticator;
import com.velrelin.capturems.base.utility.BeanUtils;
import com.velrelin.capturems.base.utility.crypt.CfgEncoder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPAuthenticator implements Authenticator {
	private static final Logger log = LogManager.getLogger(LDAPAuthenticator.class);

	public static final String TYPE = "ldap";

	private String ldapUrl;

	/**
	 * Template for a full user DN with a {user} placeholder; when it is set, authentication binds
	 * directly and the search settings are not needed.
	 */
	private String userDnTemplate;

	private String ldapUserDn;

	private String ldapUserPassword;

	private String userSearchFilter;

	/**
	 * Base DNs to search, each suffixed with rootDn when there is one; see getUserBaseDNs.
	 */
	private String[] userSearchPaths;
	
	/**
	 * Derived by init from ldapUrl: this is the scheme, host and port part, and rootDn is the path
	 * after it, or null.
	 */
	private String ldapBaseUrl;
		
	private String rootDn;

	public LDAPAuthenticator(String ldapUrl) {
		this.ldapUrl = ldapUrl;
		init();
	}

	/**
	 * init runs after the config is applied because it reads ldapUrl and ldapUserPassword.
	 */
	public LDAPAuthenticator(Map<String, String> config) {
		BeanUtils.fromProperties(this, config);
		init();
	}

	private void init() {
		// ldapUrl is required
		if (ldapUrl == null)
			throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.PROPERTY_NULL, new String[] { "ldapUrl" });

		int baseUrlLen = ldapUrl.indexOf('/', "ldaps://".length());
		if (baseUrlLen > 0) {
			rootDn = StringUtils.trimToNull(ldapUrl.substring(baseUrlLen + 1));
			ldapBaseUrl = ldapUrl.substring(0, baseUrlLen);
		} else {
			ldapBaseUrl = ldapUrl;
		}

		// The field is replaced by its decrypted form, so getLdapUserPassword returns the
		// decrypted value afterwards.
		if (ldapUserPassword != null)
			this.ldapUserPassword = CfgEncoder.decryptSilently(ldapUserPassword);
	}

	/**
	 * Runs on every authenticate call rather than at construction, so settings changed later
	 * through setters are also checked; only the search-and-bind path needs the service account
	 * and a filter.
	 */
	private void checkConstraints() {
		if (userDnTemplate == null) {
			if (ldapUserDn == null) {
				log.error(
						"An LDAP account is required that is used to search the DN of a user when not providing an template for user DNs");
				throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.PROPERTY_NULL, new String[] { "ldapUserDn" });
			}
			if (ldapUserPassword == null) {
				log.error(
						"An LDAP account is required that is used to search the DN of a user when not providing an template for user DNs");
				throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.PROPERTY_NULL, new String[] { "ldapUserPassword" });
			}
			if (userSearchFilter == null) {
				log.error(
						"A filter is required that is used to search for user DNs by name unless a template for user DNs is provided");
				throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.PROPERTY_NULL, new String[] { "userSearchFilter" });
			}
		}
	}

	@Override
	public boolean authenticate(String userName, String password) {
		checkConstraints();
		if (userDnTemplate != null)
			return authenticateByDirectBind(userName, password);
		else
			return authenticateBySearchAndBind(userName, password);
	}

	private boolean authenticateByDirectBind(String userName, String password) {
		if (userName == null)
			return false;
		// Rdn.escapeValue escapes DN special characters, so a name like "a,b" becomes "a\,b" and
		// cannot add RDNs; the template must yield a full DN because the bind goes to ldapBaseUrl
		// without rootDn.
		String dn = StringUtils.replace(userDnTemplate, "{user}", Rdn.escapeValue(userName));
		return tryBind(dn, password);
	}

	private boolean tryBind(String dn, String password) {
		// a simple bind without a password is treated by LDAP servers as an unauthenticated bind
		if (password == null || password.isEmpty())
			return false;
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, ldapBaseUrl);
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.REFERRAL, "follow");
		try {
			// Creating the context performs the bind; it is closed at once because only success
			// matters.
			DirContext bindCtx = new InitialDirContext(env);
			bindCtx.close();
		} catch (AuthenticationException e) {
			return false;
		} catch (NamingException e) {
			log.error("LDAP authentication failed", e);
			return false;
		}
		return true;
	}

	private boolean authenticateBySearchAndBind(String userName, String password) {
		Hashtable<String, String> searchEnv = new Hashtable<String, String>();
		searchEnv.put(Context.PROVIDER_URL, ldapBaseUrl);
		searchEnv.put(Context.SECURITY_PRINCIPAL, ldapUserDn);
		searchEnv.put(Context.SECURITY_CREDENTIALS, ldapUserPassword);
		searchEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		searchEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		searchEnv.put(Context.REFERRAL, "follow");
		DirContext searchCtx;
		String dn = null;
		try {
			// Binds as the service account; a failure here is caught below and yields false.
			searchCtx = new InitialDirContext(searchEnv);
			try {
				SearchControls ctls = new SearchControls();
				ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// Only distinguishedName is requested; entries that lack it fall back to
				// getNameInNamespace.
				ctls.setReturningAttributes(new String[] { "distinguishedName" });
				String filter = StringUtils.replace(userSearchFilter, "{user}", escapeFilterValue(userName));
				NamingEnumeration<SearchResult> answer;
				SearchResult searchResult;
				// Only the first result of each base is read, and a match in a later base replaces
				// a DN found in an earlier one.
				for (String base : getUserBaseDNs(searchCtx)) {
					answer = searchCtx.search(base, filter, ctls);
					if (answer.hasMore()) {
						searchResult = answer.next();
						if (searchResult.getAttributes().get("distinguishedName") != null)
							dn = (String) searchResult.getAttributes().get("distinguishedName").get();
						else
							dn = searchResult.getNameInNamespace();
					}
				}
			} finally {
				// The search connection is closed before the user bind, which opens its own
				// connection.
				searchCtx.close();
			}
			if (dn == null) {
				return false;
			} else {
				return tryBind(dn, password);
			}
		} catch (NamingException e) {
			log.error("LDAP authentication failed", e);
			return false;
		}
	}

	/**
	 * Escapes characters with special meaning in LDAP search filters (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuilder escaped = new StringBuilder(value.length());
		// e.g. "a*(b)" becomes "a\2a\28b\29".
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public String getLdapUrl() {
		return ldapUrl;
	}

	/**
	 * init runs only in the constructors, so changing ldapUrl here does not update ldapBaseUrl or
	 * rootDn.
	 */
	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	public String getUserDnTemplate() {
		return userDnTemplate;
	}

	public void setUserDnTemplate(String userDnTemplate) {
		this.userDnTemplate = userDnTemplate;
	}

	public String getLdapUserDn() {
		return ldapUserDn;
	}

	public void setLdapUserDn(String ldapUserDn) {
		this.ldapUserDn = ldapUserDn;
	}

	public String getLdapUserPassword() {
		return ldapUserPassword;
	}

	public void setLdapUserPassword(String ldapUserPassword) {
		this.ldapUserPassword = ldapUserPassword;
	}

	public String[] getUserSearchPaths() {
		return userSearchPaths;
	}

	public void setUserSearchPaths(String[] userSearchPaths) {
		this.userSearchPaths = userSearchPaths;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	private List<String> getUserBaseDNs(DirContext context) {
		List<String> baseDNs = new ArrayList<>();
		// With no search paths, rootDn is the single base. Without rootDn, the server's
		// namingContexts are read from the root entry, and a failure there leaves the list empty,
		// so no search runs and authentication returns false.
		if (userSearchPaths == null || userSearchPaths.length == 0) {
			if (rootDn != null) {
				baseDNs.add(rootDn);
			} else {
				try {
					Attributes rootAttributes = context.getAttributes("", new String[] { "namingContexts" });
					NamingEnumeration<?> entries = rootAttributes.get("namingContexts").getAll();
					while (entries.hasMore()) {
						baseDNs.add((String) entries.next());
					}
				} catch (NamingException e) {
					log.warn(e);
				}
			}
		} else {
			for (String searchPath : userSearchPaths) {
				if (rootDn != null && rootDn.length() > 0) {
					// e.g. path "ou=people" with rootDn "dc=corp" becomes "ou=people, dc=corp".
					searchPath += ", " + rootDn;
				}
				baseDNs.add(searchPath);
			}
		}
		return baseDNs;
	}
	
	public Map<String, String> getConfigurationAsMap() {
		Map<String, String> m = BeanUtils.asProperties(this);
		// Adds the type key with TYPE so the map identifies which authenticator kind it
		// configures.
		m.put("type", TYPE);
		return m;
	}
	
	public String getRootDn() {
		return rootDn;
	}
}
