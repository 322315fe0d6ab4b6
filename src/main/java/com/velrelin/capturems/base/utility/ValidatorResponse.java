package com.velrelin.capturems.base.utility;

/**
 * The result of one validation rule: its category and code, a message and whether the value passed.
 */
public class ValidatorResponse {

	private String validationCategory;
	private String validationCode;
	private String validationMsg;
	private boolean validationStatus;

	public ValidatorResponse(String category, String code, String msg, boolean status) {
		this.validationCategory = category;
		this.validationCode = code;
		this.validationMsg = msg;
		this.validationStatus = status;
	}

	/**
	 * For rules without a category or code, both stay null. There are no setters, so a response
	 * never changes after construction.
	 */
	public ValidatorResponse(String msg, boolean status) {
		this(null, null, msg, status);
	}

	public String getValidationCategory() {
		return validationCategory;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public String getValidationMsg() {
		return validationMsg;
	}

	public boolean isValidationStatus() {
		return validationStatus;
	}
}
