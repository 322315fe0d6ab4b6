/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

public abstract class SeekableStream extends InputStream {

    final ImageInputStream stream;

    protected SeekableStream(ImageInputStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
