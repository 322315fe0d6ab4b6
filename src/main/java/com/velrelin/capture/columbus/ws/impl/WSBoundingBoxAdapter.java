package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.BoundingBox;

/**
 * Native bounding box initialised from a web service bounding box.
 */
public class WSBoundingBoxAdapter extends BoundingBox {

    /**
     * A null box skips set, leaving the native box at its defaults.
     */
    public WSBoundingBoxAdapter(com.velrelin.capture.columbus.ws.BoundingBox bb) {
        if (bb != null) {
            set(bb.getLeft(), bb.getTop(), bb.getRight(), bb.getBottom());
        }
    }

}
