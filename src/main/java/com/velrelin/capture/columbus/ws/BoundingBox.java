/*
 * Holds the four pixel edges of a rectangle as plain mutable ints. Values are set either through
 * the four-argument constructor or through the no-argument constructor and the setters that JSON
 * binding uses. Equality and hashing both use all four edges, so boxes with the same edges match
 * as keys in sets and maps.
 */
package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A rectangle on a page (pixels) for marshaling positions in JSON within the columbus services. A box whose
 * right or bottom edge is not positive is empty.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class BoundingBox
{
	private int left;

	private int top;

	private int right;

	private int bottom;

	public BoundingBox()
	{
	}

	public BoundingBox(final int left, final int top, final int right, final int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setLeft(final int left) {
		this.left = left;
	}

	public void setTop(final int top) {
		this.top = top;
	}

	public void setRight(final int right) {
		this.right = right;
	}

	public void setBottom(final int bottom) {
		this.bottom = bottom;
	}

	@Override
	public boolean equals(final Object obj) {
		// A null argument fails the instanceof test, so equals(null) returns false.
		if (!(obj instanceof BoundingBox)) {
			return false;
		}
		BoundingBox box = (BoundingBox) obj;
		return left == box.left && top == box.top && right == box.right && bottom == box.bottom;
	}

	@Override
	public int hashCode() {
		// The box [1,2,3,4] hashes to ((1*31+2)*31+3)*31+4 = 31810. Large coordinates wrap in int
		// arithmetic, but equal boxes still give equal hashes.
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}

	@Override
	public String toString() {
		// Prints the edges in the order left, top, right, bottom, for example "[1,2,3,4]".
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
