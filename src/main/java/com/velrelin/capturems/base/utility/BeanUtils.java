/*
 * Moves bean properties through string maps by JavaBeans introspection. fromProperties converts
 * each map value to its setter's type and calls the setter. asProperties reads each property that
 * also has a setter and turns it into a string, so its output can be fed back to fromProperties.
 * Failures of introspection or of a reflective call surface as IllegalArgumentException.
 */
package com.velrelin.capturems.base.utility;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies bean properties from and to string maps. Supported types: String, int, long, boolean (and their wrappers)
 * and String[], whose elements are separated by <code>;</code> (LDAP DNs contain commas).
 */
public class BeanUtils {

	public static final String ARRAY_SEPARATOR = ";";

	private BeanUtils() {
	}

	/**
	 * Sets the bean's writable properties named in the map; other keys are ignored.
	 */
	public static void fromProperties(Object bean, Map<String, String> props) {
		if (props == null) {
			return;
		}
		for (PropertyDescriptor property : properties(bean)) {
			Method setter = property.getWriteMethod();
			// Only keys present in the map are applied, while a key mapped to null still calls the
			// setter, with null or the primitive default that convert gives.
			if (setter != null && props.containsKey(property.getName())) {
				invoke(setter, bean, convert(props.get(property.getName()), property.getPropertyType()));
			}
		}
	}

	/**
	 * Returns the bean's readable and writable properties that are not null.
	 */
	public static Map<String, String> asProperties(Object bean) {
		Map<String, String> result = new HashMap<String, String>();
		for (PropertyDescriptor property : properties(bean)) {
			// Properties without a setter are skipped, so every key written here can be set back
			// by fromProperties.
			if (property.getReadMethod() != null && property.getWriteMethod() != null) {
				Object value = invoke(property.getReadMethod(), bean);
				if (value instanceof String[]) {
					result.put(property.getName(), StringUtils.join((String[]) value, ARRAY_SEPARATOR));
				} else if (value != null) {
					result.put(property.getName(), value.toString());
				}
			}
		}
		return result;
	}

	private static PropertyDescriptor[] properties(Object bean) {
		try {
			// Stopping at Object.class leaves out getClass, so no class property appears in either
			// direction.
			return Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String[].class) {
			// StringUtils.split drops empty tokens, so "a;;b" becomes {"a", "b"}.
			return value != null ? StringUtils.split(value, ARRAY_SEPARATOR) : null;
		} else if (type == int.class || type == Integer.class) {
			// Values are trimmed before parsing, so " 42 " gives 42, while text that is not a
			// number throws NumberFormatException. A null value gives 0 for a primitive and null
			// for a wrapper.
			return value != null ? Integer.valueOf(value.trim()) : (type == int.class ? 0 : null);
		} else if (type == long.class || type == Long.class) {
			return value != null ? Long.valueOf(value.trim()) : (type == long.class ? 0L : null);
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf yields true only for "true" in any case, so "yes" becomes false.
			return value != null ? Boolean.valueOf(value.trim()) : (type == boolean.class ? Boolean.FALSE : null);
		}
		// Any other property type receives the string as it is.
		return value;
	}

	private static Object invoke(Method method, Object bean, Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("property " + method.getName() + " of " + bean.getClass().getName(), e);
		}
	}
}
