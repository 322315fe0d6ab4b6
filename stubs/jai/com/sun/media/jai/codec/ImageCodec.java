/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageCodec {

    /** A decoder of the named format ("tiff") reading src; null if there is no reader for it. */
    public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) {
        // param is ignored here; JAI's decoder uses it.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        reader.setInput(src.stream, false, true);
        return new ImageDecoder(reader);
    }
}
