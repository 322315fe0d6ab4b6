package com.velrelin.capture.columbus;

/**
 * {@link DataCell} class is used to represent extracted data cell 
 * information such as contents and its confidence.
 * DataCell object is a child of {@link ExtractedData}.
 */
public class DataCell extends PositionedElement {

    /**
     * Cannot be constructed from Java outside this class; instances come from
     * ExtractedData.getData.
     */
    private DataCell() {
    }

    /**
     * @return extracted/transformed data value
     */
    public String getContent() {
        // Decoded with the shared CppWrapper.charset, not the UTF-8 setting of a DocumentAdapter.
        return bytesToString(getContentCpp());
    }

    private native byte[] getContentCpp();

    /**
     * Extracted/transformed value confidence
     */
    public String getContentConfidence() {
        // The confidence arrives as text, unlike the float from getConfidence.
        return bytesToString(getContentConfidenceCpp());
    }

    private native byte[] getContentConfidenceCpp();

    /**
     * Confidence of the OCR result.
     */
    public native float getConfidence();

    /**
     * @return index of the word in the source document for this data cell's content.
     */
    public native int getWordIndex();

    @Override
    protected native BoundingBox getBoundingBoxCpp();

    @Override
    protected native void setBoundingBoxCpp(BoundingBox pBoundingBox);

    @Override
    protected native void finalizeCpp();
}
