/*
 * Mutable 2D float point that the matrix helpers take and return.
 */
package com.velrelin.capture.columbus.ws.lsm.util.accuread;

/**
 * Point.
 *
 */
public class TPoint {
    /**
     * Fields default to zero, so a new point starts at (0, 0).
     */
    public float x;
    public float y;
}
