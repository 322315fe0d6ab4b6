package com.velrelin.capture.columbus;

/**
 * Represents information regarding a field which is a component of a larger
 * document definition.
 */
public class FieldInfo extends PositionedElement {

    /**
     * Empty constructor, which initializes the underlying C++ object.
     */
    public FieldInfo() {
        // Allocates the native FieldInfo. Every getter and setter below acts on that object.
        FieldInfoCpp( );
    }

    /**
     * Constructor which initializes the underlying C++ object with the
     * specified field ordering information. The bounding box will initially be
     * left uninitialized.
     * 
     * @param fieldId
     *            The field's identifier.
     * @param fieldOffset
     *            The offset of the field.
     * @param pageNumber
     *            The page number of the page on which the field occurs.
     */
    public FieldInfo(int fieldId, int fieldOffset, int pageNumber) {
        // this() must run first so the setters have a native object to write to. The bounding box
        // and text offset are not set by this constructor. For example, FieldInfo(4, 12, 2) sets
        // field id 4, field offset 12 and page number 2.
        this( );
        setFieldId(fieldId);
        setFieldOffset(fieldOffset);
        setPageNumber(pageNumber);
    }

    /**
     * Native method to do the actual initialization of the underlying C++
     * object.
     * 
     * @see #FieldInfo()
     * @see #FieldInfo(int, int, int)
     */
    private native void FieldInfoCpp();

    /**
     * Marks the underlying C++ object for destruction.
     */
    protected native void finalizeCpp();

    /**
     * Retrieves the value of the underlying C++ FieldInfo object ivar
     * <em>boundingRect</em>.
     * 
     * @return The FieldInfo object's bounding rectangle on a particular page.
     */
    protected native BoundingBox getBoundingBoxCpp();

    /**
     * Retrieves the identifier of the field documented by the current field
     * info object.
     * 
     * @return The value of the <em>fieldId</em> ivar in the C++ object
     *         underlying the current field info object.
     */
    public native int getFieldId();

    /**
     * Retrieves the offset of the field.
     * 
     * @return The value of the <em>fieldOffset</em> ivar in the C++ object
     *         underlying the current field info object.
     */
    public native int getFieldOffset();

    /**
     * Retrieves the text offset of the field.
     * 
     * @return The value of the <em>textOffset</em> ivar in the C++ object
     *         underlying the current field info object.
     */
    public native int getTextOffset();

    /**
     * Retrieves the page number of the document page where this field occurs.
     * 
     * @return The value of the <em>pageNumber</em> ivar in the C++ object
     *         underlying the current field info object.
     */
    public native int getPageNumber();

    /**
     * Sets up the field information object with the specified bounding
     * rectangle for the current page. Note that the current object will take
     * ownership of <em>boundingRect</em>.
     * 
     * @see #getBoundingBox()
     * @param boundingRect
     *            A bounding rectangle to specify the position of the underlying
     *            field information object.
     */
    protected native void setBoundingBoxCpp(BoundingBox boundingRect);

    /**
     * Sets up the field information object with the specified field identifier.
     * 
     * @see #getFieldId()
     * @param fieldId
     *            The identifier of the current field.
     */
    public native void setFieldId(int fieldId);

    /**
     * Specifies the offset of the field.
     * 
     * @see #getFieldOffset()
     * @param fieldOffset
     *            The offset of the field.
     */
    public native void setFieldOffset(int fieldOffset);

    /**
     * Specifies the text offset of the field.
     * 
     * @see #getTextOffset()
     * @param textOffset
     *            The text offset of the field.
     */
    public native void setTextOffset(int textOffset);

    /**
     * Specifies the page number of the document page where this field occurs.
     * 
     * @see #getPageNumber()
     * @param pageNumber
     *            The page number of the document page where this field occurs.
     */
    public native void setPageNumber(int pageNumber);

}
