/*
 * Checks a candidate password against a fixed set of rules and returns one ValidatorResponse for
 * each failed rule, in the order PWD002, PWD003, PWD009, PWD004 to PWD008, then PWD010.
 * validatePwdForOtherCriteria writes its failures straight into the list it is given. The other
 * checks return a boolean, which validatePassword turns into a list entry. Callers should pick out
 * failures by each entry's status flag, not by list size, because a passing PWD010 check also adds
 * an entry.
 */
package com.velrelin.capturems.util;

import com.velrelin.capturems.base.utility.ValidatorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialValidator {

	public static final Logger log = LogManager
			.getLogger(CredentialValidator.class);
	
	/**
	 * The words are pipe-separated so they drop straight into a regex alternation in
	 * validatePwdContainsAppOrOrgName, where matching ignores case.
	 */
	private static String IGNORE_WORDS_FOR_PWD = "EXAMPLECORP|RMS|ALM|ALELearnsetManager|RemoteMatchingService";
	private static String VALIDATION_CATEGORY_PWD = "PWD";

	/**
	 * Example: user "bob" with password "abc" gets PWD004, PWD005, PWD007 and PWD008 (too short,
	 * no uppercase letter, digit or special character). Because "abc" starts with none of the
	 * common words, an entry with a true status follows.
	 */
	public static List<ValidatorResponse> validatePassword(String userName,
			String password) {
		boolean isValid = true;
		List<ValidatorResponse> lstValidatorResponse = new ArrayList<ValidatorResponse>();
		/*
		 * validate the password does not contain the user name. returns
		 * invalid PWD002
		 */
		if (StringUtils.containsIgnoreCase(password, userName)) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD002.name(),
					CredentialErrorCodeMsg.PWD002.getCredValidationMsg(), isValid));
		}
		
		/*
		 * validate password contains either of application name or the company name. returns invalid PWD003
		 */
		isValid = validatePwdContainsAppOrOrgName(password);
		if (!isValid) {
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD003.name(),
					CredentialErrorCodeMsg.PWD003.getCredValidationMsg(), isValid));
		}
		
		/*
		 * validate the password value should not contain same characters
		 * consecutively three or more times.
		 */
		isValid = validatePwdContainsConsecutiveChars(password);
		if (!isValid) {
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD009.name(),
					CredentialErrorCodeMsg.PWD009.getCredValidationMsg(), isValid));
		}
		/*
		 *  validate all other password criteria.
		 */
		isValid = validatePwdForOtherCriteria(password,lstValidatorResponse);
		
		/*
		 * validate the password is not starting from the common words , i.e 'admin', 'password' etc.
		 */
		isValid = validateCommonPasswordWords(password);
		if (!isValid) {
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD010.name(),
					CredentialErrorCodeMsg.PWD010.getCredValidationMsg(), isValid));
		}
		// At this point isValid holds only the result of validateCommonPasswordWords, because each
		// earlier check reassigned it.
		if(isValid){
			lstValidatorResponse.add(new ValidatorResponse("Password is valid.", isValid));
		}
		return lstValidatorResponse;
	}

	public static boolean validatePwdContainsAppOrOrgName(String password) {
		/*
		 * Format the password by removing white space.
		 */
		if (!StringUtils.isEmpty(password) && password.contains("")) {
			// Whitespace is removed first, so a listed word split up by spaces still matches.
			password = password.replaceAll("\\s", "");
		}
		/*
		 * Make regex string for search in pattern
		 */
		String regex = new StringBuffer().append("^").append(".*(")
				.append(IGNORE_WORDS_FOR_PWD).append(").*").append("$")
				.toString();
		// The pattern has the form ^.*(word|word|...).*$ and is compiled case-insensitive, so a
		// listed word anywhere in the password returns false.
		Pattern pwdPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pwdPattern.matcher(password);
		if (matcher.find()) {
			return false;
		}
		return true;
	}

	public static boolean validatePwdContainsConsecutiveChars(String password) {
		// The backreference \1\1 needs the captured character twice more, so three identical
		// characters in a row from the class fail: "xaaay" fails, while "aab" passes.
		String consecutiveCharsRegex = "([a-z\\d\\ =,+-_,!,@,#,$,%^&*()\\s])\\1\\1";
		Pattern patternConsecutiveChars = Pattern.compile(
				consecutiveCharsRegex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = patternConsecutiveChars.matcher(password);
		if (matcher.find()) {
			return false;
		}
		return true;
	}
	
	public static boolean validatePwdForOtherCriteria(String password, List<ValidatorResponse> lstValidatorResponse){
		boolean isValid = true;
		// Both bounds are inclusive: 12 and 30 characters pass, while 11 and 31 fail.
		if (password.length() > 30
				|| password.length() < 12) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD004.name(),
					CredentialErrorCodeMsg.PWD004.getCredValidationMsg(), isValid));
		}
		String upperCaseChars = "(.*[A-Z].*)";
		// String.matches must cover the whole string, which is why each class pattern has .* on
		// both sides.
		if (!password.matches(upperCaseChars)) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD005.name(),
					CredentialErrorCodeMsg.PWD005.getCredValidationMsg(), isValid));
		}
		String lowerCaseChars = "(.*[a-z].*)";
		if (!password.matches(lowerCaseChars)) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD006.name(),
					CredentialErrorCodeMsg.PWD006.getCredValidationMsg(), isValid));
		}
		String numbers = "(.*[0-9].*)";
		if (!password.matches(numbers)) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD007.name(),
					CredentialErrorCodeMsg.PWD007.getCredValidationMsg(), isValid));
		}
		// Only characters in this class count as special, so a period or question mark does not
		// satisfy PWD008.
		String specialChars = "(.*[ !@#$%^&*() =+_-].*$)";
		if (!password.matches(specialChars)) {
			isValid = false;
			lstValidatorResponse.add(new ValidatorResponse(
					VALIDATION_CATEGORY_PWD,
					CredentialErrorCodeMsg.PWD008.name(),
					CredentialErrorCodeMsg.PWD008.getCredValidationMsg(), isValid));
		}
		// Returns false if any of the five checks failed, and each failure is already in the
		// caller's list.
		return isValid;
	}

	public static boolean validateCommonPasswordWords(String password) {
		List<String> lstCommonPwd = constructCommonPwdWordList();
		for (String str : lstCommonPwd) {
			// Only a prefix counts, and case is ignored: "Admin2024!xyz" fails, while
			// "MyAdmin2024!" passes.
			if (StringUtils.startsWithIgnoreCase(password, str)) {
				return false;
			}
		}
		return true;
	}

	private static List<String> constructCommonPwdWordList() {
		// The list is rebuilt on each call, and its order does not change the result, since any
		// prefix match rejects.
		List<String> lstCommonPwd = new ArrayList<String>();
		lstCommonPwd.add("123456");
		lstCommonPwd.add("sunshine");
		lstCommonPwd.add("qwerty123");
		lstCommonPwd.add("princess");
		lstCommonPwd.add("!@#$%^&*");
		lstCommonPwd.add("charlie");
		lstCommonPwd.add("654321");
		lstCommonPwd.add("donald");
		lstCommonPwd.add("Password");
		lstCommonPwd.add("Football");
		lstCommonPwd.add("welcome");
		lstCommonPwd.add("iloveyou");
		lstCommonPwd.add("iloveu");
		lstCommonPwd.add("admin");
		lstCommonPwd.add("abc123");
		lstCommonPwd.add("aa123456");
		return lstCommonPwd;
	}
}
