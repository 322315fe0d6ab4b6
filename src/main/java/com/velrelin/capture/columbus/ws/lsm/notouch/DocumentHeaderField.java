package com.velrelin.capture.columbus.ws.lsm.notouch;

/**
 * A header field of a document to add to the learn set: its name and value.
 */
public class DocumentHeaderField {

    /**
     * Both are null until set.
     */
    private String fieldName;
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
