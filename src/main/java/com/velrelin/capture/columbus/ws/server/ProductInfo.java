/*
 * Loads the company, product name, short name and version from the product resource bundle once,
 * when the class is first used, and serves them through static getters.
 */
package com.velrelin.capture.columbus.ws.server;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductInfo implements Serializable {

	private static final long serialVersionUID = -2164559555255038334L;
	@SuppressWarnings("unused")
	private static final Logger log = LogManager.getLogger(ProductInfo.class);
	private static boolean customized = false;
	private static String company = ""; 
	private static String productName = ""; 
	private static String productNameShort = "";
	private static String version = "";

	static {
		load();
	}

	private static void load() {

		// getBundle and getString throw MissingResourceException for a missing bundle or key,
		// which escapes the static initializer and stops the class from loading.
		ResourceBundle rsb = ResourceBundle.getBundle("product");
		if (null != rsb) {
			// An empty value leaves the field at its default empty string, so a blank entry still
			// reads as empty.
			if (!ObjectUtils.isEmpty(rsb.getString("company"))) {
				company = rsb.getString("company");
			}
			if (!ObjectUtils.isEmpty(rsb.getString("productName"))) {
				productName = rsb.getString("productName");
			}
			if (!ObjectUtils.isEmpty(rsb.getString("productNameShort"))) {
				productNameShort = rsb.getString("productNameShort");
			}
			if (!ObjectUtils.isEmpty(rsb.getString("version"))) {
				version = rsb.getString("version");
			}
		}
	}

	public static String getCompany() {
		return company;
	}

	public static String getProductName() {
		return productName;
	}

	public static String getVersion() {
		return version;
	}

	public static boolean isCustomized() {
		return customized;
	}

	public static String getProductNameShort() {
		return productNameShort;
	}
}
