package com.velrelin.capturems.base.utility.exception;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ErrorMessageLocalizer implements Serializable {
	private static final long serialVersionUID = 4100951484039303400L;
	public static String resourceBundlePath;

	/**
	 * NumberFormat is not thread-safe, so buildErrorCode locks on it.
	 */
	protected static final NumberFormat errorNoFormat = new DecimalFormat();
	private static final Pattern typeExtractionPattern = Pattern.compile("\\{(\\d+)\\:(\\w+)\\}");

	static {
		errorNoFormat.setGroupingUsed(false);
		errorNoFormat.setMaximumFractionDigits(0);
		// Pads to at least four digits without grouping, e.g. "CAP" and 42 give "CAP0042", while
		// 12345 gives "CAP12345".
		errorNoFormat.setMinimumIntegerDigits(4);
	}

	public static String buildErrorCode(String category, int errorNo) {
		synchronized (errorNoFormat) {
			return category + errorNoFormat.format(errorNo);
		}
	}

	/**
	 * In case a message with a given message key cannot be retrieved from a resource
	 * bundle construct a replacement with the error code and a reason
	 * 
	 * @param errorCode
	 * @param reason
	 */
	private static String getNonLocalizedMessage(String errorCode, String reason) {
		return errorCode + " [" + reason + "]";
	}

	/**
	 * E.g. "CAP" becomes "cap_msg", or resourceBundlePath + "/cap_msg" when a path is set.
	 */
	private static String getResourceBundleName(String category) {
		String resourceBundleName = category.toLowerCase() + "_msg";

		// TODO: Performance concern: on each access a string concatenation is
		// performed. Is this acceptable?
		if (resourceBundlePath != null) {
			resourceBundleName = resourceBundlePath + "/" + resourceBundleName;
		}

		return resourceBundleName;
	}

	public static String getLocalizedMessage(String category, int errorNo, String[] params, Locale locale,
			boolean includeErrorNo) {
		String errorCode = buildErrorCode(category, errorNo);
		ResourceBundle bundle = null;
		String message;

		try {
			bundle = ResourceBundle.getBundle(getResourceBundleName(category), locale);
		} catch (MissingResourceException e) {
			// no bundle available with the given name.
			return getNonLocalizedMessage(errorCode, "bundle not available");
		}

		try {
			// The key is the unpadded number, e.g. 42 looks up "42".
			message = bundle.getString(Integer.toString(errorNo));
			// 
			// Remove types from the message parameter placeholders, e.g. {0:text} becomes {0},
			// so that the parameters can be substituted.
			// 
			message = message.replaceAll("\\{(\\d+)\\:\\w+\\}", "{$1}");

			if (params != null && message.length() > 0) {
				int pos = 0;

				// check if message starts with a parameter placeholder. Special handling needed
				// to avoid uppercase/lowercase problems in German, e.g.: "{0} wurde gelöscht"
				boolean beginWithParam = (message.charAt(pos) == '{');

				for (pos = 0; pos < params.length; pos++) {
					// A null parameter shows as "---". Placeholders beyond params.length stay
					// literal, and extra params are ignored.
					String param = params[pos] == null ? "---" : params[pos];
					message = StringUtils.replace(message, "{" + pos + "}", param);
				}
				if (beginWithParam) {
					// if message has the form {x} Word... then we do not
					// like to show Word in lower case
					if (message.length() > 0 && Character.isLowerCase(message.charAt(0))) {
						message = Character.toUpperCase(message.charAt(0)) + message.substring(1);
					}
				}
			}
			if (!includeErrorNo) {
				return message;
			}
			StringBuilder sb = new StringBuilder(100);
			sb.append(errorCode);
			sb.append(": ");
			sb.append(message);
			message = sb.toString();
			return message;
		} catch (MissingResourceException e) {
			// No message defined with the given message key within the
			// message bundle
			return getNonLocalizedMessage(errorCode, "message text not available");
		}
	}

	/**
	 * Returns one type per parameter, defaulting to "text", taken from {n:type} placeholders.
	 * Indices at or past params.length are ignored. Null params throws NullPointerException.
	 */
	public static String[] getParameterTypes(String category, int errorNo, String[] params, Locale locale) {
		String[] paramTypes = new String[params.length];
		Arrays.fill(paramTypes, "text");
		ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle(getResourceBundleName(category), locale);
			if (bundle != null) {
				String errorMessage = bundle.getString(Integer.toString(errorNo));
				Matcher m = typeExtractionPattern.matcher(errorMessage);
				while (m.find()) {
					int index = Integer.parseInt(m.group(1));
					if (index < paramTypes.length) {
						paramTypes[index] = m.group(2).trim();
					}
				}
			}
		} catch (MissingResourceException e) {
			// no bundle or message available; all parameters keep the default type
		}
		return paramTypes;
	}

}
