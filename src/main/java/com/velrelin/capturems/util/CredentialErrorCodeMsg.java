/*
 * Pairs each password error code with its message text. The constant's name() becomes the code in
 * ValidatorResponse entries and in the X-CPTMS-ErrorCode header, and getCredValidationMsg supplies
 * the text.
 */
package com.velrelin.capturems.util;

public enum CredentialErrorCodeMsg {
	
	/**
	 * Used by the account service itself, not by CredentialValidator, when the name or password is
	 * empty.
	 */
	PWD001("User name or password must not be empty."),
	PWD002("User name should not be in the password value."),
	PWD003("Password should not contain either of application name or the company name."),
	PWD004("Password should not be less than 12 and more than 30 characters in length."),
	PWD005("Password must have atleast one uppercase character."),
	PWD006("Password must have atleast one lowercase character."),
	PWD007("Password must have atleast one number."),
	PWD008("Password must have atleast one special character among !@#$%^&*()=+_- or a space."),
	PWD009("Password does not allow the same character three or more times in succession."), 
	PWD010("Password should not start with the common words , i.e - 'admin','password' etc.");
	
	
	private String credValidationMsg;
	
	CredentialErrorCodeMsg(String credValidationMsg){
		this.credValidationMsg = credValidationMsg;
	}

	public String getCredValidationMsg() {
		return credValidationMsg;
	}
}
