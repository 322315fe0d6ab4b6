/*
 * Holds one search request as a field type and a field value, both stored as UTF-8 bytes, and a
 * result list of int arrays that starts empty; the getters decode the bytes back into strings.
 */
package com.velrelin.capture.columbus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LocateTargetRequest {
    public byte[] fieldType;
    public byte[] fieldValue;
    public List<int[]> result;

    public LocateTargetRequest(String value, String type) {
        result = new ArrayList<int[]>();
        try {
            // A null type or value throws NullPointerException here, so the request is never
            // built.
            fieldType = type.getBytes("UTF-8");
            fieldValue = value.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Everyone is expected to support UTF-8.
        }
    }

    public String getFieldType() {
        try {
            return new String(fieldType, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Everyone is expected to support UTF-8.
            return new String(fieldType);
        }
    }

    public String getFieldValue() {
        try {
            return new String(fieldValue, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Everyone is expected to support UTF-8.
            return new String(fieldValue);
        }
    }

    /**
     * This is the request's own list, not a copy, so additions through it are visible in the
     * request.
     */
    public List<int[]> getResult() {
        return result;
    }
}
