/*
 * Base for every Java object backed by a native one: cppObj holds the native pointer, and status
 * holds bit flags that control and record its release. Subclasses supply finalizeCpp to free the
 * native side, and destroyCppObject calls it only while the object is not yet marked destroyed.
 * The static helpers convert between Java strings and the byte arrays passed across the native
 * boundary, using the shared charset unless an encoding is given.
 */
package com.velrelin.capture.columbus;

import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class CppWrapper {
    /**
     * Bit flags combined in status: bit 1 stops destroyCppObject from freeing the native object,
     * and bit 2 records that it was freed.
     */
    static final int NO_DESTROY_ON_FINALIZE = 1;
    static final int DESTROYED = 2;

    static {
        System.loadLibrary("columbusJNI");
    }

    /**
     * Default encoding for every conversion without an explicit encoding; it is public and
     * mutable, so changing it affects all callers.
     */
    public static String charset = "ISO-8859-1";

    protected byte status;

    public long cppObj;

    public CppWrapper() {

    }

    public CppWrapper(long cppObj) {
        this.cppObj = cppObj;
    }

    /**
     * Frees the native object. The pointer is cleared and the object marked
     * as destroyed, so later calls do nothing.
     */
    public synchronized void destroyCppObject() {
        // Nothing is freed when the object is already destroyed, holds no pointer, or has
        // destruction disabled. If finalizeCpp throws, the error is printed and the pointer and
        // flags stay as they were.
        if (!isDestroyed() && cppObj != 0 && getDestroyOnFinalize()) {
            try {
                finalizeCpp();
                cppObj = 0;
                status = (byte)(status | DESTROYED);
            } catch (Throwable tr) {
                System.err.println("Error finalizing " + getClass().getName() + ": " + tr.toString());
            }
        }
    }
    
    public boolean isDestroyed() {
    	return (status & DESTROYED) > 0;
    }

    protected abstract void finalizeCpp();

    protected boolean getDestroyOnFinalize() {
        return (status & NO_DESTROY_ON_FINALIZE) == 0;
    }

    protected void setNull() {
        cppObj = 0;
    }

    protected void setDestroyOnFinalize(boolean destroyOnFinalize) {
        // Disabling sets only bit 1; enabling resets status to 0, which also clears the destroyed
        // flag.
        if (!destroyOnFinalize) {
            status = (byte)(status | (NO_DESTROY_ON_FINALIZE & 0xFF));
        } else {
            status = 0;
        }
    }

    protected static String[] byteArrayListToStringArray(List<byte[]> source) {
        int count = source.size();

        String[] result = new String[count];

        for (int i = 0; i < count; ++i) {
            result[i] = bytesToString(source.get(i));
        }

        return result;
    }

    protected static String[] byteArrayListToStringArray(List<byte[]> source, String encoding) {
        int count = source.size();

        String[] result = new String[count];

        for (int i = 0; i < count; ++i) {
            result[i] = bytesToString(source.get(i), encoding);
        }

        return result;
    }

    /**
     * A null value maps to null; an unknown charset is rethrown as an unchecked exception.
     */
    public static byte[] stringToBytes(String value) {

        if (value != null) {
            try {
                return value.getBytes(charset);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex.toString());
            }
        }

        return null;
    }

    public static byte[] stringToBytes(String value, String encoding) {

        if (value != null) {
            try {
                return value.getBytes(encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex.toString());
            }
        }

        return null;
    }

    /**
     * Encodes the value, dropping trailing characters until the result
     * fits into maxSize bytes.
     */
    public static byte[] stringToBytes(String value, String encoding, int maxSize) {
        if (value != null) {
            try {
                byte[] result = value.getBytes(encoding);
                // Cuts as many characters as there are excess bytes and re-encodes until the
                // result fits. For example, "abé" is 4 bytes in UTF-8; with maxSize 3, one
                // character is cut, giving "ab" at 2 bytes.
                while ( result.length > maxSize ) {
                    int sizeToDecreaseRealMax =  result.length - maxSize;
                    value = value.substring(0, value.length() - sizeToDecreaseRealMax);
                    result = value.getBytes(encoding);
                }
                return result;
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return null;
    }
    

    public static String bytesToString(byte[] value) {
        return bytesToString(value, charset);
    }

    public static String bytesToString(byte[] value, String encoding) {
        if (value != null) {
            try {
                if ( encoding == null){
                    encoding = charset;
                }
                return new String(value, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex.toString());
            }
        }

        return null;
    }
}
