/*
 * Runs the extractor and stream-set REST endpoints of the standalone server end to end, from
 * creating and training an extractor to extracting, copying, restarting and deleting. The helpers
 * `document` and `pos` turn the same word grid into either a JSON document or `.pos` text, with
 * identical geometry. `values` reduces an extraction response to one string per field id.
 * `learnedExtractor` creates a persistent extractor, declares `FIELDS` and trains it on two
 * labeled invoices and one labeled delivery note; three tests start from it. The restart test
 * relies on persistent objects landing in the directory named by the `alm.dataDirectory` system
 * property, because it builds fresh service instances over that directory.
 */
package com.velrelin.capture.columbus.ws.impl;

import static com.velrelin.capture.columbus.ws.server.RestServer.json;
import static com.velrelin.capture.columbus.ws.server.RestServer.multipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.ws.server.RestServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Field extractors and stream sets over REST (/extractor, /streamset) on the standalone server.
 */
public class ExtractorRestTest {

    /**
     * Shared by every helper, both to serialize request bodies and to parse response bodies.
     */
    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Three declared fields. Field 1 is the required class id with constant COMPANY, and the tests
     * expect it to come back as the class id of the matching learned documents. Fields 2 and 3
     * carry the values that vary per invoice.
     */
    static final String FIELDS = "[{\"fieldId\":1,\"name\":\"document_class_id\",\"type\":\"int\",\"constant\":\"COMPANY\",\"required\":true},"
        + "{\"fieldId\":2,\"name\":\"invoice_number\",\"type\":\"phrase\"},{\"fieldId\":3,\"name\":\"total\",\"type\":\"amount\"}]";

    /**
     * A four-row invoice grid in which only the words at row 1 column 1 and row 2 column 1 change,
     * so each test controls exactly what fields 2 and 3 should return.
     */
    static String[][] acme(String number, String total) {
        return new String[][] { { "ACME", "Corporation", "Invoice" }, { "Number", number }, { "Total", total },
            { "Payable", "within", "30", "days" } };
    }

    /**
     * A layout with no number or total; it is only ever learned as class 20 with no field values.
     */
    static final String[][] GLOBEX = { { "Globex", "Delivery", "Note" }, { "Shipment", "to", "Springfield" } };

    /** A JSON document: words at x = 100 * column + shift, y = 50 * row + shift; fields {id, value}. */
    static Map<String, Object> document(String[][] rows, int shift, String classId, String... fields) {
        // Each word gets a box 80 wide and 20 high on page 0. For example, row 1 column 1 with
        // shift 5 gives left 105, top 55, right 185 and bottom 75.
        List<Object> words = new ArrayList<>();
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                words.add(Map.of("word", rows[row][col], "pageNumber", 0, "boundingBox", Map.of("left", 100 * col + shift,
                    "top", 50 * row + shift, "right", 100 * col + 80 + shift, "bottom", 50 * row + 20 + shift)));
            }
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("fileName", "doc.tif");
        doc.put("words", words);
        List<Object> values = new ArrayList<>();
        // Field values arrive as id/value pairs, so an odd count of strings fails with
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < fields.length; i += 2) {
            values.add(Map.of("fieldId", Integer.parseInt(fields[i]), "value", fields[i + 1], "pageNumber", 0));
        }
        // With a null class id, neither the class nor the field list is put, even if pairs were
        // given. This yields the unlabeled documents that extraction requests send.
        if (classId != null) {
            doc.put("companyFieldValue", classId);
            doc.put("fields", values);
        }
        return doc;
    }

    /**
     * Writes one line per word: running index across all rows, page 0, left, top, width 80, height
     * 20, word. For example, in the invoice grid the number word is index 4 and with shift 3
     * becomes "4,0,103,53,80,20,<number>".
     */
    static String pos(String[][] rows, int shift) {
        StringBuilder pos = new StringBuilder();
        int index = 0;
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                pos.append(index++).append(",0,").append(100 * col + shift).append(',').append(50 * row + shift)
                    .append(",80,20,").append(rows[row][col]).append('\n');
            }
        }
        return pos.toString();
    }

    static String write(Object value) throws Exception {
        return mapper.writeValueAsString(value);
    }

    /** The content of the first cell of each extracted field, by field id. */
    static Map<Integer, String> values(String body) throws Exception {
        // A LinkedHashMap keeps response order, and a repeated field id keeps its last value. A
        // field whose data array is empty makes the chained get calls fail with
        // NullPointerException.
        Map<Integer, String> values = new LinkedHashMap<>();
        for (JsonNode field : mapper.readTree(body)) {
            values.put(field.get("fieldId").asInt(), field.get("data").get(0).get("content").asText());
        }
        return values;
    }

    static void learnedExtractor(String id) throws Exception {
        // persistent=true is what lets the restart test find this extractor on disk. The status of
        // this PUT is not checked.
        json("PUT", "/extractor/?id=" + id + "&persistent=true", null);
        assertEquals(204, json("POST", "/extractor/" + id + "/fields", FIELDS).status);
        // The learn response is expected to be "3", matching the three training documents sent.
        // The delivery note trains class 20 without field values.
        assertEquals("3", json("POST", "/extractor/" + id + "/learn", write(List.of(
            document(acme("A-17", "12.50"), 0, "10", "2", "A-17", "3", "12.50"),
            document(acme("A-18", "99.00"), 0, "10", "2", "A-18", "3", "99.00"),
            document(GLOBEX, 0, "20")))).body);
    }

    @Test
    public void extractorLearnsExtractsAndLocates() throws Exception {
        learnedExtractor("invoices");

        // Shift 5 moves every word off the training coordinates. Class id "10" must still be
        // returned, as learned from the two labeled invoices.
        String extracted = json("POST", "/extractor/invoices/extract", write(document(acme("B-99", "7.00"), 5, null))).body;
        assertEquals(Map.of(1, "10", 2, "B-99", 3, "7.00"), values(extracted));
        // The same extraction through a multipart `.pos` upload with shift 3 must give the new
        // number and total.
        String fromPos = multipart("POST", "/extractor/invoices/extract",
            Map.of("new.pos", pos(acme("C-55", "3.10"), 3).getBytes(StandardCharsets.UTF_8))).body;
        assertEquals(Map.of(1, "10", 2, "C-55", 3, "3.10"), values(fromPos));
        // An extractor created with useUTF8=false must still return a non-ASCII number unchanged
        // through the JSON round trip.
        json("PUT", "/extractor/?id=latin&useUTF8=false", null);
        json("POST", "/extractor/latin/fields", FIELDS);
        json("POST", "/extractor/latin/learn", write(List.of(document(acme("A-17", "12.50"), 0, "10", "2", "A-17", "3", "12.50"))));
        String umlaut = json("POST", "/extractor/latin/extract", write(document(acme("Jürgen-1", "7.00"), 5, null))).body;
        assertEquals("Jürgen-1", values(umlaut).get(2));
        // Both a decimal and a blank are rejected as int cells.
        assertEquals(false, WSUtil.isValidExtractionCell("int", "12.5") || WSUtil.isValidExtractionCell("int", " "));
        // The result is a list of matches, each a list of words, so get(0).get(1) is the second
        // word of the first match of the two-word phrase.
        JsonNode located = mapper.readTree(json("POST", "/extractor/invoices/fieldtargets?fieldValue=Payable%20within",
            write(document(acme("B-99", "7.00"), 0, null))).body);
        assertEquals("within", located.get(0).get(1).get("word").asText());
        // An unknown extractor id answers 500, not 404.
        assertEquals(500, json("POST", "/extractor/nosuch/extract", write(document(GLOBEX, 0, null))).status);
    }

    @Test
    public void extractorFileMovesToAnotherExtractor() throws Exception {
        learnedExtractor("source");
        // The learned model is fetched as raw bytes with the admin account.
        byte[] xtr = RestServer.call("GET", "/extractor/source/file/extractor", "admin", null, null).body();

        json("PUT", "/extractor/?id=copy", null);
        json("POST", "/extractor/copy/fields", FIELDS);
        // The target extractor has the same fields declared before the upload. Extraction from it
        // afterwards gives the source's results, so the learned state travels in the file.
        assertEquals(200, multipart("POST", "/extractor/copy/file/extractor", Map.of("copy.xtr", xtr)).status);
        String extracted = json("POST", "/extractor/copy/extract", write(document(acme("B-99", "7.00"), 5, null))).body;
        assertEquals(Map.of(1, "10", 2, "B-99", 3, "7.00"), values(extracted));
    }

    @Test
    public void streamSetLearnsAndExtractsItsDocuments() throws Exception {
        // Creating a stream set answers with a body that contains its id.
        assertTrue(json("PUT", "/streamset/?id=batch&persistent=true", null).body.contains("batch"));
        json("POST", "/streamset/batch/fields", FIELDS);
        // Each added document answers "true"; this first one is a labeled JSON document.
        assertEquals("true", json("POST", "/streamset/batch/document",
            write(document(acme("A-17", "12.50"), 0, "10", "2", "A-17", "3", "12.50"))).body);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("globex.pos", pos(GLOBEX, 0).getBytes(StandardCharsets.UTF_8));
        // The `.ival` part labels the `.pos` document with tab-separated name, type and value,
        // here class 20.
        files.put("globex.ival", "document_class_id\tint\t20\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("true", multipart("POST", "/streamset/batch/document", files).body);
        json("PUT", "/extractor/?id=batchx&persistent=true", null);
        json("POST", "/extractor/batchx/fields", FIELDS);

        // Learning and relearning from the set both report "2" for its two documents.
        assertEquals("2", json("GET", "/extractor/batchx/streamset/batch/learn", null).body);
        assertEquals("2", json("GET", "/extractor/batchx/streamset/batch/relearn", null).body);
        // extract/N addresses documents by the order they were added: 0 is the JSON invoice and 1
        // is the class-20 `.pos` document.
        assertEquals(Map.of(1, "10", 2, "A-17", 3, "12.50"), values(json("GET", "/extractor/batchx/streamset/batch/extract/0", null).body));
        assertEquals("20", values(json("GET", "/extractor/batchx/streamset/batch/extract/1", null).body).get(1));
        // A document appended after learning is extractable at index 2 without relearning.
        json("POST", "/streamset/batch/document", write(document(acme("INV-9999", "5.00"), 0, null)));
        assertEquals("INV-9999", values(json("GET", "/extractor/batchx/streamset/batch/extract/2", null).body).get(2));
        assertEquals(200, RestServer.call("GET", "/streamset/batch/file/ptb", "admin", null, null).statusCode());
        assertEquals(200, RestServer.call("GET", "/streamset/batch/file/cbm", "admin", null, null).statusCode());
        // The zip must hold the `.ptb` entry before the `.cbm` entry, both named after the set id.
        byte[] zip = RestServer.call("GET", "/streamset/batch/file/zip", "admin", null, null).body();
        try (ZipInputStream entries = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            assertEquals("batch.ptb", entries.getNextEntry().getName());
            assertEquals("batch.cbm", entries.getNextEntry().getName());
        }
        // Deleting and recreating the set under the same id empties it, so the next document is
        // index 0. The extractor keeps its learning across this and still extracts it.
        json("DELETE", "/streamset/batch", null);
        json("PUT", "/streamset/?id=batch&persistent=true", null);
        json("POST", "/streamset/batch/document", write(document(acme("INV-7777", "7.00"), 0, null)));
        assertEquals("INV-7777", values(json("GET", "/extractor/batchx/streamset/batch/extract/0", null).body).get(2));
    }

    @Test
    public void persistentExtractorsAndStreamSetsAreFoundAfterARestartAndDeleted() throws Exception {
        learnedExtractor("kept");
        json("PUT", "/streamset/?id=keptset&persistent=true", null);
        // Setting the UTF-8 flag of a stream set answers 204.
        assertEquals(204, json("PUT", "/streamset/keptset/utf8", "true").status);
        json("POST", "/streamset/keptset/fields", FIELDS);
        // The fresh service instances read the server's data directory on initialize, so only
        // persisted objects are visible to them.
        String dataDirectory = System.getProperty("alm.dataDirectory");

        FieldExtractorServiceImpl extractors = new FieldExtractorServiceImpl();
        extractors.setDataDirectory(dataDirectory);
        extractors.initialize();
        BatchStreamSetServiceImpl streamSets = new BatchStreamSetServiceImpl();
        streamSets.setDataDirectory(dataDirectory);
        streamSets.initialize();
        // This call must complete for the test to pass.
        extractors.checkFieldExtractor("kept");
        assertEquals(3, streamSets.getDeclaredFields("keptset").size());
        assertTrue(extractors.existsExtractor("kept"));

        // Deleting answers 204 for both. Afterwards HEAD on the set gives 404 and the extractor's
        // `.xtr` file under xtr/ is gone.
        assertEquals(204, json("DELETE", "/extractor/kept", null).status);
        assertEquals(204, json("DELETE", "/streamset/keptset", null).status);
        assertEquals(404, RestServer.call("HEAD", "/streamset/keptset", "admin", null, null).statusCode());
        assertEquals(false, new java.io.File(dataDirectory + "/xtr/kept.xtr").exists());
    }
}
