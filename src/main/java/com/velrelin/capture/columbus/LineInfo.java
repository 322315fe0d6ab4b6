package com.velrelin.capture.columbus;

/**
 * This class represents the data contained in a line of a page in a source document.
 */
public class LineInfo extends CppWrapper {

    /**
     * Empty constructor, for initializing the underlying C++ object.
     */
    public LineInfo() {
        // Allocates the native line object that the setters below write into.
        LineInfoCpp( );
    }

    /**
     * Configures the current line object's underlying C++ object with the
     * specified values.
     * 
     * @param pageNumber
     *            The ordinal page number of the page that contains the current
     *            line information object.
     * @param wordOffset
     *            The offset at which the current Info object's first word
     *            occurs.
     * @param wordIds
     *            A list of the value identifiers of the words in the current
     *            line info object.
     */
    public LineInfo(int pageNumber, int wordOffset, int... wordIds) {
        // this() must run first so the native object exists before the setters. With no trailing
        // arguments, wordIds is an empty array, not null. For example, LineInfo(2, 40, 7, 8, 9)
        // gives page 2, first word at offset 40, and word ids {7, 8, 9}.
        this( );
        setPageNumber(pageNumber);
        setWordOffset(wordOffset);
        setWordIds(wordIds);
    }

    /**
     * Low-level method which creates and initializes the underlying C++ object.
     */
    private native void LineInfoCpp();

    /**
     * Marks the LineInfo object for destruction.
     */
    protected native void finalizeCpp();

    /**
     * Returns the ordinal number of the page that contains the current
     * LineInfo.
     * 
     * @return Returns the ordinal number of the page that contains the current
     *         LineInfo.
     */
    public native int getPageNumber();

    /**
     * Specifies the ordinal number of the page that contains the current
     * LineInfo.
     * 
     * @param number
     *            The page number of the page on which this Info object exists.
     */
    public native void setPageNumber(int number);

    /**
     * Returns the offset at which the first word of this line occurs.
     * 
     * @return The offset at which the first word of this line occurs.
     */
    public native int getWordOffset();

    /**
     * Specifies the offset at which the current the first word object occurs.
     * 
     * @param offset
     *            The offset at which the current the first word object occurs.
     */
    public native void setWordOffset(int offset);

    /**
     * Returns the list of the value identifiers in the current Line Info
     * object.
     * 
     * @return The list of the value identifiers in the current Line Info
     *         object.
     */
    public native int[] getWordIds();

    /**
     * Specifies the set of words that make up the current line object.
     * 
     * @param wordIds
     *            The set of words that make up the current line object.
     */
    public native void setWordIds(int[] wordIds);

}
