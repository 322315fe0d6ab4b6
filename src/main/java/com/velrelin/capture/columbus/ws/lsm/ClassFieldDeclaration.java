/*
 * Value object that names one field of one document class within a project, bound to XML as a
 * ClassFieldDeclaration root element. Equality takes the project id, class id, field id and name
 * together, and the hash is built from the three ids.
 */
package com.velrelin.capture.columbus.ws.lsm;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "ClassFieldDeclaration")
public class ClassFieldDeclaration {
	private String projectId;
	private int docClassId;
	private int fieldId;
	private String name;

	/**
	 * JAXB needs a no-argument constructor to create an instance before filling it from XML.
	 */
	public ClassFieldDeclaration() {
	}

	public ClassFieldDeclaration(String projectId, int docClassId, int fieldId, String name) {
		this.projectId = projectId;
		this.docClassId = docClassId;
		this.fieldId = fieldId;
		this.name = name;
	}

	public int getDocClassId() {
		return docClassId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public String getName() {
		return name;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setDocClassId(int docClassId) {
		this.docClassId = docClassId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public int hashCode() {
		// The name is left out of the hash, which still agrees with equals. XOR cancels equal ids,
		// so class 5 field 5 and class 7 field 7 in one project share a hash.
		return (projectId == null ? 0 : projectId.hashCode()) ^ docClassId ^ fieldId;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ClassFieldDeclaration) {
			final ClassFieldDeclaration declaration = (ClassFieldDeclaration) o;
			// StringUtils.equals counts two null ids or two null names as equal.
			return StringUtils.equals(projectId, declaration.projectId) && docClassId == declaration.docClassId
					&& fieldId == declaration.fieldId && StringUtils.equals(name, declaration.name);
		}
		return false;
	}

	@Override
	public String toString() {
		// Concatenation prints a null project id as "null", so project p1, class 4, field 2, name
		// Amount gives "p1.4.2 [Amount]".
		return projectId + '.' + docClassId + '.' + fieldId + " [" + name + "]";
	}
}
