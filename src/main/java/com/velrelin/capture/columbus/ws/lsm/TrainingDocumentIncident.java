/*
 * Holds one incident that a training-set check found for a document: its project, class, document
 * id with an optional filename and index, the test that raised it, the incident kind and that
 * test's string parameters. JAXB can bind it as an XML root element, and it is Java-serializable.
 * Sorting orders incidents by class id, then trimmed document id, then test type, then incident
 * type, so incidents for the same class and document end up together.
 */
package com.velrelin.capture.columbus.ws.lsm;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name="TrainingDocumentIncident")
public class TrainingDocumentIncident implements Serializable, Comparable<TrainingDocumentIncident> {
	private static final long serialVersionUID = -7972677172800109569L;

	private String projectId;
	private int classId;
	private String docId;
	private String docFilename;
	/**
	 * -1 means no index was given; the no-argument and six-argument constructors leave it at this
	 * value.
	 */
	private int docIndex = -1;
	private String testType;
	private String incidentType;
	private String parameters[];

	/**
	 * JAXB builds instances through this no-argument constructor and then fills them through the
	 * setters.
	 */
	public TrainingDocumentIncident() {
	}

	/**
	 * The short form leaves docFilename null and docIndex at -1.
	 */
	public TrainingDocumentIncident(String projectId, int classId, String docId, String testType,
									String incidentType, String[] parameters) {
		this.projectId = projectId;
		this.classId = classId;
		this.docId = docId;
		this.testType = testType;
		this.incidentType = incidentType;
		this.parameters = parameters;
	}

	public TrainingDocumentIncident(String projectId, int classId, String docId, String docFilename, int docIndex,
									String testType, String incidentType, String[] parameters) {
		this.projectId = projectId;
		this.classId = classId;
		this.docId = docId;
		this.docFilename = docFilename;
		this.docIndex = docIndex;
		this.testType = testType;
		this.incidentType = incidentType;
		this.parameters = parameters;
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

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getIncidentType() {
		return incidentType;
	}

	public void setIncidentType(String incidentType) {
		this.incidentType = incidentType;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this incident.
	 */
	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public int getDocIndex() {
		return docIndex;
	}

	public void setDocIndex(int docIndex) {
		this.docIndex = docIndex;
	}

	@Override
	public int compareTo(TrainingDocumentIncident o) {
		// A null or padded docId compares as its trimmed text: docIds " a" and "a" tie, so
		// testType decides next. testType and incidentType are compared directly, so both must be
		// set. projectId, docFilename, docIndex and parameters are not compared, so incidents that
		// differ only in those give 0.
		int ret = Integer.compare(classId, o.classId);
		if(ret == 0)
			ret = StringUtils.trimToEmpty(docId).compareTo(StringUtils.trimToEmpty(o.docId));
		if(ret == 0)
			ret = testType.compareTo(o.testType);
		if(ret == 0)
			ret = incidentType.compareTo(o.incidentType);
		return ret;
	}

	public String getDocFilename() {
		return docFilename;
	}

	public void setDocFilename(String docFilename) {
		this.docFilename = docFilename;
	}
}
