/*
 * Request body that JSON binding fills through setters: the project and document, the source,
 * limits and clean-up settings, the client id and the header fields to learn. The constructor
 * starts the header field list empty, so a body without that key yields an empty list rather than
 * null. An explicit null in the body still reaches the setter and sets null. Absent numbers stay
 * zero and the flag stays false.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to add a staged document to the learn set of a project.
 */
public class LearnsetDocumentAddRequest {

    private String projectName;
    private String documentNumber;
    private String sourceId;
    private String sourceName;
    private boolean retainALMTempRecord;
    private int deleteAllIfDaysOlderThan;
    private int maxClassDocumentCount;
    private int maxALMClasses;
    /**
     * Read through IntegerValueDeserializer instead of Jackson's default int handling, so which
     * JSON forms are accepted is decided there.
     */
    @JsonDeserialize(using = IntegerValueDeserializer.class)
    private int clientId;
    private List<DocumentHeaderField> documentHeaderFields;

    /**
     * Starts with an empty list so that callers can iterate over the header fields without a null
     * check when the body omits them.
     */
    public LearnsetDocumentAddRequest() {
        this.documentHeaderFields = new ArrayList<>();
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public boolean isRetainALMTempRecord() {
        return retainALMTempRecord;
    }

    public void setRetainALMTempRecord(boolean retainALMTempRecord) {
        this.retainALMTempRecord = retainALMTempRecord;
    }

    public int getDeleteAllIfDaysOlderThan() {
        return deleteAllIfDaysOlderThan;
    }

    public void setDeleteAllIfDaysOlderThan(int deleteAllIfDaysOlderThan) {
        this.deleteAllIfDaysOlderThan = deleteAllIfDaysOlderThan;
    }

    public int getMaxClassDocumentCount() {
        return maxClassDocumentCount;
    }

    public void setMaxClassDocumentCount(int maxClassDocumentCount) {
        this.maxClassDocumentCount = maxClassDocumentCount;
    }

    public int getMaxALMClasses() {
        return maxALMClasses;
    }

    public void setMaxALMClasses(int maxALMClasses) {
        this.maxALMClasses = maxALMClasses;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public List<DocumentHeaderField> getDocumentHeaderFields() {
        return documentHeaderFields;
    }

    public void setDocumentHeaderFields(List<DocumentHeaderField> documentHeaderFields) {
        // Stores the given list by reference, replacing the one made by the constructor.
        this.documentHeaderFields = documentHeaderFields;
    }
}
