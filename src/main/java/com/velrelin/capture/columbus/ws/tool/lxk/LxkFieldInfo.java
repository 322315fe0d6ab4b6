package com.velrelin.capture.columbus.ws.tool.lxk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An extracted field of a Lexmark-style document: id, name, type (ordinal of {@link FieldType}) and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LxkFieldInfo {

	private int fid;
	private String fname;
	/**
	 * An ordinal of FieldType, appended by getNormName as a number rather than a name.
	 */
	private int ftype;
	private String fval;

	/**
	 * @return The name as a field name of the learn set: blanks as underscores, lower case, with "_" and the type
	 *         appended if asked (as {@link LxkFieldValueReader#toIval} writes it).
	 */
	public String getNormName(boolean withType) {
		// Only blanks become underscores, and a null name throws. E.g. "Invoice Date" with type 3
		// gives "invoice_date_3", without type "invoice_date".
		String name = fname.replace(' ', '_').toLowerCase();
		return withType ? name + "_" + ftype : name;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public String getFval() {
		return fval;
	}

	public void setFval(String fval) {
		this.fval = fval;
	}
}
