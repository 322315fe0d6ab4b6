package com.velrelin.capture.columbus;

/**
 * Represents a field value which is a component of a larger document
 * definition.
 */
public class WordInfo extends PositionedElement {

    /**
     * Instantiates the underlying C++ object.
     */
    public WordInfo() {
        // Allocates the native word object. Every getter and setter below, and the bounding box
        // methods, act on it.
        WordInfoCpp( );
    }

    /**
     * Instantiates the underlying C++ object with the specified parameters.
     * The <em>boundingRect</em> ivar will be left uninitialized.
     * 
     * @param pageNumber
     *            The page number of the page on which the word occurs.
     * @param lineNumber
     *            The line position within the underlying page at which the
     *            word occurs.
     * @param textOffset
     *            The position offset at which the value begins.
     * @param confidenceBits
     *            The confidence bits of the value.
     */
    public WordInfo(int pageNumber, int lineNumber,
            int textOffset, int confidenceBits) {
        this( );
        // The page number is stored as given; this constructor does not check its range.
        setPageNumber(pageNumber);
        setLineNumber(lineNumber);
        // The text offset counts positions within the word's line, per getTextOffset.
        setTextOffset(textOffset);
        // The confidence bits are stored unchanged as a single int and read back with
        // getConfidenceBits.
        setConfidenceBits(confidenceBits);
    }

    /**
     * Native method which adds memory and initialization info for the
     * underlying C++ object.
     * 
     * @see #WordInfo()
     * @see #WordInfo(int, int, int, int)
     */
    private native void WordInfoCpp();

    /**
     * Returns the bounding box associated with the WordInfo
     * object. The bounding rectangle object is owned by the current
     * WordInfo object and will be marked up for deletion when the
     * WordInfo object is destroyed.
     * 
     * @see #setBoundingBox(BoundingBox bbox)
     * @return The underlying C++ object's ivar <em>boundingRect</em>.
     */
    protected native BoundingBox getBoundingBoxCpp();

    /**
     * Specifies the bounding rectangle for the field, which may be used
     * as part of classification process. Note that the WordInfo object
     * will take ownership of the provided boundingRect.
     * 
     * @see #getBoundingBox()
     * @param boundingRect
     *            The page space occupied by the value object.
     */
    protected native void setBoundingBoxCpp(BoundingBox boundingRect);

    /**
     * Marks the current WordInfo java object and its underlying C++ object
     * space for destruction.
     * 
     * @see CppWrapper#finalizeCpp()
     */
    protected native void finalizeCpp();

    /**
     * Retrieves the page number of the page on which the current value
     * object occurs.
     * 
     * @return The page number of the value object.
     */
    public native int getPageNumber();

    /**
     * Specifies the page number of the page on which the given value object
     * occurs.
     * 
     * @see #getPageNumber()
     * @param value
     *            The page number of the given value object.
     */
    public native void setPageNumber(int value);

    /**
     * Retrieves the line position within the underlying page at which the
     * value object occurs.
     * 
     * @see #setLineNumber(int)
     * @return The line position within the underlying page at which the
     *         value object occurs.
     */
    public native int getLineNumber();

    /**
     * Specifies the line number where the given value object occurs.
     * 
     * @see #getLineNumber()
     * @param lineNum
     *            The value of the <em>lineNumber</em> ivar in the underlying
     *            word info object C++ object.
     */
    public native void setLineNumber(int lineNum);

    /**
     * Use this method to retrieve the position offset within the underlying
     * line info object at which the value begins.
     * 
     * @see #setTextOffset(int)
     * @return The value of the <em>textPosition</em> ivar in the underlying
     *         word info object C++ object.
     */
    public native int getTextOffset();

    /**
     * Use this method to specify the position offset within the underlying line
     * info object at which the value begins.
     * 
     * @see #getTextOffset()
     * @param textPosition
     *            The value of the <em>textPosition</em> ivar in the underlying
     *            word info object C++ object.
     */
    public native void setTextOffset(int textPosition);

    /**
     * Retrieves the confidence bits of the field associated with the current
     * value.
     * 
     * @return The state of the value object's confidence bits.
     */
    public native int getConfidenceBits();

    /**
     * Sets the confidence bits of the field associated with the current value.
     * 
     * @see #getConfidenceBits()
     * @param value
     *            The current state of the value object's underlying C++
     *            object's confidence bits.
     */
    public native void setConfidenceBits(int value);

}
