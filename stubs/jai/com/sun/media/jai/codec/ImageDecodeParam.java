/*
 * Stand-in for Java Advanced Imaging (JAI), which no registry serves: only the members that the project calls,
 * over the JDK's javax.imageio (its TIFF reader).
 */
package com.sun.media.jai.codec;

public interface ImageDecodeParam {
}
