package com.velrelin.capture.columbus;

/**
 * Represents an object which has a particular space and orientation in
 * the document.
 */
public abstract class PositionedElement extends 
  CppWrapper {

  /**
   * The object's bounding rectangle in the associated document.
   */
  private BoundingBox boundingBox;
  
  /**
   * Used to determine whether the <em>boundingBox</em> C++ component of 
   * the current PositionedElement is to be deleted when the
   * <em>destroyCppObject()</em> method is called.
   */
  private boolean destroyBoundingBox = false;

  /**
   * Marks <em>boundingBox</em> for destruction, as needed.
   * 
   * @see com.velrelin.capture.columbus.CppWrapper#destroyCppObject()
   */
  public synchronized void destroyCppObject() {
    // Only a box fetched through getBoundingBox is destroyed here. A box given to setBoundingBox
    // was handed to the native object, which owns it.
    if( boundingBox != null && destroyBoundingBox ) {
      boundingBox.destroyCppObject();
      boundingBox = null;
    }
    // The element's own native object is destroyed after its box wrapper.
    super.destroyCppObject();
  }

  /**
   * Gets the object's bounding rectangle in the associated document. A
   * bounding box fetched here is destroyed together with the current object.
   *
   * @see #setBoundingBox(BoundingBox)
   * @return The bounding rectangle associated with the positioned element.
   */
  public BoundingBox getBoundingBox() {
    // Fetched once and cached, so later calls return the same wrapper. The flag records that this
    // wrapper is destroyed with the element.
    if( boundingBox == null ) {
      boundingBox = getBoundingBoxCpp();
      destroyBoundingBox = true;		
    }
    return boundingBox;
  }
  
  /**
   * Returns the value of the underlying C++ object ivar 
   * <em>boundingRect</em>.
   * 
   * @see #getBoundingBox()
   * @return The underlying C++ object's ivar <em>boundingRect</em>.
   */
  protected abstract BoundingBox getBoundingBoxCpp();
  
  /**
   * Specifies the underlying C++ object's bounding box.
   *
   * @see #getBoundingBox()
   * @param boundingBox The new value of the underlying C++ object's
   *                    <em>boundingRect</em> ivar.
   */
  public void setBoundingBox(BoundingBox boundingBox) {
	// A previously fetched box is destroyed when replaced, unless the same wrapper is passed back
	// in. A box set earlier through this method is left alone.
	if ((this.boundingBox != null) && (destroyBoundingBox) && (this.boundingBox != boundingBox)) {
		this.boundingBox.destroyCppObject();
	}
    this.boundingBox = boundingBox;
    setBoundingBoxCpp(boundingBox);
	// Cleared because setBoundingBoxCpp gave ownership of the new box to the native object, so
	// destroyCppObject must not destroy it.
	destroyBoundingBox = false;
  }
  
  /**
   * Specifies the bounding box for the related underlying C++
   * object. Note that the C++ object takes ownership of
   * <em>bbox</em>.
   * 
   * @see #setBoundingBox(BoundingBox)
   * @see #getBoundingBoxCpp()
   * @param bbox The new value of the underlying C++ object's
   *             <em>boundingRect</em> ivar.
   */
  protected abstract void setBoundingBoxCpp(BoundingBox bbox);

}
