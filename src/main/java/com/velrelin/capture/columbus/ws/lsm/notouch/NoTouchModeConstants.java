/*
 * Fixed values for no-touch mode: a data directory, a mapping from position types to declaration
 * types, and the accepted position types; instantiation is refused.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * defined constants
 */
public final class NoTouchModeConstants {

    /**
     * The data directory
     */
    public static final String dataDirectory = "C:/ALM/data";

    /**
     * Maps a field position type to the field declaration type.
     */
    public static String transformFieldPosTypeToFieldDeclType(String s) {
        // Case is ignored, so "text" maps to "phrase"; any other input returns an empty string and
        // null throws.
        String result = "";
        switch (s.toUpperCase()) {
            case "DATE":
                result = "date";
                break;
            case "AMOUNT":
                result = "amount";
                break;
            case "TEXT":
                result = "phrase";
                break;
            default:
                break;
        }
        return result;
    }

    public static Set<String> getFieldTypesSet() {
        // A new mutable set is built on every call, so callers can change it without affecting
        // others.
        Set<String> fieldTypesSet = new HashSet<>();
        fieldTypesSet.addAll(Arrays.asList(new String[]{"DATE", "AMOUNT", "TEXT"}));
        return fieldTypesSet;
    }

    /**
     * Private constructor to prevent instantiation
     */
    private NoTouchModeConstants() {
        throw new IllegalStateException("This class cannot be instantiated");
    }
}
