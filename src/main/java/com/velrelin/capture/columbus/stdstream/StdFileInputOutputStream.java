package com.velrelin.capture.columbus.stdstream;

/** Std C++ file input/output stream implementation. */
public class StdFileInputOutputStream extends StdBasicInputOutputStream {

    /** Opens the given file as a native input/output stream.
     * @param fileName – Name of the input/output stream file.
     * @param truncate – Flag passed to the native stream when opening the file.
     */
    public StdFileInputOutputStream(String fileName, boolean truncate) {
        // The name is encoded with the platform default charset. A null name throws
        // NullPointerException before the native open runs.
        StdFileInputOutputStreamCpp(fileName.getBytes(), truncate);
    }
    private native void StdFileInputOutputStreamCpp(byte[] fileName, boolean truncate);

    @Override
    protected native void finalizeCpp();

    /** Closes the file. */
    public void close() { closeCpp(); }
    private native void closeCpp();
}
