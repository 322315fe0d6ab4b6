package com.velrelin.capture.columbus.stdstream;

/** Std C++ file output stream implementation. */
public class StdFileOutputStream extends StdBasicOutputStream {

    /** Opens the given file as a native output stream.
     * @param fileName – Name of the output stream file.
     */
    public StdFileOutputStream(String fileName) {
        // The name is sent as platform-default-charset bytes, so a null name throws before the
        // native open.
        StdFileOutputStreamCpp(fileName.getBytes());
    }

    @Override
    protected native void finalizeCpp();

    private native void StdFileOutputStreamCpp(byte[] fileName);

    /** Closes the file. */
    public void close() { closeCpp(); }
    private native void closeCpp();
}
