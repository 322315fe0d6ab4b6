package com.velrelin.capture.columbus.stdstream;

/** This interface provides common output stream functionality. */
public interface StdOutputStream extends StdStream {

    /** Writes a sequence of bytes. */
    void write(byte[] b);

    /** Writes a single byte.
     * @param c A byte to output.
     */
    void put(byte c);
}
