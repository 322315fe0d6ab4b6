/*
 * Holds one field's names, export value, type, candidate list and chosen rectangle as plain
 * mutable state. A new instance has null strings and a null candidate list until initializeValues
 * runs. That call replaces every field with an empty string, a fresh empty list or zero, so code
 * that adds to getCandidates needs it, or setCandidates, first. The candidate list is passed in
 * and out by reference, so changes made through the getter land in this object.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a staged document with its candidates and the position chosen for it.
 */
public class FieldPos {

    private String xmlFieldName;
    private String exportValue;
    private String originalFieldName;
    private String almFieldType;
    private List<TempCandidate> candidates;
    /**
     * Unlike BoundingBox, the rectangle is stored as top, left, width and height rather than right
     * and bottom edges.
     */
    private int top;
    private int left;
    private int width;
    private int height;
    private int pageIndex;

    /**
     * Sets empty names and values, no candidates and a zero position.
     */
    public void initializeValues() {
        xmlFieldName = "";
        exportValue = "";
        originalFieldName = "";
        almFieldType = "";
        // A new list is made on each call, which drops any list set earlier; references already
        // handed out no longer reach this object's candidates.
        candidates = new ArrayList<TempCandidate>();
        top = 0;
        left = 0;
        width = 0;
        height = 0;
        pageIndex = 0;
    }

    public String getXmlFieldName() {
        return xmlFieldName;
    }

    public void setXmlFieldName(String xmlFieldName) {
        this.xmlFieldName = xmlFieldName;
    }

    public String getExportValue() {
        return exportValue;
    }

    public void setExportValue(String exportValue) {
        this.exportValue = exportValue;
    }

    public String getOriginalFieldName() {
        return originalFieldName;
    }

    public void setOriginalFieldName(String originalFieldName) {
        this.originalFieldName = originalFieldName;
    }

    public String getAlmFieldType() {
        return almFieldType;
    }

    public void setAlmFieldType(String almFieldType) {
        this.almFieldType = almFieldType;
    }

    public List<TempCandidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<TempCandidate> candidates) {
        this.candidates = candidates;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
