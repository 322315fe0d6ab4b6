package com.velrelin.capturems.base.utility;

/**
 * Helpers for handling untrusted values safely.
 */
public class SecurityUtils {

	private SecurityUtils() {
	}

	/**
	 * @return The value with line breaks replaced by blanks, so that it cannot forge log lines.
	 */
	public static String formatLogStringVariable(String value) {
		// Each CR and each LF is replaced singly, so "a\r\nb" becomes "a  b".
		return value != null ? value.replaceAll("[\\r\\n]", " ") : null;
	}
}
