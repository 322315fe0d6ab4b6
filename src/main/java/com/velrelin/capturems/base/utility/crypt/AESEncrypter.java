/*
 * Encrypts and decrypts bytes or strings with AES in CBC mode with PKCS5 padding, using the key
 * given to the constructor and one static IV shared by every instance. Two Cipher objects are
 * built once, one per direction, and reused by every call; doFinal returns each cipher to its
 * initialized state, so each call is a separate message under the same key and IV. The string
 * methods convert through UTF-8, then through Base64 or a one-char-per-byte mapping chosen by
 * encodeBase64.
 */
package com.velrelin.capturems.base.utility.crypt;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AESEncrypter {
    // fixed iv
    private static IvParameterSpec iv = new IvParameterSpec(Base64Coder.decode("hgPaXxt2Qd8/FpxdtKPdBg=="));

    private Cipher ecipher;
    private Cipher dcipher;
    /**
     * Read by both string directions, so a string must be decrypted with the same setting that was
     * used to encrypt it.
     */
    boolean encodeBase64 = true;

    /**
     * Both ciphers get the same key and IV, which is what lets decrypt reverse encrypt; a key of
     * the wrong size or type makes init throw here.
     */
    public AESEncrypter(SecretKey key) throws GeneralSecurityException {
        ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
        dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dcipher.init(Cipher.DECRYPT_MODE, key, iv);
    }

    public synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {
        // Encrypt
        return ecipher.doFinal(data);
    }

    public synchronized byte[] decrypt(byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {
        // Decrypt
        return dcipher.doFinal(data);
    }

    public String encrypt(String retval) throws GeneralSecurityException, UnsupportedEncodingException {
        // Encode the string into bytes using utf-8
        byte[] utf8 = retval.getBytes("UTF8");

        // Encrypt
        byte[] enc = ecipher.doFinal(utf8);

        // Encode bytes to base64 to get a string
        if (encodeBase64) {
            retval = new String(Base64Coder.encode(enc));
        } else {
            char[] chars = new char[enc.length];
            for (int index = 0; index < enc.length; index++) {
                // Masking with 127 and 128 keeps the low eight bits, giving chars 0 to 255; for
                // example byte -1 becomes char 255, and the (byte) cast in decrypt turns it back
                // into -1.
                chars[index] = (char) (enc[index] & 127 | enc[index] & 128);
            }
            retval = new String(chars);
        }

        return retval;
    }

    public String decrypt(String retval) throws GeneralSecurityException, UnsupportedEncodingException {
        // Decrypt
        byte[] data;
        if (encodeBase64) {
            // Decode base64 to get bytes
            data = Base64Coder.decode(retval);
        } else {
            data = new byte[retval.length()];

            for (int index = 0; index < retval.length(); index++) {
                data[index] = (byte) retval.charAt(index);
            }
        }

        byte[] utf8 = dcipher.doFinal(data);

        // Decode using utf-8
        retval = new String(utf8, "UTF8");

        return retval;
    }

    public boolean isEncodeBase64() {
        return encodeBase64;
    }

    public void setEncodeBase64(boolean encodeBase64) {
        this.encodeBase64 = encodeBase64;
    }
}
