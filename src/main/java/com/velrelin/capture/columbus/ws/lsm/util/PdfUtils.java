/*
 * Handles PDF page counting and PDF-to-PNG rendering with PDFBox, and derives a page count from
 * position-file text. Both rendering methods load the whole PDF from a stream or byte array and
 * render each page at 300 DPI in RGB. One wraps the PNG bytes as in-memory CXF attachments; the
 * other writes PNG files under a base directory and returns TrainingDocumentImage objects. The
 * counting methods return 0 instead of throwing on null or unreadable input. The pos-file methods
 * take the largest page index found in the second comma-separated field and add one.
 */
package com.velrelin.capture.columbus.ws.lsm.util;

import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.util.CollectionUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfUtils {
    private static final Logger log = LogManager.getLogger(PdfUtils.class);

    /**
     * Null files and files whose extension is not pdf return 0 without opening them.
     * try-with-resources closes the loaded document even when counting throws. Any load error is
     * logged and reported as 0 pages.
     */
    public static int getNumberOfPages(File file) {
      int pageNumber = 0;

      if(file == null) {
          log.debug("File is null. Returning 0 pages");
          return pageNumber;
      } else {
          final String FILE_EXTENSION = FilenameUtils.getExtension(file.getName());
          log.debug(String.format("Found file extension '%s'", FILE_EXTENSION));

          if (!isPdfFileExtension(FILE_EXTENSION)) {
              log.debug(String.format("Incorrect file extension. Returning 0 pages", FILE_EXTENSION));
              return pageNumber;
          }
      }

      try(final PDDocument document = Loader.loadPDF(file)) {
          log.debug("loaded PDF document");
          if (document != null) {
              pageNumber = document.getNumberOfPages();
          }
      } catch (Exception e) {
          pageNumber = 0;
          log.debug("Error processing the pdf document");
          log.error(e.getLocalizedMessage());
      }
      log.debug(String.format("found number of pages: %d", pageNumber));
      return pageNumber;
    }

    /**
     * Returns 0 for a null stream or any load failure. The document is loaded from the stream's
     * content held in memory; the stream itself is left for the caller to close.
     */
    public static int getNumberOfPages(InputStream inputStream) {
        int pageNumber = 0;

        try {
            if (inputStream == null) {
                log.info("InputStream is null. Returning 0 pages");
                return pageNumber;
            }

            final PDDocument document = Loader.loadPDF(new RandomAccessReadBuffer((inputStream)));
            pageNumber = document.getNumberOfPages();
            document.close();
            log.info(String.format("found number of pages: %d", pageNumber));
        } catch (Exception e) {
            log.info("Error processing the pdf document");
            log.error(e.getLocalizedMessage());
        }
        return pageNumber;
    }

    /**
     * Case-insensitive exact match on "pdf", given without the dot; for example "PDF" gives true
     * and ".pdf" gives false. A null argument throws NullPointerException from toLowerCase.
     */
    public static boolean isPdfFileExtension(String fileExtension) {
        switch (fileExtension.toLowerCase()) {
            case "pdf":
                return true;
            default:
                return false;
        }
    }

    /**
     * Produces one attachment per page, all sharing the same random UUID as their id. No image
     * file is written to disk. Pages are rendered to PNG in memory and exposed as
     * ByteArrayInputStreams. A load failure throws IOException before the try block, and the
     * finally block closes the document even if rendering fails part way.
     */
    public static List<Attachment> createAttachmentWithPDFtoPNGConversion(InputStream pdfFileStream, String pdfFileName) throws IOException {
        final String UUID_VALUE = UUID.randomUUID().toString();
        String imageSaveFilePath = null;
        int fileCount = 1;
        // Removes every lowercase ".pdf" occurrence, so "scan.PDF" keeps its extension and yields
        // "scan.PDF.png".
        pdfFileName = pdfFileName.replace(".pdf", "");
        List<Attachment> attachments = new LinkedList<>();

        final PDDocument document = Loader.loadPDF(new RandomAccessReadBuffer((pdfFileStream)));
        try {
            final PDFRenderer pdfRenderer = new PDFRenderer(document);

            int numberOfPages = document.getNumberOfPages();
            log.info("Total files to be converted : " + numberOfPages);

            for (int page = 0; page < numberOfPages; ++page) {
                final BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);

                // The first page gets no suffix and later pages are numbered from 2; for example
                // "doc" gives doc.png, doc_2.png, doc_3.png.
                if (fileCount > 1) {
                    imageSaveFilePath = pdfFileName + '_' + (fileCount) + ".png";
                } else if (fileCount == 1) {
                    imageSaveFilePath = pdfFileName + ".png";
                }

                // The File is only used for getName, so any directory part of the supplied name is
                // dropped from the attachment filename.
                File image = new File(imageSaveFilePath);
                log.info("Image Created :" + image.getName());

                final ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
                ImageIO.write(bim, "png", pngOutputStream);

                final ByteArrayInputStream imageInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
                final ContentDisposition contentDisposition = new ContentDisposition("attachment;filename=" + image.getName());
                final Attachment attachment = new Attachment(UUID_VALUE, imageInputStream, contentDisposition);
                attachments.add(attachment);

                fileCount++;
            }
        } finally {
            // close the document
            document.close();
        }
        return attachments;
    }

    /**
     * Strips the last extension only when the dot is not the first character. For example
     * "a.b.pdf" gives "a.b", while ".pdf" and "noext" are returned unchanged.
     */
    private static String getFileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length()) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    /**
     * Writes one PNG per page into basePath and also returns each page's bytes. Files are left on
     * disk, and a later call with the same base name overwrites them. An empty or null byte array
     * is rejected before any directory work. Any failure during loading or rendering is rethrown
     * as a generic Exception that keeps the cause.
     */
    public static List<TrainingDocumentImage> convertPdfToPng(byte[] pdfBytes, String pdfOriginalFileName, String basePath) throws Exception {
        log.debug("Within convertPdfToPng Method. ");
        List<TrainingDocumentImage> lstTrainingDocumentImage = new ArrayList<>();

        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("Invalid PDF byte array provided.");
        }

        String pdfFileNameWithoutExt = getFileNameWithoutExtension(pdfOriginalFileName);
        log.info("PDF File Name without extension:"+ pdfFileNameWithoutExt);
        File outputDirectory = new File(basePath);

        // A missing directory is created, including parents, while an existing non-directory path
        // is rejected. This ensures the output files have a real directory to land in.
        if (!outputDirectory.exists()) {
            if (!outputDirectory.mkdirs()) {
                throw new IOException("Failed to create output directory: " + basePath);
            }
        } else if (!outputDirectory.isDirectory()) {
            throw new IllegalArgumentException("Output path is not a directory: " + basePath);
        }

        PDDocument document = null;
        FileOutputStream outputStream = null;
        File outputFile = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pdfBytes);

        try {
            document = Loader.loadPDF(new RandomAccessReadBuffer(inputStream));
            PDFRenderer pdfRenderer = new PDFRenderer(document);

            int numImages = document.getNumberOfPages();
            if (numImages < 0) {
                log.error("Invalid page count: ");
                numImages = 0;
            }
            log.info("Original PDF has " + numImages + " page(s).");
            float dpi = 300;
            if (numImages > 0) {
                for (int pageNumber = 0; pageNumber < numImages; pageNumber++) {
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageNumber, dpi, ImageType.RGB);
                    log.debug("After pdf render. ");
                    // Drops everything from the last underscore onward before numbering. For
                    // example "invoice_7" becomes invoice_1.png, invoice_2.png, and "invoice"
                    // becomes invoice_1.png. A leading underscore, as in "_x", leaves an empty
                    // base and gives "_1.png".
                    int splitIndex = pdfFileNameWithoutExt.lastIndexOf("_"); // Use "_" as the separator
                    if (splitIndex == -1) { // If no "_" is found, treat the whole name as the base name
                        splitIndex = pdfFileNameWithoutExt.length();
                    }
                    String imageFileName = String.format("%s_%d.png", pdfFileNameWithoutExt.substring(0, splitIndex), pageNumber + 1);
                    log.info("PNG fileName is : " + imageFileName);
                    outputFile = new File(outputDirectory, imageFileName);
                    // Compares canonical paths so a base name containing path segments such as
                    // "../" cannot place a PNG outside basePath. Such a name aborts the whole
                    // conversion.
                    if (!outputFile.getCanonicalFile().toPath().startsWith(outputDirectory.getCanonicalFile().toPath())) {
                        throw new IOException("PNG file name resolves outside the output directory: " + imageFileName);
                    }
                    // Only the stream for the current page stays open. The previous page's stream
                    // is closed before a new one is opened, and the last one is closed in the
                    // finally block.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = new FileOutputStream(outputFile);
                    log.debug("Output File Absolute Path: "+outputFile.getAbsolutePath());
                    // ImageIO writes to the File directly, and the bytes are then read back from
                    // disk, so the returned data matches the file contents.
                    ImageIO.write(bufferedImage, "PNG", outputFile);
                    TrainingDocumentImage trainingDocumentImage = new TrainingDocumentImage();
                    trainingDocumentImage.setContentType("image/png");
                    log.info("Start setting Image data during pdf to image conversion.");
                    trainingDocumentImage.setData(FileUtils.readFileToByteArray(outputFile));
                    log.info("Setting Image data is completed during pdf to image conversion.");
                    lstTrainingDocumentImage.add(trainingDocumentImage);
                }
            }

        } catch (Exception e) {
            log.error("Exception Details : "+e.getMessage());
            throw new Exception("Error converting PDF to PNG images.", e);
        } finally {
            // Close the stream and document to prevent resource leaks.
            try {
                if(null != outputStream){
                    outputStream.close();
                }
                if (document != null) {
                    document.close();
                }
            } catch (IOException ioe) {
                log.error("Internal stream or document are not closed properly due to an exception:"+ioe.getMessage());
            }
        }
        return lstTrainingDocumentImage;
    }

    /**
     * Returns one more than the largest page index in the second comma-separated field. For
     * example lines "a,0,x" and "b,2,y" give 3. A null or empty list gives 0. A non-empty list
     * with no comma lines, or only zero and negative indices, gives 1.
     */
    public static int getPageNumberFromPos(List<String> posFileContent) {
        int pageNo = 0, max_page_no = 0, tempPageNo = 0;
        try {
            if (!CollectionUtils.isEmpty(posFileContent)) {
                for (String singleLine : posFileContent) {
                    if (singleLine.contains(",")) {
                        String[] arrayLineVal = singleLine.split(",");
                        // A non-numeric field, or a line such as "x," whose split has no second
                        // element, throws. The exception is caught below and ends the scan, so
                        // only lines before it count toward the result.
                        tempPageNo = Integer.parseInt(arrayLineVal[1]);
                        if (tempPageNo > max_page_no) {
                            max_page_no = tempPageNo;
                        }
                    }
                }
            }else {
                log.debug("The list has no content.");
                return 0;
            }
        } catch (Exception e) {
            log.error("Exception occured during pos file parsing. ",e);
        }
        pageNo = max_page_no+1;
        return pageNo;
    }

    /**
     * An empty or null string gives 0. Text without a newline, even a single valid line, is
     * rejected with IllegalArgumentException. Splitting on "\n" alone leaves any "\r" on each
     * line, which makes parsing fail when the page field is the last one on a CRLF line.
     */
    public static int getPageNumberFromPos(String posFileContent) {
        if (StringUtils.isEmpty(posFileContent)) {
            log.debug("The pos has no content.");
            return 0;
        } else if (posFileContent.contains("\n")) {
            List<String> posList = Arrays.asList(posFileContent.split("\n"));
            return getPageNumberFromPos(posList);
        } else {
            throw new IllegalArgumentException("PosFile cannot be parsed as it does not have a newLine character.");
        }
    }
}
