package com.velrelin.capture.columbus.ws;

/**
 * Page information for a given document page
 */
public class PageInfo
{	
	/**
	 * Until the setters run, the angle and origin stay 0 and the bounding box stays null.
	 */
	private float rotationAngle;
	
	private int rotationOrigin;
	
	private BoundingBox boundingBox;
	
	/**
	 * Gets the page rotation angle (0 to 360 degrees).
	 */
	public float getRotationAngle() {
		return rotationAngle;
	}
	
	/**
	 * Sets the page rotation angle (0 to 360 degrees).
	 */
	public void setRotationAngle(final float rotationAngle) {
		// The 0 to 360 range is not checked or normalized here. Any float, including negatives, is
		// stored as given.
		this.rotationAngle = rotationAngle;
	}
	
	/**
	 * Gets the target vertical position of the rotation axis in the page after rotation, in pixels from top.
	 * 
	 * Except in the case when a 180 degree rotation of the page is expected, the page will need to be
	 * additionally translated or scaled to fit it into target space.
	 */
	public int getRotationOrigin() {
		return rotationOrigin;
	}
	
	/**
	 * Sets the target vertical position of the rotation axis in the page after rotation, in pixels from top.
	 * 
	 * Except in the case when a 180 degree rotation of the page is expected, the page will need to be
	 * additionally translated or scaled to fit it into target space.
	 */
	public void setRotationOrigin(final int rotationOrigin) {
		// The origin is a vertical offset in pixels from the top of the rotated page, not from the
		// axis itself.
		this.rotationOrigin = rotationOrigin;
	}
	
	/**
	 * Gets the bounding box for the (rotated, cropped and translated) contents of the page.
	 */
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	/**
	 * Sets the bounding box for the (rotated, cropped and translated) contents of the page.
	 */
	public void setBoundingBox(final BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}
}
