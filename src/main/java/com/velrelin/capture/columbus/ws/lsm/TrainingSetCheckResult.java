/*
 * Result of a training-set check, sent as an XML root element: the incidents found and the field
 * statistics for each class. Both lists are held by reference and stay null until they are set.
 */
package com.velrelin.capture.columbus.ws.lsm;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrainingSetCheckResult {
	private List<TrainingDocumentIncident> incidents;
	private List<ExtendedClassFieldStatistics> fieldStatistics;

	public List<TrainingDocumentIncident> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<TrainingDocumentIncident> incidents) {
		this.incidents = incidents;
	}

	public List<ExtendedClassFieldStatistics> getFieldStatistics() {
		return fieldStatistics;
	}

	public void setFieldStatistics(List<ExtendedClassFieldStatistics> fieldStatistics) {
		this.fieldStatistics = fieldStatistics;
	}
}
