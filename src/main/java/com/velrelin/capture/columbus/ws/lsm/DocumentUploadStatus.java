/*
 * Progress report for a batch document upload, bound to XML. It holds a status string that starts
 * at in_progress, counts of expected and imported documents, an optional error message and a list
 * of per-document statuses.
 */
package com.velrelin.capture.columbus.ws.lsm;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocumentUploadStatus {
	/**
	 * These are the values meant for currentStatus, but the setter accepts any string.
	 */
	public static final String STATUS_IN_PROGRESS = "in_progress";
	public static final String STATUS_COMPLETED = "completed";
	public static final String STATUS_FAILED = "failed";

	private String currentStatus = STATUS_IN_PROGRESS;
	private int numDocsTotal = 0;
	private int numDocsImported = 0;
	private String errorMsg;

	/**
	 * Null until set, since nothing here creates the list.
	 */
	private List<DocumentImportStatus> documentImportStatus;

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public int getNumDocsTotal() {
		return numDocsTotal;
	}

	public void setNumDocsTotal(int numDocsTotal) {
		this.numDocsTotal = numDocsTotal;
	}

	public int getNumDocsImported() {
		return numDocsImported;
	}

	public void setNumDocsImported(int numDocsImported) {
		this.numDocsImported = numDocsImported;
	}

	/**
	 * Adds one without checking numDocsTotal, so the imported count can pass the total.
	 */
	public void incNumDocsImported() {
		this.numDocsImported++;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<DocumentImportStatus> getDocumentImportStatus() {
		return documentImportStatus;
	}

	public void setDocumentImportStatus(List<DocumentImportStatus> documentImportStatus) {
		this.documentImportStatus = documentImportStatus;
	}
}
