package com.velrelin.capture.columbus.stdstream;

import com.velrelin.capture.columbus.CppWrapper;

/** This class represents a base input stream whose operations are performed by native code. */
public abstract class StdBasicInputStream extends CppWrapper implements StdInputStream {

    @Override
    public byte[] read() { return readCpp(); }
    private native byte[] readCpp();

    @Override
    public byte get() { return getCpp(); }
    private native byte getCpp();

    @Override
    public long tellg() { return tellgCpp(); }
    private native long tellgCpp();

    @Override
    public void seekg(long offset, int way) { seekgCpp(offset, way); }
    /**
     * seekg passes offset and way through unchanged and drops the int returned by the native seek.
     */
    private native int seekgCpp(long offset, int way);
}
