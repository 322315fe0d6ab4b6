/*
 * Hashes text with SHA-256 over its UTF-8 bytes and returns the digest encoded with Base64Coder,
 * so equal texts always give equal strings.
 */
package com.velrelin.capturems.base.utility.crypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigestUtil provides helper methods for calculating digests.
 */
public class MessageDigestUtil {

    /**
     * A null text throws NullPointerException from getBytes.
     */
    public static String getSHA256Digest(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(text.getBytes("UTF-8"));
        byte[] digest = sha256.digest();

        return new String(Base64Coder.encode(digest));
    }
}
