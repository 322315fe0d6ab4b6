/*
 * Guesses a document's format from its raw bytes and returns one of the type codes declared below,
 * or null. TIFF, PNG, JPEG and ZIP signatures are tested on the leading bytes first. Only after
 * those is the data decoded as UTF-8 and tried as JSON, OCR, POS and IVal text, in that order, so
 * the first match wins.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTypeDetector {

    private static final Logger log = LogManager.getLogger(FileTypeDetector.class);

    public static final String FILETYPE_PDF = "pdf";
    public static final String FILETYPE_POS = "pos";
    public static final String FILETYPE_TIFF = "tif";
    public static final String FILETYPE_PNG = "png";
    public static final String FILETYPE_IVAL = "ival";
    public static final String FILETYPE_ZIP = "zip";
    public static final String FILETYPE_JPEG = "jpg";
    public static final String FILETYPE_LXK_OCR = "ocr";
    public static final String FILETYPE_LXK_JSON = "json";

    public static String detectFileType(byte[] data) throws IOException {
        // check for tiff
        if ((data.length > 3) && (data[0] == 'I') && (data[1] == 'I') && (data[2] == '*')) {
            log.debug("detected tif");
            return FILETYPE_TIFF;
        }

        if ((data.length > 3) && (data[0] == 'M') && (data[1] == 'M') && (data[2] == '*')) {
            log.debug("detected tif");
            return FILETYPE_TIFF;
        }

        // check for png
        if ((data.length > 8) &&
                (toInt((data[0])) == 0x89) && (data[1] == 'P') && (data[2] == 'N') && (data[3] == 'G')) {
            log.debug("detected png");
            return FILETYPE_PNG;
        }

        if ((data.length > 8) &&
                (toInt(data[0]) == 0xff) && (toInt(data[1]) == 0xd8)) {
            log.debug("detected jpg");
            return FILETYPE_JPEG;
        }

        if ((data.length > 4) && (toInt(data[0]) == 'P') && (toInt(data[1]) == 'K') && (toInt(data[2]) == 3) && (toInt(data[3]) == 4)) {
            log.debug("detected zip");
            return FILETYPE_ZIP;
        }

        // s is at most the first 255 bytes and feeds the marker and line tests; t is all of the
        // data, trimmed. The charset-name String constructor can throw
        // UnsupportedEncodingException, an IOException, which is why the method declares it.
        String s = new String(data, 0, Math.min(255, data.length), "UTF-8");
        String t = new String(data, "UTF-8").trim();
        // check for json file
        if (t.startsWith("{") && t.endsWith("}") && s.contains("efs")) {
            return FILETYPE_LXK_JSON;
        }
        // Runs of CR and LF separate lines and empty lines are dropped, so lines[1] is the second
        // non-empty line within the first 255 bytes.
        String[] lines = StringUtils.split(s, "\r\n");
        if (lines.length > 0) {
            // check for OCR
            if (lines.length > 1) {
                String line2 = lines[1];
                line2 = line2.trim();
                // At most 8 tokens are taken, the last keeping the rest; 7 means the first seven
                // are digit-only and no all-digit eighth follows, e.g. "1,2,,4,5,6,7" gives 7, as
                // an empty token passes.
                int fieldCount = countNumberFields(StringUtils.splitPreserveAllTokens(line2, ",", 8), true);
                if (fieldCount == 7) {
                    return FILETYPE_LXK_OCR;
                }
            }
            // check for POS file
            String line2 = lines[0];
            line2 = line2.trim();
            // Limit 7 caps the array, so length 7 means at least six commas in the line.
            String[] fl2 = line2.split(",", 7);
            if (fl2.length >= 7) {
                return FILETYPE_POS;
            }

            // check for IVal
            String[] line1fields = StringUtils.split(lines[0], "\t,", 3);
            // Tabs and commas both split here; a line with six or more commas has already returned
            // POS.
            if (line1fields.length >= 3) {
                return FILETYPE_IVAL;
            }
        }

        return null;
    }

    /**
     * Returns the index of the first field holding a non-digit, or the array length when all
     * fields are digits; an empty field has no characters, so it passes.
     */
    public static int countNumberFields(String[] fields, boolean allowEmpty) {
        for (int i = 0; i < fields.length; i++) {
            if ((fields.length == 0) && (!allowEmpty)) {
                return (i);
            }
            char[] cc = fields[i].toCharArray();
            for (int j = 0; j < cc.length; j++) {
                if (!Character.isDigit(cc[j])) {
                    return (i);
                }
            }
        }
        return (fields.length);
    }

    /**
     * Check to see if it is a file extension supported in ALM.
     * Supports
     * pdf
     * pos
     * ocr
     * tif / tiff
     * png
     * jpg
     * zip
     * ival
     */
    public static boolean validateSupportedFileType(String extension) {
        // Case is ignored, so "TIF" passes; "jpeg" and "json" do not, and a null extension throws
        // NullPointerException.
        switch (extension.toLowerCase()) {
            case "tif":
            case "tiff":
            case "png":
            case "ival":
            case "ocr":
            case "zip":
            case "pdf":
            case "pos":
            case "jpg":
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives the unsigned value 0 to 255: (byte) 0x89 is -119, and 0x09 | 0x80 = 0x89 = 137.
     */
    private static int toInt(byte b) {
        return (int) ((b & 0x7f) | (b & 0x80));
    }
}
