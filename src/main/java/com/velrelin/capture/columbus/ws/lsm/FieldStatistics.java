/*
 * Number of values recorded for one field id, bound to XML. ExtendedClassFieldStatistics extends
 * it with project and class keys.
 */
package com.velrelin.capture.columbus.ws.lsm;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FieldStatistics {
	private int fieldId;
	private int numValues;

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getNumValues() {
		return numValues;
	}

	public void setNumValues(int numValues) {
		this.numValues = numValues;
	}
}
