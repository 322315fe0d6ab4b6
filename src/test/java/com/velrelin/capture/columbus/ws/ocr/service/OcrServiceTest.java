/*
 * Runs OCR end to end. ocr() builds an OCRService with a CairoExtractor, points both at the test's
 * temporary directory, and registers a listener that completes a future on success or failure. It
 * then starts the service, submits the bytes and waits for the result. The tests check the
 * position text, word merging, the normalized image and the removal of work files. They also check
 * the failure path, and the availability endpoint through the shared RestServer.
 */
package com.velrelin.capture.columbus.ws.ocr.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest;
import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;
import com.velrelin.capture.columbus.ws.ocr.engine.cairo.CairoExtractor;
import com.velrelin.capture.columbus.ws.ocr.engine.cairo.WordMerger;
import com.velrelin.capture.columbus.ws.server.RestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCR through OCRService and CairoExtractor, which runs the OCR program's stand-in (stubs/cairo on the PATH).
 */
public class OcrServiceTest {

    /**
     * JUnit gives each test a new directory, so the check that only profile.ces remains sees only
     * files from this test's OCR run.
     */
    @TempDir
    Path dir;

    /** Submits the data and waits for the listener: the result, or null for a failure. */
    OCRResult ocr(byte[] data) throws Exception {
        CairoExtractor engine = new CairoExtractor();
        engine.setDataDirectory(dir.toString());
        OCRService service = new OCRService();
        service.setOcrEngine(engine);
        service.setDataDirectory(dir.toString());
        // The future carries the listener's outcome to the test thread. A failure completes it
        // with null, so ocr() returns null instead of throwing.
        CompletableFuture<OCRResult> done = new CompletableFuture<>();
        service.registerListener(new OCRServiceListener() {
            @Override
            public void ocrSucceeded(String key, OCRResult result) {
                done.complete(result);
            }

            @Override
            public void ocrFailed(String key) {
                done.complete(null);
            }
        });
        // The service is started before submit. shutdown runs in finally, so the service also
        // stops when get times out after 120 seconds and throws TimeoutException.
        service.startUp();
        try {
            service.submit("TR_p_1_doc", data);
            return done.get(120, TimeUnit.SECONDS);
        } finally {
            service.shutdown();
        }
    }

    @Test
    public void tiffIsReadIntoMergedPositionsAndANormalizedImage() throws Exception {
        byte[] tiff = LearnSetRestTest.tiff();
        OCRResult result = ocr(tiff);

        assertNotNull(result);
        String[] lines = result.getPosData().split("\n");
        // Position lines are comma-separated. The first line must start with 0,0, then have four
        // numbers, then the word ACME.
        assertTrue(lines[0].matches("0,0,\\d+,\\d+,\\d+,\\d+,ACME"), lines[0]);
        // "Corporation" must end a line. "12.50" must follow a line that has 1 as its second
        // value.
        assertTrue(result.getPosData().contains(",Corporation\n") && result.getPosData().matches("(?s).*\\d+,1,\\d+,\\d+,\\d+,\\d+,12\\.50.*"),
            result.getPosData());
        // The normalized image has the same byte length as the submitted TIFF.
        assertEquals(tiff.length, result.getNormalizedImage().length);
        // Files.walk also descends into subdirectories, so profile.ces must be the only regular
        // file left anywhere in the directory.
        try (Stream<Path> files = Files.walk(dir)) {
            assertEquals(List.of("profile.ces"), files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
                .collect(Collectors.toList()), "the work files are removed");
        }
        // Worked merge: the first input line carries only a blank word. The merged line keeps that
        // line's leading "0,0", and takes 60,10,20,10 and the word "abc" from the second line. The
        // result is a single line.
        assertEquals("0,0,60,10,20,10,abc\n", WordMerger.merge("0,0,30,10,20,10, \n1,0,60,10,20,10,abc\n"));
    }

    @Test
    public void unreadableImageFails() throws Exception {
        // Text bytes are not an image, so the listener's ocrFailed completes the future with null.
        assertEquals(null, ocr("not an image".getBytes()));
    }

    @Test
    public void ocrIsOfferedOnWindowsOnly() {
        // Asks the shared server, as admin, whether OCR is available, and expects the plain body
        // false.
        assertEquals("false", RestServer.json("GET", "/learnset/ocr/available", null).body);
    }
}
