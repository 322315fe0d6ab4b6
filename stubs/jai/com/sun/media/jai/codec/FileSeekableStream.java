/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

public class FileSeekableStream extends SeekableStream {

    public FileSeekableStream(File file) throws IOException {
        super(new FileImageInputStream(file));
    }
}
