/*
 * Forwards each stream operation to a private native method, passing arguments through and
 * returning its result, so the Java object holds no stream state itself.
 */
package com.velrelin.capture.columbus.stdstream;

import com.velrelin.capture.columbus.CppWrapper;

/** This class represents a base input/output stream whose operations are performed by native code. */
public abstract class StdBasicInputOutputStream extends CppWrapper implements StdInputOutputStream {

    @Override
    public byte[] read() { return readCpp(); }
    private native byte[] readCpp();

    @Override
    public void write(byte[] b) { writeCpp(b); }
    private native void writeCpp(byte[] b);

    @Override
    public void put(byte c) { putCpp(c); }

    /**
     * Overload not declared in the interface; sends the whole array in one native call.
     */
    public void put(byte[] b) { putCpp2(b); }
    private native void putCpp(byte c);
    private native void putCpp2(byte[] s);

    @Override
    public byte get() { return getCpp(); }
    private native byte getCpp();

    @Override
    public long tellg() { return tellgCpp(); }
    private native long tellgCpp();

    /**
     * getBytes() encodes with the platform default charset; a null filename throws before reaching
     * native code.
     */
    public void put(String filename) { putFromFileCpp(filename.getBytes()); }
    private native void putFromFileCpp(byte[] filename);

    /**
     * The int returned by seekgCpp is discarded.
     */
    @Override
    public void seekg(long offset, int way) { seekgCpp(offset, way); }
    private native int seekgCpp(long offset, int way);
}
