package com.velrelin.capture.columbus.stdstream;

import com.velrelin.capture.columbus.CppWrapper;

/** This class represents a base output stream whose operations are performed by native code. */
public abstract class StdBasicOutputStream extends CppWrapper implements StdOutputStream {

    @Override
    public void write(byte[] b) { writeCpp(b); }
    private native void writeCpp(byte[] b);

    @Override
    public void put(byte c) { putCpp(c); }

    public void put(byte[] s) { putCpp2(s); }

    private native void putCpp(byte c);
    private native void putCpp2(byte[] s);

    /**
     * The string is a file name, not text to write. It is encoded in the platform default charset,
     * and null throws NullPointerException.
     */
    public void put(String filename) { putFromFileCpp(filename.getBytes()); }
    private native void putFromFileCpp(byte[] filename);
}
