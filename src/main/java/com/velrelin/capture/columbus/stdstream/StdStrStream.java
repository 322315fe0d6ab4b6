package com.velrelin.capture.columbus.stdstream;

/** The stringstream is a stream that uses a string as a buffer for input and output. */
public class StdStrStream extends StdBasicInputOutputStream {

    /** Default constructor. Constructs the stream object, associating it to a new empty string. */
    public StdStrStream() {
        StdStrStreamCpp();
    }
    private native void StdStrStreamCpp();

    /** Constructs the stream object with the given mode value. */
    public StdStrStream(int mode) {
        // The mode is passed to native code without any check.
        StdStrStreamCpp2(mode);
    }
    private native void StdStrStreamCpp2(int mode);

    @Override
    protected native void finalizeCpp();

    /** Pointer value used by native code. */
    public long charPtr = 0;
}
