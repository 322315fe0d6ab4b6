package com.velrelin.capture.columbus;

/**
 * Description of an individual extracted data unit. Can contain one or several data cells.
 */


public class ExtractedData extends PositionedElement {
    // Java-only variables
    private DataCell dataCells[];

    // Java-only constants
    enum ExtractType {
        /**
         * Apart from NONTYPE, the codes are single bits.
         */
        NONTYPE(0),
        ANCHORLINE(1),
        SECONDARYLINE(4),
        HEADERLINE(8),
        JUNKLINE(16),
        FIELD(32),
        FIELDSET(64);

        private int code;

        ExtractType(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Cannot be constructed from Java outside this class.
     */
    private ExtractedData() {
    }

    /**
     * Identificator of the extracted field.
     */
    public native int getFieldId();

    /**
     * Resultant confidence.
     */
    public native float getConfidence();

    /**
     * @return field identifier.
     */
    public String getIdentifier() {
        return bytesToString(getIdentifierCpp());
    }

    private native byte[] getIdentifierCpp();

    /**
     * Page of the data. Random access by data index.
     */
    public native int getPage(int dataIndex);

    /**
     * Maps the native type code to an {@link ExtractType}; null if the code is unknown.
     */
    public ExtractType getExtractType() {
        // Matching is exact, so a native code combining bits, such as 33, gives null.
        int code = getExtractTypeCpp();
        for (ExtractType type : ExtractType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return null;
    }

    private native int getExtractTypeCpp();

    /**
     * @return number of data cells in current ExtractedData object.
     */
    public native int getCount();

    /**
     * Getting data at the required index.
     */
    public DataCell getData (int dataIndex) {
        if (dataCells == null) {
            // The array is sized from getCount on first use and never resized. An index outside
            // that size throws ArrayIndexOutOfBoundsException.
            dataCells = new DataCell[getCount()];
        }

        if (dataCells[dataIndex] == null) {
            // Each cell is fetched once and the same instance is returned afterwards.
            dataCells[dataIndex] = getDataCpp(dataIndex);
        }

        return dataCells[dataIndex];
    }

    private native DataCell getDataCpp(int dataIndex);

    @Override
    protected native void finalizeCpp();

    @Override
    protected native BoundingBox getBoundingBoxCpp();

    @Override
    protected native void setBoundingBoxCpp(BoundingBox pBoundingBox);

    @Override
    public synchronized void destroyCppObject() {
        if (dataCells != null) {
            for (int i = 0; i < dataCells.length; ++i) {
                // Cells are fetched lazily, so some may never have been loaded
                if (dataCells[i] != null) {
                    // Cells are freed before the parent native object.
                    dataCells[i].destroyCppObject();
                }
            }

            dataCells = null;
        }

        super.destroyCppObject();
    }
}
