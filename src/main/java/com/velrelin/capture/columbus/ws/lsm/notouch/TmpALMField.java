/*
 * Holds one extracted field of a temporary record keyed by document number and client id. The
 * holder carries the field's name, original name, type, export value and candidate values in two
 * forms: a raw string and a list of Candidate objects. Jackson annotations keep the client id,
 * document number and raw candidate string out of JSON. JAXB binds the fields directly
 * (XmlAccessType.FIELD), so XML output follows the fields, not these getters.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TmpALMField {
    private int clientId;
    private String documentNumber;
    private String fieldName;
    private String originalFieldName;
    private String fieldType;
    private String exportValue;
    /**
     * Candidates as a single string, kept apart from the list form in requestCandidates.
     */
    private String candidates;
    private List<Candidate> requestCandidates;

    /**
     * Type names held as plain strings; fieldType is a free String and is not checked against
     * these constants.
     */
    public static final String TYPE_DATE = "DATE";
    public static final String TYPE_AMOUNT = "AMOUNT";
    public static final String TYPE_TEXT = "TEXT";

    @JsonIgnore
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	@JsonIgnore
	public String getDocumentNumber() {
		return documentNumber;
	}
	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getOriginalFieldName() {
		return originalFieldName;
	}
	public void setOriginalFieldName(String originalFieldName) {
		this.originalFieldName = originalFieldName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	
	public String getExportValue() {
		return exportValue;
	}
	public void setExportValue(String exportValue) {
		this.exportValue = exportValue;
	}
	@JsonIgnore
	public String getCandidates() {
		return candidates;
	}
	public void setCandidates(String candidates) {
		this.candidates = candidates;
	}
	
	/**
	 * The list form is published under the JSON name candidates, the name the raw string getter
	 * would otherwise have used.
	 */
	@JsonProperty(value="candidates")
	public List<Candidate> getRequestCandidates() {
		return requestCandidates;
	}
	public void setRequestCandidates(List<Candidate> requestCandidates) {
		this.requestCandidates = requestCandidates;
	}
}
