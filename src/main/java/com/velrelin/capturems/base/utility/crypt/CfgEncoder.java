/*
 * Encrypts configuration values with an AES key and marks each result with a prefix, so decrypt
 * can tell encrypted values from plain ones and passes plain ones through unchanged. The key is
 * read from ReadSecret.AES_PWD_KEY_GLOBAL only when the shared instance is first built, so
 * ReadSecret's setter has to run before the first getInstance call. The static Silently helpers
 * use that shared instance and return the input unchanged on any failure. Use of the AESEncrypter
 * is serialized on one lock object.
 */
package com.velrelin.capturems.base.utility.crypt;

import com.velrelin.capturems.base.CommonErrorCodes;
import com.velrelin.capturems.base.ServiceException;
import com.velrelin.capturems.base.ServiceRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encodes a value to be stored.
 */
public class CfgEncoder {
    private static final Logger log = LogManager.getLogger(CfgEncoder.class);
    private static CfgEncoder instance;
    /**
     * Put in front of every encrypted value; decrypt only decrypts strings that start with it.
     */
    private static final String AES_PREFIX = "@#@";

    private Object sync = new Object();
    private AESEncrypter aesStoredValueEncrypter;

    /**
     * Cipher setup failures become a checked ServiceException, while a key string that cannot be
     * read becomes an unchecked ServiceRuntimeException.
     */
    public CfgEncoder() throws ServiceException {
        try {
            SecretKey aesKey = transformKeyOnDecryption("AES", ReadSecret.AES_PWD_KEY_GLOBAL);
            aesStoredValueEncrypter = new AESEncrypter(aesKey);
        } catch (GeneralSecurityException ex) {
            throw new ServiceException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        } catch (IOException ex) {
            throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        }
    }

    /**
     * The key string is Base64 of a four-byte count n followed by n shorts, where each short's
     * high byte is a position and its low byte the key byte, so 0x0341 puts 0x41 into b[3]. An
     * empty key falls back to the test.aesKey system property. Input that is too short throws
     * EOFException, and a position at or beyond n throws ArrayIndexOutOfBoundsException.
     */
    private static SecretKey transformKeyOnDecryption(String algorithm, String aesPwdKey) throws IOException {
        if (ObjectUtils.isEmpty(aesPwdKey)) {
            log.error("The AES password key is not available in rms-config.xml.Please use correct rms-config.xml.");
            String aesTestKey = System.getProperty("test.aesKey");
            if (!ObjectUtils.isEmpty(aesTestKey)) {
                aesPwdKey = aesTestKey;
            }
        }
        // key bytes are stored as (index << 8 | value) pairs after a length prefix
        DataInputStream inVect = new DataInputStream(new ByteArrayInputStream(Base64Coder.decode(aesPwdKey)));
        int length = inVect.readInt();
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            short s = inVect.readShort();
            b[s >> 8] = (byte) (s & 0xFF);
        }
        // The length n must be an AES key size of 16, 24 or 32 bytes, or the AESEncrypter
        // constructor fails with a GeneralSecurityException.
        SecretKey key = new SecretKeySpec(b, algorithm);
        return key;
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards.
     */
    public static CfgEncoder getInstance() throws ServiceException {
        if (instance == null) {
            instance = new CfgEncoder();
        }
        return instance;
    }

    /**
     * Any exception, including a ServiceRuntimeException from building the instance, is logged and
     * the plain input is returned.
     */
    public static String encryptSilently(String value) {
        try {
            return getInstance().encrypt(value);
        } catch (Exception ex) {
            log.error("unable to encrypt value for configuration", ex);
        }

        return value;
    }

    public static String decryptSilently(String value) {
        try {
            return getInstance().decrypt(value);
        } catch (Exception ex) {
            log.error("unable to decrypt value for configuration", ex);
        }

        return value;
    }

    /**
     * Null stays null; any other value comes back as the prefix followed by the encrypted text.
     */
    public String encrypt(String value) throws ServiceException {
        if (value == null) {
            return null;
        }

        try {
            synchronized (sync) {
                String encrypted = aesStoredValueEncrypter.encrypt(value);
                return AES_PREFIX + encrypted;
            }
        } catch (GeneralSecurityException ex) {
            throw new ServiceException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new ServiceException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        }
    }

    /**
     * Values without the prefix are returned as they are, and decrypt(encrypt(x)) returns x.
     */
    public String decrypt(String value) throws ServiceException {
        if (value == null) {
            return null;
        }
        try {
            if (value.startsWith(AES_PREFIX)) {
                String encrypted = value.substring(AES_PREFIX.length());
                synchronized (sync) {
                    String decrypted = aesStoredValueEncrypter.decrypt(encrypted);
                    return decrypted;
                }
            }
            return value;
        } catch (GeneralSecurityException ex) {
            throw new ServiceException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new ServiceException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, ex, ex.toString());
        }
    }
}
