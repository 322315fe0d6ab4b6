/*
 * Exercises the Java wrappers of the Columbus engine end to end. document builds a synthetic page
 * of words and fields, declarations sets up the two fields the tests use, and word reads a word
 * back from the document text. The tests check document copying, writing and reopening a stream
 * set, learning a model file and extracting from it, locating phrases, and learning through a
 * stream set connected to an extractor. Native objects are released with destroyCppObject once
 * they are no longer needed.
 */
package com.velrelin.capture.columbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velrelin.capture.columbus.stdstream.StdFileInputOutputStream;

/**
 * The JNI wrappers of the Columbus engine, used as the web service uses them (the native library is the
 * stand-in in stubs/columbusJNI).
 */
public class ColumbusEngineTest {

    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterwards, so model
     * and stream files never collide.
     */
    @TempDir
    Path dir;

    /**
     * A document laid out as WSDocumentAdapter builds it: words at x = 100 * column, y = 50 * row, the text
     * "word\0...\0name\0value\0"; fields are {id, name, value} and carry no box (located by value).
     */
    static DocumentAdapter document(String[][] rows, String[]... fields) {
        DocumentAdapter doc = new DocumentAdapter(true);
        StringBuilder text = new StringBuilder();
        List<WordInfo> words = new ArrayList<>();
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                // Each word points at the current end of the text and carries its row as line
                // number. In the invoice sample, "A-17" is word 4 at offset 32 with box (100, 50,
                // 180, 70).
                WordInfo word = new WordInfo(0, row, text.length(), 0);
                word.setBoundingBox(new BoundingBox(100 * col, 50 * row, 100 * col + 80, 50 * row + 20));
                words.add(word);
                text.append(rows[row][col]).append('\0');
            }
        }
        List<FieldInfo> infos = new ArrayList<>();
        for (String[] field : fields) {
            // A field is created with the offset of its name and then moved to the offset of its
            // value, so the text holds name and value side by side and the field points at the
            // value.
            FieldInfo info = new FieldInfo(Integer.parseInt(field[0]), text.length(), 0);
            text.append(field[1]).append('\0');
            info.setTextOffset(text.length());
            text.append(field[2]).append('\0');
            info.setBoundingBox(new BoundingBox());
            infos.add(info);
        }
        doc.setDocumentText(text.toString());
        doc.setDocumentWords(words);
        doc.setDocumentPages(List.of(new PageInfo(0, 0f, PageInfo.ROTATION_NONE)));
        doc.setDocumentFields(infos);
        return doc;
    }

    static FieldDeclaration declarations() {
        FieldDeclaration decl = new FieldDeclaration();
        decl.declareField(1, "document_class_id", "string", "", FieldDeclaration.COMPANY, false);
        decl.declareField(2, "invoice_number", "phrase", false);
        return decl;
    }

    static String word(DocumentAdapter doc, int index) {
        String text = doc.getDocumentText();
        int offset = doc.getDocumentWords().get(index).getTextOffset();
        // The search for the terminating NUL starts after the first character, so a word must be
        // at least one character long.
        return text.substring(offset, text.indexOf(0, offset + 1));
    }

    /**
     * The invoice sample has 11 words in four rows and the delivery-note sample has 6 words in two
     * rows, giving two distinct layouts to learn.
     */
    static final String[][] ACME = { { "ACME", "Corporation", "Invoice" }, { "Number", "A-17" }, { "Total", "12.50" },
        { "Payable", "within", "30", "days" } };
    static final String[][] GLOBEX = { { "Globex", "Delivery", "Note" }, { "Shipment", "to", "Springfield" } };

    @Test
    public void documentGivesBackWhatItHoldsAlsoFromItsDeepCopy() {
        DocumentAdapter doc = document(ACME, new String[] { "2", "invoice_number", "A-17" });
        doc.setDocumentFileName("page.tif");
        doc.setDocumentId(7);
        // The copy is taken before the original's native object is destroyed, so every later read
        // shows that the copy holds its own data.
        DocumentAdapter copy = new DocumentAdapter(doc);
        doc.destroyCppObject();

        assertEquals(11, copy.getDocumentWords().size());
        assertEquals("Corporation", word(copy, 1));
        assertEquals("12.50", word(copy, 6));
        BoundingBox box = copy.getDocumentWords().get(4).getBoundingBox();
        assertArrayEquals(new int[] { 100, 50, 180, 70 },
            new int[] { box.getLeftEdge(), box.getTopEdge(), box.getRightEdge(), box.getBottomEdge() });
        WordInfo same = copy.getDocumentWords().get(4);
        same.setBoundingBox(same.getBoundingBox());
        assertEquals(100, copy.getDocumentWords().get(4).getBoundingBox().getLeftEdge());
        assertEquals(1, copy.getDocumentWords().get(3).getLineNumber());
        assertEquals(1, copy.getDocumentPages().size());
        FieldInfo field = copy.getDocumentFields().get(0);
        assertEquals(2, field.getFieldId());
        assertEquals("A-17", copy.getDocumentText().substring(field.getTextOffset()).split("\0")[0]);
        assertEquals("page.tif", copy.getDocumentFileName());
        assertEquals(7, copy.getDocumentId());
    }

    @Test
    public void streamSetKeepsItsDocumentsInItsFiles() {
        String base = dir.resolve("set").toString();
        BatchStreamSet set = new BatchStreamSet();
        set.setBaseName(base);
        set.declareFields(declarations());
        assertTrue(set.create());
        assertTrue(set.addDocument(document(ACME)));
        assertTrue(set.addDocument(document(GLOBEX)));
        set.close();
        set.destroyCppObject();
        assertTrue(new File(base + ".ptb").isFile());
        assertTrue(new File(base + ".cbm").isFile());

        BatchStreamSet again = new BatchStreamSet();
        again.setBaseName(base);
        assertTrue(again.open(false));
        assertEquals(2, again.getTermDocumentNumber());
        BatchStreamSet missing = new BatchStreamSet();
        missing.setBaseName(dir.resolve("none").toString());
        // A base name with no files behind it makes open return false instead of throwing.
        assertFalse(missing.open(false));
    }

    @Test
    public void learnsClassesAndExtractsFromAMovedDocument() {
        File xtr = dir.resolve("model.xtr").toFile();
        FieldExtractor extractor = new FieldExtractor();
        extractor.setUseUTF8(true);
        extractor.declareFields(declarations());
        StdFileInputOutputStream learnStream = new StdFileInputOutputStream(xtr.getPath(), true);
        // The invoice is learned with class id 10 and invoice number A-17, and the delivery note
        // with class id 20 only. learn returns the two documents it learned.
        int learned = extractor.learn(List.of(
            document(ACME, new String[] { "1", "document_class_id", "10" }, new String[] { "2", "invoice_number", "A-17" }),
            document(GLOBEX, new String[] { "1", "document_class_id", "20" })), learnStream);
        learnStream.close();
        assertEquals(2, learned);

        // This page has the same layout as the learned invoice but new values, and every box is
        // then shifted 6 right and 4 down, so extraction must tolerate a small offset.
        DocumentAdapter next = document(new String[][] { { "ACME", "Corporation", "Invoice" }, { "Number", "B-99" },
            { "Total", "7.00" }, { "Payable", "within", "30", "days" } });
        List<WordInfo> words = next.getDocumentWords();
        for (WordInfo moved : words) {
            BoundingBox box = moved.getBoundingBox();
            moved.setBoundingBox(new BoundingBox(box.getLeftEdge() + 6, box.getTopEdge() + 4, box.getRightEdge() + 6,
                box.getBottomEdge() + 4));
        }
        next.setDocumentWords(words);
        StdFileInputOutputStream stream = new StdFileInputOutputStream(xtr.getPath(), false);
        List<ExtractedData> results = extractor.extract(next, stream, false);

        // The class id field comes first and is recognized as 10, the learned invoice class, with
        // one candidate and a confidence of at least 0.75.
        assertEquals(1, results.get(0).getFieldId());
        assertEquals("10", results.get(0).getData(0).getContent());
        assertEquals(1, results.get(0).getCount());
        assertTrue(results.get(0).getData(0).getConfidence() >= 0.75f);
        assertEquals(2, results.size());
        assertEquals("invoice_number", results.get(1).getIdentifier());
        assertEquals("B-99", results.get(1).getData(0).getContent());
        // B-99 is found at word 4, where A-17 stood in the learned invoice.
        assertEquals(4, results.get(1).getData(0).getWordIndex());
        File absent = dir.resolve("absent.xtr").toFile();
        // A missing model file yields no results, and reading it does not create the file.
        assertEquals(0, extractor.extract(next, new StdFileInputOutputStream(absent.getPath(), false), false).size());
        assertFalse(absent.exists());
    }

    @Test
    public void locatesATwoWordValue() {
        FieldExtractor extractor = new FieldExtractor();
        DocumentAdapter doc = document(new String[][] { { "Ship", "to", "acme", "corporation" }, { "ACME", "Corporation," } });
        // Matching ignores case and a trailing comma. Each run holds the first and last word
        // index, here words 2-3 and 4-5.
        List<int[]> runs = extractor.locateTarget(doc, "ACME Corporation", "phrase");
        assertEquals(2, runs.size());
        assertArrayEquals(new int[] { 2, 3 }, runs.get(0));
        assertArrayEquals(new int[] { 4, 5 }, runs.get(1));

        LocateTargetRequest request = new LocateTargetRequest("ship TO", "phrase");
        // locateTargets stores the runs in the request and returns a document whose word 1 is the
        // matched "to".
        DocumentAdapter result = extractor.locateTargets(doc, new LocateTargetRequest[] { request });
        assertEquals(Arrays.asList(0, 1), Arrays.asList(request.getResult().get(0)[0], request.getResult().get(0)[1]));
        assertEquals("to", word(result, 1));
    }

    @Test
    public void learnsFromAStreamSetAndExtractsItsFirstDocument() {
        String base = dir.resolve("batch").toString();
        BatchStreamSet set = new BatchStreamSet();
        set.setBaseName(base);
        set.declareFields(declarations());
        set.create();
        // The delivery note is added first, so it is document 0 when extracting by index.
        set.addDocument(document(GLOBEX, new String[] { "1", "document_class_id", "20" }));
        set.addDocument(document(ACME, new String[] { "1", "document_class_id", "10" },
            new String[] { "2", "invoice_number", "A-17" }));
        set.close();
        set.destroyCppObject();

        BatchStreamSet reopened = new BatchStreamSet();
        reopened.setBaseName(base);
        assertTrue(reopened.open(false));
        reopened.declareFields(declarations());
        // Field declarations and a writable model stream are set on the reopened set before the
        // extractor connects to it.
        reopened.setStreamXTR(new StdFileInputOutputStream(dir.resolve("batch.xtr").toString(), true));
        FieldExtractor extractor = new FieldExtractor();
        assertTrue(extractor.connect(reopened));
        // The set's native object is destroyed right after connect, yet learning still succeeds on
        // its two documents.
        reopened.destroyCppObject();
        assertEquals(2, extractor.learn());

        List<ExtractedData> first = extractor.extract(0, false);
        assertEquals("20", first.get(0).getData(0).getContent());
        // Document 0 carried only a class id, so it gives one result, while document 1 also yields
        // the invoice number as its second result.
        assertEquals(1, first.size());
        List<ExtractedData> second = extractor.extract(1, false);
        assertEquals("A-17", second.get(1).getData(0).getContent());
    }
}
