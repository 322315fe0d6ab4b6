/*
 * Adapts FieldInfo for database row mapping by flattening its location box into four limit
 * properties. Each limit getter and setter reads or writes one edge of the box from getLocation().
 * asFieldInfo turns a mapped row back into a plain FieldInfo.
 */
package com.velrelin.capture.columbus.ws.lsm.repository.db;

import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.FieldInfo;

public class DBFieldInfo extends FieldInfo {

    /**
     * Creates the box up front so the limit setters have an object to write edges into.
     */
    public DBFieldInfo() {
        setLocation(new BoundingBox());
    }

    /**
     * Copies the id, value and page number into a new FieldInfo, and copies the location only when
     * it looks filled in.
     */
    public FieldInfo asFieldInfo() {
        FieldInfo res = new FieldInfo(getFieldId(),getValue());
        res.setPageNumber(getPageNumber());

        BoundingBox loc = getLocation();
        // A box counts as set only when both right and bottom are above zero. For example, right
        // 120 and bottom 40 is copied, while right 120 and bottom 0 is skipped, so the result
        // keeps whatever location the FieldInfo constructor gives it.
        if(loc.getRight()>0 && loc.getBottom()>0) {
            res.setLocation(loc);
        }

        return res;
    }

    public int getLimitLeft() {
        return getLocation().getLeft();
    }

    public void setLimitLeft(int val) {
        getLocation().setLeft(val);
    }

    public int getLimitTop() {
        return getLocation().getTop();
    }

    public void setLimitTop(int val) {
        getLocation().setTop(val);
    }

    public int getLimitRight() {
        return getLocation().getRight();
    }

    public void setLimitRight(int val) {
        getLocation().setRight(val);
    }

    public int getLimitBottom() {
        return getLocation().getBottom();
    }

    public void setLimitBottom(int val) {
        getLocation().setBottom(val);
    }

}
