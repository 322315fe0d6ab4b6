/*
 * Handles the admin-only internal-account endpoints by handing storage to the repository and
 * running each new password through CredentialValidator before it is saved. Any failed check
 * becomes a 401 response whose X-CPTMS-ErrorCode header carries the comma-joined codes. Setting
 * the Administrator password also stores defaultPwdCriteriaConform=true in the "authentication"
 * system properties, and getDefaultPasswordConformStatus reads that value back. The system
 * configuration service is injected by setter, so it must be set before either of those two paths
 * runs.
 */
package com.velrelin.capturems.user.service;

import com.velrelin.capturems.base.config.service.SystemConfigurationServiceImpl;
import com.velrelin.capturems.base.utility.ValidatorResponse;
import com.velrelin.capturems.user.manager.Account;
import com.velrelin.capturems.user.manager.AccountRepository;
import com.velrelin.capturems.util.CredentialErrorCodeMsg;
import com.velrelin.capturems.util.CredentialValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The implementation class of user account service.
 * 
 *
 */
public class UserAccountServiceImpl implements UserAccountService {
	public static final Logger log = LogManager
			.getLogger(UserAccountServiceImpl.class);
	private AccountRepository accountRepository;
	/**
	 * Set only through setSysConfigService and null until then.
	 */
	private SystemConfigurationServiceImpl sysConfigService;

	public UserAccountServiceImpl(AccountRepository accountRepository) {
		this.accountRepository = accountRepository;
	}

	@Override
	public void configureInternalUserAccount(String name, String password) {
		StringBuffer sbConcatenatedValidationCodes = new StringBuffer();
		StringBuffer sbConcatenatedValidationMsgs = new StringBuffer();

		boolean isInvalidPwd = false;
		// StringUtils.isEmpty treats null and "" alike, so a missing name or password skips
		// validation and goes to the PWD001 branch below.
		if(!StringUtils.isEmpty(name) && !StringUtils.isEmpty(password)){
		 List<ValidatorResponse> lstValidatorResp = CredentialValidator.validatePassword(name, password);
		// Only entries with a false status are collected, so an entry the validator adds with a
		// true status is passed over.
		for(ValidatorResponse vResp : lstValidatorResp){
			if(!vResp.isValidationStatus()){
				isInvalidPwd = true;
				// The separator is added only once the buffer holds text, so failures PWD004 and
				// PWD007 give the header "PWD004,PWD007" with no leading comma.
				if(!ObjectUtils.isEmpty(sbConcatenatedValidationCodes)){
					sbConcatenatedValidationCodes.append(",");
				}
				sbConcatenatedValidationCodes.append(vResp.getValidationCode());
				
				if(!ObjectUtils.isEmpty(sbConcatenatedValidationMsgs)){
					sbConcatenatedValidationMsgs.append("\n");
				}
				// Each message becomes its own line in the log entry, prefixed with "-".
				sbConcatenatedValidationMsgs.append("-"+vResp.getValidationMsg());
			}
			
		}
		if (isInvalidPwd) {
			log.error("Password is invalid because -\n"+sbConcatenatedValidationMsgs.toString());
			Response.ResponseBuilder builder = Response
																.status(Response.Status.UNAUTHORIZED);
			// Custom Header
			builder.header("X-CPTMS-ErrorCode", sbConcatenatedValidationCodes.toString());
			throw new WebApplicationException(builder.build());
		}

			// Reached only when no check failed, and the account is stored as ACTIVE.
			accountRepository.configureAccount(new Account(name, password, Account.ACTIVE));
			// The name match ignores case, so "administrator" also sets the flag.
			if(!StringUtils.isEmpty(name) && "Administrator".equalsIgnoreCase(name)){
				// Reads the whole "authentication" map, sets the flag and writes the map back, so
				// the other keys are kept.
				Map<String, String> properties = sysConfigService.getSystemProperties("authentication");
				properties.put("defaultPwdCriteriaConform", "true");
				sysConfigService.setSystemProperties("authentication", properties);						
				log.info("Default user's (Administrator) password successfully conformed and changed. ");
			}
		}else{
			log.error(CredentialErrorCodeMsg.PWD001.getCredValidationMsg());
			Response.ResponseBuilder builder = Response
					.status(Response.Status.UNAUTHORIZED);
			// Custom Header
			builder.header("X-CPTMS-ErrorCode", CredentialErrorCodeMsg.PWD001.name());	
			throw new WebApplicationException(builder.build());
		}
	}

	@Override
	public void deleteInternalUserAccount(String name) {
		accountRepository.deleteAccount(name, false);
	}
	
	@Override
	public String getInternalAccountPassword(String account) {
		Account acc = accountRepository.getAccount(account);
		// Returns null when no account has that name.
		return (acc != null) ? acc.getPassword() :null;
	}

	@Override
	public List<String> getInternalUserAccountNames() {
		return accountRepository.getAccoutNames(false);
	}

	@Override
	public Account getInternalAccount(String account) {
		return accountRepository.getAccount(account);
	}
	
	/**
	 * returns the status if Administrator's password have been edited, conforming to validation criteria.
	 * 
	 * @param account
	 * 
	 */
	@Override
	public String getDefaultPasswordConformStatus(String account) {
		// Stays "false" for any account other than administrator (in any case) or when the flag
		// was never stored; otherwise the stored string is returned unchanged.
		String pwdConformStatus = "false";
		Map<String, String> properties =  sysConfigService.getSystemProperties("authentication");
		if(!properties.isEmpty() && null != properties && account.equalsIgnoreCase("administrator") && properties.containsKey("defaultPwdCriteriaConform")){
			pwdConformStatus = properties.get("defaultPwdCriteriaConform");
			log.debug("defaultPwdCriteriaConform -"+pwdConformStatus);
		}
		return pwdConformStatus;
		
	}

	public SystemConfigurationServiceImpl getSysConfigService() {
		return sysConfigService;
	}

	public void setSysConfigService(SystemConfigurationServiceImpl sysConfigService) {
		this.sysConfigService = sysConfigService;
	}
}
