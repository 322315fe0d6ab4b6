package com.velrelin.capture.columbus.stdstream;

/** This interface provides common input stream functionality. */
public interface StdInputStream extends StdStream {

    /**
     * seekg passes these values to native code unchanged, so renumbering them changes how seeks
     * behave.
     */
    int IOS_CUR = 1;
    int IOS_BEG = 2;
    int IOS_END = 3;

    /** Reads bytes from the stream.
     * @return The bytes read.
     */
    byte[] read();

    /** Reads a single byte.
     * @return The byte read.
     */
    byte get();
    /**
     * Returns the read position reported by native code.
     */
    long tellg();

    /** This method sets the position in the input stream for the next read operation.
     * @param pos New absolute or relative position.
     * @param flag One of IOS_CUR, IOS_BEG or IOS_END, telling how the pos parameter is interpreted.
     */
    void seekg(long pos, int flag);
}
