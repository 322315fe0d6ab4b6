/*
 * Wraps a native rectangle given by integer left, top, right and bottom edges, readable edge by
 * edge and printed as "[left,top,right,bottom]".
 */
package com.velrelin.capture.columbus;

public class BoundingBox extends CppWrapper {
    public BoundingBox() {
        BoundingBoxCpp();
    }

    public BoundingBox(int left, int top, int right, int bottom) {
        // Builds the native box first, since set writes into it.
        this();
        set(left, top, right, bottom);
    }

    private native void BoundingBoxCpp();

    @Override
    protected native void finalizeCpp();

    public native int getLeftEdge();

    public native int getTopEdge();

    public native int getRightEdge();

    public native int getBottomEdge();

    public native void set(int left, int top, int right, int bottom);

    public String toString() {
        return "[" + getLeftEdge() + "," + getTopEdge() + "," + +getRightEdge() + "," + getBottomEdge() + "]";
    }
}
