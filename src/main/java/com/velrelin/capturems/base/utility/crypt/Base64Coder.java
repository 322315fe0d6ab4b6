package com.velrelin.capturems.base.utility.crypt;

import java.util.Base64;

/**
 * Base64 encoding and decoding (standard alphabet, with padding, no line breaks).
 */
public class Base64Coder {

    private Base64Coder() {
    }

    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    public static byte[] decode(String s) {
        // Throws IllegalArgumentException on characters outside the alphabet, line breaks
        // included.
        return Base64.getDecoder().decode(s);
    }
}
