/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

public class ImageDecoder {

    private final ImageReader reader;

    ImageDecoder(ImageReader reader) {
        this.reader = reader;
    }

    public int getNumPages() throws IOException {
        return reader.getNumImages(true);
    }

    /** Decodes page (0-based). */
    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        return reader.read(page);
    }
}
