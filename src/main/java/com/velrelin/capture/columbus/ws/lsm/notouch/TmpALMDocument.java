/*
 * Staged document data: the image bytes or their Base64 text, a file extension, OCR text, an added
 * date, and a client id and document number. Getters annotated with @JsonIgnore keep the client
 * id, document number and date out of Jackson output.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class TmpALMDocument {

    private int clientId;
    private String documentNumber;
    private byte[] documentImage;
    private String fileExtension;
    private String ocrText;
    private Date dateAdded;
    private String documentImageAsBase64String;

    public TmpALMDocument() { }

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

    /**
     * Returns the stored array itself, so changes to it alter this object; Jackson writes a byte[]
     * as a Base64 string.
     */
    public byte[] getDocumentImage() {
        return documentImage;
    }

    public void setDocumentImage(byte[] documentImage) {
        this.documentImage = documentImage;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getOcrText() {
        return ocrText;
    }

    public void setOcrText(String ocrText) {
        this.ocrText = ocrText;
    }

    @JsonIgnore
    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }


    /**
     * A second, text form of the image, held separately from documentImage; neither setter fills
     * or clears the other.
     */
    public String getDocumentImageAsBase64String() {
        return documentImageAsBase64String;
    }

    public void setDocumentImageAsBase64String(String documentImageAsBase64String) {
        this.documentImageAsBase64String = documentImageAsBase64String;
    }

}
