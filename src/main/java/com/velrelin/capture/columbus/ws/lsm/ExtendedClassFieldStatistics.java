/*
 * Field statistics keyed also by project and document class, bound to XML. Instances sort by
 * project id, then class id, then field id.
 */
package com.velrelin.capture.columbus.ws.lsm;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExtendedClassFieldStatistics extends FieldStatistics
		implements Comparable<ExtendedClassFieldStatistics> {
	private String projectId;
	private int classId;
	private int numValuesLocated;

	public ExtendedClassFieldStatistics() {
	}

	public ExtendedClassFieldStatistics(String projectId, int classId, int fieldId) {
		super();
		this.projectId = projectId;
		this.classId = classId;
		// The field id is private state of FieldStatistics, so it is assigned through the
		// inherited setter.
		this.setFieldId(fieldId);
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getNumValuesLocated() {
		return numValuesLocated;
	}

	public void setNumValuesLocated(int numValuesLocated) {
		this.numValuesLocated = numValuesLocated;
	}

	@Override
	public int compareTo(final ExtendedClassFieldStatistics statistics) {
		// Both project ids must be non-null or this throws NullPointerException. For example, (A,
		// 2, 9) sorts before (A, 3, 1) because the class id decides before the field id.
		int compareTo = projectId.compareTo(statistics.projectId);
		if (compareTo == 0) {
			compareTo = Integer.compare(classId, statistics.classId);
		}
		if (compareTo == 0) {
			compareTo = Integer.compare(this.getFieldId(), statistics.getFieldId());
		}
		return compareTo;
	}
}
