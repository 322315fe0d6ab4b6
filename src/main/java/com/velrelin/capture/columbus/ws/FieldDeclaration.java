package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velrelin.capture.columbus.ws.impl.WSUtil;

import java.util.Objects;

/**
 * The declaration of a field: its id, name, type (phrase, int, string, date, amount), format, constant (COMPANY
 * for the class field) and whether it is required.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class FieldDeclaration
{
	/**
	 * The short constructor and the no-arg one leave format and constant as "" rather than null.
	 */
	private int fieldId;

	private String name;

	private String type;

	private String format = "";

	private String constant = "";

	private boolean required;

	public FieldDeclaration()
	{
	}

	/**
	 * No format and no constant, so this can never declare the class field.
	 */
	public FieldDeclaration(final int fieldId, final String name, final String type, final boolean required)
	{
		this(fieldId, name, type, "", "", required);
	}

	public FieldDeclaration(final int fieldId, final String name, final String type, final String format,
			final String constant, final boolean required)
	{
		this.fieldId = fieldId;
		this.name = name;
		this.type = type;
		this.format = format;
		this.constant = constant;
		this.required = required;
	}

	/**
	 * @return The name as the engine takes it: blanks become underscores.
	 */
	public String asNormalizedName() {
		return name != null ? name.replace(' ', '_') : null;
	}

	/**
	 * @return Whether the value may be learned as a value of a field of the given type.
	 */
	public static boolean checkValueAllowed(final String value, final String type) {
		return value != null && (type == null || WSUtil.isValidExtractionCell(type, value));
	}

	/**
	 * @return The name of the string type "text" (or "word"), in upper case if asked.
	 */
	public static String representStringAsTextOrWord(final boolean asText, final boolean upperCase) {
		String result = asText ? "text" : "word";
		return upperCase ? result.toUpperCase() : result;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(final int fieldId) {
		this.fieldId = fieldId;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(final String format) {
		this.format = format;
	}

	public String getConstant() {
		return constant;
	}

	public void setConstant(final String constant) {
		this.constant = constant;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(final boolean required) {
		this.required = required;
	}

	/**
	 * All six properties take part, so the same id with a different name or flag is a different
	 * declaration.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof FieldDeclaration)) {
			return false;
		}
		FieldDeclaration decl = (FieldDeclaration) obj;
		return fieldId == decl.fieldId && required == decl.required && Objects.equals(name, decl.name)
				&& Objects.equals(type, decl.type) && Objects.equals(format, decl.format)
				&& Objects.equals(constant, decl.constant);
	}

	/**
	 * Uses the same six properties as equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fieldId, name, type, format, constant, required);
	}
}
