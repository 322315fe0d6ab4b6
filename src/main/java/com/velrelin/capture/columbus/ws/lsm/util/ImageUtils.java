/*
 * Converts document images into lists of PNG TrainingDocumentImage objects and wraps files as
 * multipart attachments. A class-load step reads the ImageMagick bin directory once into a shared
 * static field. tiffToPng writes the TIFF to a temporary file and runs ImageMagick to split it
 * into per-page PNGs. If ImageMagick is unusable, produces nothing, or a rotation is requested, it
 * instead decodes each TIFF page with JAI and writes each page with ImageIO. The shorter overloads
 * fill in defaults for the full tiffToPng.
 */
package com.velrelin.capture.columbus.ws.lsm.util;

import com.velrelin.capture.columbus.ws.base.utility.RegistryReader;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.tool.FileGarbage;
import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class used for image operations
 */
public class ImageUtils {
    private static final Logger log = LogManager.getLogger(ImageUtils.class);


    private static final String MAGICK_EXE = "magick.exe";
    private static final String CONVERT_EXE = "convert.exe";

    /**
     * Shared by every call. Set only once, when the class loads, so a later ImageMagick install or
     * removal is not seen until the class is loaded again. A null value means the registry read
     * gave nothing.
     */
    private static String imageMagickPath;

    static {
        init();
    }

    /**
     * Reads the BinPath value under the ImageMagick registry key via RegistryReader. Only logs
     * when a path is found, so an absent install is reported later by the validator message rather
     * than here.
     */
    private static void init() {
        imageMagickPath = RegistryReader.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\ImageMagick\\Current", "BinPath");
        if (imageMagickPath != null) {
            log.info("Found ImageMagick in - " + imageMagickPath);
        }
    }

    /**
     * Convert Tiff to list of TrainingDocumentImage objects
     *
     * @param data
     * @param tempDir
     * @return
     * @throws IOException
     */
    public static List<TrainingDocumentImage> tiffToPng(byte[] data, String tempDir, float rot, int shiftX, int shiftY) throws IOException {
        // Collects pages in order, either from ImageMagick output files or from the JAI decoder.
        // The list is empty when both paths produce nothing. The temp directory is created first
        // so both the TIFF copy and the PNG outputs have somewhere to go.
        List<TrainingDocumentImage> images = new ArrayList<>();
        new File(tempDir).mkdirs();

        ValidatorPropertiesResult imageMagickValidator = isImageMagickExeConfigured(imageMagickPath);

        // ImageMagick is used only for rot == 0, because this path applies no rotation or shift.
        // Any non-zero rot goes straight to the JAI fallback, which ignores shiftX and shiftY
        // unless rot is non-zero.
        if (imageMagickPath != null && rot == 0) {
            String fileName = UUID.randomUUID().toString();
            File tiffFile = new File(tempDir + File.separatorChar + fileName + ".tif");
            FileUtils.writeByteArrayToFile(tiffFile, data);

            String[] cmd = null;
            if (imageMagickValidator.isValid()) {
                // The validator's reason carries the executable name when valid, so the command
                // matches whichever of convert.exe or magick.exe was found. The "-%d" pattern
                // makes ImageMagick number the page outputs from 0.
                if (CONVERT_EXE.equalsIgnoreCase(imageMagickValidator.getReason())) {
                    cmd = new String[]{imageMagickPath + File.separatorChar + CONVERT_EXE, tiffFile.getAbsolutePath(), tempDir + File.separatorChar + fileName + "-%d.png"};
                } else if (MAGICK_EXE.equalsIgnoreCase(imageMagickValidator.getReason())) {
                    cmd = new String[]{imageMagickPath + File.separatorChar + MAGICK_EXE, tiffFile.getAbsolutePath(), tempDir + File.separatorChar + fileName + "-%d.png"};
                }

                Process p = Runtime.getRuntime().exec(cmd);
                int retval = -999;
                int i = 0;
                // Polls the exit code up to 50 times with 200 ms sleeps, roughly 10 seconds in
                // total. exitValue throws while the process is still running, which keeps retval
                // at -999. A process still running after the last poll is therefore logged as
                // -999, and the fallback takes over.
                while (i < 50 && retval == -999) {
                    try {
                        retval = p.exitValue();
                    } catch (IllegalThreadStateException itse) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception thr) {
                            // Nothing
                        }
                    }
                    i++;
                }

                if (retval != 0) {
                    log.warn("ImageMagick returned with return code " + retval);
                } else {
                    // Reads name-0.png, name-1.png and so on until the first missing index. A gap
                    // in the numbering would end the list early.
                    boolean done = true;
                    int pageNo = 0;
                    while (done) {
                        File file = new File(tempDir + File.separatorChar + fileName + "-" + pageNo + ".png");
                        if (file.exists()) {
                            images.add(new TrainingDocumentImage("image/png", FileUtils.readFileToByteArray(file)));
                            // A file that cannot be deleted now is handed to FileGarbage instead
                            // of being left untracked.
                            if (!file.delete()) {
                                FileGarbage.getInstance().add(file);
                            }
                        } else {
                            done = false;
                        }
                        pageNo++;
                    }
                }
            }
        }

        // The fallback runs when no executable was found, ImageMagick failed or timed out, or rot
        // != 0. When the validator was valid, the logged reason is just the executable name.
        if (!imageMagickValidator.isValid() || images.isEmpty()) {
            log.warn(imageMagickValidator.getReason());
            if (images.size() == 0) {
                long start = System.currentTimeMillis();
                ImageDecoder tiffDecoder = ImageCodec.createImageDecoder("tiff", new ByteArraySeekableStream(data), null);
                int numImages = tiffDecoder.getNumPages();
                // A negative page count is clamped to 0, so the loop below is skipped and the
                // method returns an empty list.
                if (numImages < 0) {
                    log.error("Invalid tiff image count: ");
                    numImages = 0;
                }

                log.debug("Original tiff has " + numImages + " image(s)");

                if (numImages > 0) {
                    for (int i = 0; i < numImages; i++) {
                        RenderedImage image = tiffDecoder.decodeAsRenderedImage(i);
                        if (rot != 0) {
                            log.trace("rotate");
                            BufferedImage bimg = PlanarImage.wrapRenderedImage(image).getAsBufferedImage();
                            // Rotates about the integer centre with bilinear filtering into a new
                            // image. For example, a 1001x800 page and rot = 90 rotate about (500,
                            // 400). Corners that move outside the original bounds are clipped by
                            // the filter's output size.
                            BufferedImage rotated = new AffineTransformOp(AffineTransform.getRotateInstance(Math.toRadians(rot), image.getWidth() / 2, image.getHeight() / 2), AffineTransformOp.TYPE_BILINEAR).filter(bimg, null);
                            if (shiftX == 0 && shiftY == 0) {
                                image = rotated;
                            } else {
                                log.trace("shift");
                                log.info("Shift " + shiftX + " , " + shiftY);
                                // A fresh TYPE_INT_RGB image starts all black. Drawing the rotated
                                // page at (shiftX, shiftY) moves it within the original width and
                                // height, so uncovered areas stay black and overflow is cut off.
                                BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                                bufferedImage.createGraphics().drawImage(rotated, shiftX, shiftY, null);
                                image = bufferedImage;
                            }
                        }

                        log.trace("Convert");
                        // The PNG bytes are staged through a unique temp file in tempDir. The
                        // stream is closed before the file is read back, so the written data is
                        // complete.
                        File outputfile = File.createTempFile("img", ".tif", new File(tempDir));
                        FileOutputStream os = new FileOutputStream(outputfile);
                        ImageIO.write(image, "png", os);
                        TrainingDocumentImage tdimage = new TrainingDocumentImage();
                        tdimage.setContentType("image/png");
                        os.close();
                        tdimage.setData(FileUtils.readFileToByteArray(outputfile));
                        images.add(tdimage);
                        if (!outputfile.delete()) {
                            FileGarbage.getInstance().add(outputfile);
                        }
                    }
                }
                log.info("Tiff conversion took " + (System.currentTimeMillis() - start) + " ms");
            }
        }

        return images;
    }

    /**
     * Convert Tiff to list of TrainingDocumentImage objects
     *
     * @param data
     * @param tempDir
     * @return
     * @throws IOException
     * @throws WebApplicationException
     */
    public static List<TrainingDocumentImage> tiffToPng(byte[] data, String tempDir) throws IOException, WebApplicationException {
        // Default call with no rotation or shift, so ImageMagick is tried first when it is
        // present.
        return tiffToPng(data, tempDir, 0, 0, 0);
    }

    /**
     * Convert Tiff to list of TrainingDocumentImage objects
     *
     * @param data
     * @return
     * @throws IOException
     * @throws WebApplicationException
     */
    public static List<TrainingDocumentImage> tiffToPng(byte[] data) throws IOException, WebApplicationException {
        // Same as the two-argument form, using the JVM's java.io.tmpdir as the working directory.
        return tiffToPng(data, System.getProperty("java.io.tmpdir"), 0, 0, 0);
    }

    /**
     * Returns a single-element list whose attachment id is a fresh random UUID. The filename in
     * the content disposition is the path exactly as given, directory part included. The opened
     * FileInputStream is not closed here, so its lifetime belongs to whoever consumes the
     * attachment. A missing file throws FileNotFoundException before anything else is built.
     */
    public static List<Attachment> createAttachments(String filePath) throws FileNotFoundException {
        final String UUID_VALUE = UUID.randomUUID().toString();
        final FileInputStream FILE_INPUT_STREAM = new FileInputStream(filePath);
        final ContentDisposition CD = new ContentDisposition("attachment;filename=" + filePath);
        final Attachment ATTACHMENT = new Attachment(UUID_VALUE, FILE_INPUT_STREAM, CD);
        List<Attachment> attachments = new LinkedList<>();
        attachments.add(ATTACHMENT);
        return attachments;
    }

    /**
     * convert.exe is checked before magick.exe, so an install containing both uses convert.exe. A
     * valid result carries the executable name as its reason. An invalid result carries a log
     * message, which tiffToPng never uses as a command. A null or empty path counts as not
     * installed.
     */
    private static ValidatorPropertiesResult isImageMagickExeConfigured(String imageMagickPath) {
        if (!ObjectUtils.isEmpty(imageMagickPath)) {
            if (new File(imageMagickPath + File.separatorChar + CONVERT_EXE).exists()) {
                return new ValidatorPropertiesResult(true, CONVERT_EXE);
            } else if (new File(imageMagickPath + File.separatorChar + MAGICK_EXE).exists()) {
                return new ValidatorPropertiesResult(true, MAGICK_EXE);
            } else {
                return new ValidatorPropertiesResult(false,
                        "ImageMagick is installed but neither 'convert.exe' nor 'magick.exe' exists " +
                                "under installed ImageMagick directory , hence internal converter is used in ALM.");
            }
        } else {
            return new ValidatorPropertiesResult(false,
                    "ImageMagick is not installed , hence internal converter is used in ALM.");
        }
    }


}
