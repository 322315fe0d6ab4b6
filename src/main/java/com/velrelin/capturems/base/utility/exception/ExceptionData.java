/*
 * Carries an error category, number and message parameters and renders them through
 * ErrorMessageLocalizer, which looks the number up in a per-category resource bundle. getMessage
 * uses the default locale, leaves out the error code and adds the optional detail. toString adds
 * the code in front and leaves out the detail.
 */
package com.velrelin.capturems.base.utility.exception;

import java.io.Serializable;
import java.util.Locale;

public class ExceptionData implements Serializable {

	private static final long serialVersionUID = -5951499484346413363L;

	/**
	 * The code is the category followed by the number padded to at least four digits, so ("ABC",
	 * 7) gives "ABC0007".
	 */
	public static String buildErrorCode(String category, int errorNo) {
		return ErrorMessageLocalizer.buildErrorCode(category, errorNo);
	}

	private String category;
	private int errorNo;
	private String[] parameters;
	private String detailMessage;

	/**
	 * The parameter array is stored as given, without a copy.
	 */
	public ExceptionData(String category, int errorNo, String... params) {
		this.category = category;
		this.errorNo = errorNo;
		this.parameters = params;
	}

	public String getCategoy() {
		return category;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public String getErrorCode() {
		return buildErrorCode(category, errorNo);
	}

	public int getErrorNo() {
		return errorNo;
	}

	public String getLocalizedMessage(Locale locale) {
		return ErrorMessageLocalizer.getLocalizedMessage(category, errorNo, parameters, locale, false);
	}

	/**
	 * For example, the text "Missing file" with the detail "x" gives "Missing file [x]", and a
	 * missing bundle gives "ABC0007 [bundle not available]".
	 */
	public String getMessage() {
		String detail = getLocalizedMessage(Locale.getDefault());
		if (detailMessage != null) {
			detail += " [" + detailMessage + "]";
		}

		return detail;
	}

	public String[] getParameters() {
		return parameters;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	/**
	 * With includeErrorNo true this gives text such as "ABC0007: Missing file".
	 */
	@Override
	public String toString() {
		return ErrorMessageLocalizer.getLocalizedMessage(category, errorNo, parameters, Locale.getDefault(), true);
	}
}
