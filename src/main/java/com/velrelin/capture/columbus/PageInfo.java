package com.velrelin.capture.columbus;

/**
 * Represents a page of a document.
 */
public class PageInfo extends PositionedElement {

    /** Value representing no rotation. */
    public static final int ROTATION_NONE = 0;

    /** Value representing rotation about the upper left corner. */
    public static final int ROTATION_UPPER_LEFT = 1;

    /** Value representing rotation about the lower left corner. */
    public static final int ROTATION_LOWER_LEFT = 2;

    /** Value representing rotation about the upper right corner. */
    public static final int ROTATION_UPPER_RIGHT = 3;

    /** Value representing rotation about the lower right corner. */
    public static final int ROTATION_LOWER_RIGHT = 4;

    /** Value representing rotation about the page's center. */
    public static final int ROTATION_CENTER = 5;

    /** Constructs an empty page info object. */
    public PageInfo() {
        // Allocates the native page object. The rotation origin is one of the ROTATION_ constants,
        // 0 to 5, and no setter here checks that range.
        PageInfoCpp( );
    }

    /**
     * Constructs and instantiates a page info object with the given values.
     */
    public PageInfo(int wordIndex, float rotationAngle, int origin) {
        // this() must run first so the setters have a native object. For example, PageInfo(120,
        // 90f, ROTATION_CENTER) makes a page whose first word is word 120, rotated by 90 about its
        // center. The bounding box is left unset.
        this( );
        setWordOffset(wordIndex);
        setRotationAngle(rotationAngle);
        setRotationOrigin(origin);
    }

    /**
     * Low-level method to instantiate the current page info's underlying C++
     * object.
     * 
     * @see #PageInfo()
     * @see #PageInfo(int, float, int)
     */
    private native void PageInfoCpp();

    /**
     * Retrieves the page's bounding rectangle.
     */
    protected native BoundingBox getBoundingBoxCpp();

    /**
     * Sets the page's bounding rectangle. Note that the page info object will
     * take ownership of <em>boundingRect</em>.
     * 
     * @see #getBoundingBoxCpp()
     */
    protected native void setBoundingBoxCpp(BoundingBox boundingRect);

    /**
     * Retrieves the number of words which occur before the start of the
     * current page.
     * 
     * @return The word offset of the current page.
     */
    public native int getWordOffset();

    /**
     * Sets the word offset of the current page.
     * 
     * @param wordOffset
     *            The word offset of the current page.
     */
    public native void setWordOffset(int wordOffset);

    /**
     * Retrieves the angle by which the underlying page object is rotated.
     * 
     * @return The value of the <em>rotationAngle</em> ivar.
     */
    public native float getRotationAngle();

    /**
     * Specifies the angle by which the underlying page object is rotated.
     * 
     * @see #getRotationAngle()
     * @param angle
     *            The angle by which the underlying page object is rotated.
     */
    public native void setRotationAngle(float angle);

    /**
     * Use this method to retrieve the rotation origin for the underlying page
     * object. The rotation origin corresponds to a corner of the page about
     * which the page is rotated.
     * 
     * @see #ROTATION_NONE
     * @return The rotation origin for the underlying page object.
     */
    public native int getRotationOrigin();

    /**
     * Use this method to specify the rotation origin for the underlying page
     * object. The rotation origin corresponds to a corner of the page about
     * which the page is rotated.
     * 
     * @param origin
     *            The rotation origin for the underlying page object.
     */
    public native void setRotationOrigin(int origin);

    /**
     * Marks the current PageInfo Java object for destruction.
     */
    protected native void finalizeCpp();
}
