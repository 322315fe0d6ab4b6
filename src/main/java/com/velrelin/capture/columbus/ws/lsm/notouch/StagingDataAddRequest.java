/*
 * Request body for staging: a client id, a document number, one TmpALMDocument and its TmpALMField
 * list.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

public class StagingDataAddRequest {

    /**
     * Non-numeric text here becomes a random, almost always negative number through
     * IntegerValueDeserializer rather than a parse error; an omitted value stays 0.
     */
    @JsonDeserialize(using = IntegerValueDeserializer.class)
    private int clientId;
    private String documentNumber;
    private TmpALMDocument tmpALMDocument;
    private List<TmpALMField> tmpALMFields;


    /**
     * The defaults keep both getters non-null when the JSON omits those properties; an explicit
     * null still replaces them through the setters.
     */
    public StagingDataAddRequest() {
        this.tmpALMDocument = new TmpALMDocument();
        this.tmpALMFields = new ArrayList<>();
    }

    public TmpALMDocument getTmpALMDocument() {
        return tmpALMDocument;
    }


    public void setTmpALMDocument(TmpALMDocument tmpALMDocument) {
        this.tmpALMDocument = tmpALMDocument;
    }

    public List<TmpALMField> getTmpALMFields() {
        return tmpALMFields;
    }


    public void setTmpALMFields(List<TmpALMField> tmpALMFields) {
        this.tmpALMFields = tmpALMFields;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }


}
