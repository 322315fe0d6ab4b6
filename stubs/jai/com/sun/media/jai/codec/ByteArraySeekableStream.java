/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageInputStream;

public class ByteArraySeekableStream extends SeekableStream {

    public ByteArraySeekableStream(byte[] data) throws IOException {
        super(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
    }
}
