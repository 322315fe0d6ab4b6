package com.velrelin.capture.columbus.stdstream;

/** Std C++ file input stream implementation. */
public class StdFileInputStream extends StdBasicInputStream {

    /** Opens the given file as a native input stream.
     * @param fileName – Name of the input stream file.
     */
    public StdFileInputStream(String fileName) {
        // The name bytes use the platform default charset. A null name fails with
        // NullPointerException before native code runs.
        StdFileInputStreamCpp(fileName.getBytes());
    }
    private native void StdFileInputStreamCpp(byte[] fileName);

    @Override
    protected native void finalizeCpp();

    /** This method closes file. */
    public void close() { closeCpp(); }
    private native void closeCpp();
}
