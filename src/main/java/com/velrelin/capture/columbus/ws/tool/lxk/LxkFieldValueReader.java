/*
 * Maps JSON extraction results, read with Jackson into an LxkFieldSet, either to FieldInfo values
 * matched against declared fields or to a tab-separated ival text file. Both paths emit the class
 * id from getCid first, then one item per extracted field from getEfs. Numeric type codes become
 * lowercase FieldType names by ordinal.
 */
package com.velrelin.capture.columbus.ws.tool.lxk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LxkFieldValueReader {

	/**
	 * Used only by toIval, as the name column of the class id line.
	 */
	private String companyFieldName = "document_class_id";

	public LxkFieldSet read(String pathToJson) throws IOException {
		return new ObjectMapper().readValue(new File(pathToJson), LxkFieldSet.class);
	}

	public LxkFieldSet parse(byte[] data) throws IOException {
		return new ObjectMapper().readValue(data, LxkFieldSet.class);
	}

	public List<FieldInfo> parse(FieldDeclarationSet fieldDeclarations, byte[] data, boolean failOnUnknownOrWrongType) throws IOException {
		LxkFieldSet lxkFieldSet = parse(data);
		FieldDeclaration companyField = fieldDeclarations.getCompanyField();

		List<FieldInfo> fields = new ArrayList<>();
		if (companyField != null) {
			// The class id goes first as a decimal string, but only when the declarations name a
			// company field.
			fields.add(new FieldInfo(companyField.getFieldId(), Integer.toString(lxkFieldSet.getCid())));
		}

		FieldDeclaration declaration;
		String type;
		for (LxkFieldInfo lxkField : lxkFieldSet.getEfs()) {
			declaration = fieldDeclarations.get(lxkField.getFname());
			if (declaration == null) {
				// Fallback lookup with spaces replaced, so "Invoice Number" is also tried as
				// "Invoice_Number".
				declaration = fieldDeclarations.get(lxkField.getFname().replace(' ', '_'));
			}
			// Fields with no matching declaration are skipped, whatever the flag says.
			if (declaration != null) {
				if (failOnUnknownOrWrongType) {
					// A type code outside 0 to 5 throws ArrayIndexOutOfBoundsException; code 3
					// gives "amount".
					type = FieldType.values()[lxkField.getFtype()].name().toLowerCase();
					if (!StringUtils.equals(declaration.getType(), type)) {
						throw new RuntimeException("type mismatch for field " + declaration.getName() + " - declared: " + declaration.getType() + ", found: " + type);
					}
				}
				fields.add(new FieldInfo(declaration.getFieldId(), lxkField.getFval()));
			}
		}

		return fields;
	}

	public void toIval(String pathToJson, String pathToIval) throws IOException {
		LxkFieldSet lxkFieldSet = read(pathToJson);
		StringBuilder sb = new StringBuilder();
		sb.append(companyFieldName + "\tint\t" + lxkFieldSet.getCid() + "\n");
		for (LxkFieldInfo lxkField : lxkFieldSet.getEfs()) {
			// Each line is name_code, type, value; a field "Due Date" with type 4 starts with
			// "due_date_4\tdate\t".
			sb.append(lxkField.getFname().replace(' ', '_').toLowerCase() 
					+ "_" + lxkField.getFtype() + "\t" 
					+ FieldType.values()[lxkField.getFtype()].name().toLowerCase() + "\t" 
					+ lxkField.getFval() + "\n");
		}
		// This overload writes with the platform default encoding.
		FileUtils.writeStringToFile(new File(pathToIval), sb.toString());
	}

	/**
	 * @return the companyFieldName
	 */
	public String getCompanyFieldName() {
		return companyFieldName;
	}

	/**
	 * @param companyFieldName the companyFieldName to set
	 */
	public void setCompanyFieldName(String companyFieldName) {
		this.companyFieldName = companyFieldName;
	}

	public static String getFieldType(int typeInJSON) {
		return FieldType.values()[typeInJSON].name().toLowerCase();
	}

}
