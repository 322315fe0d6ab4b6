/*
 * Exercises training set import and export, asynchronous uploads and test sets of the learnset
 * service over REST, using the shared RestServer helpers. Small zip archives are built in memory
 * from name and content pairs, posted as multipart uploads, and the resulting classes, documents
 * and status records are read back as JSON trees. Each test first creates its own project by name
 * and puts the returned id into every later path, so each test works only in projects it created.
 * Asynchronous uploads are followed by polling their status until it leaves in_progress.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.files;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.png;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.pdf;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.tiff;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.unquote;
import static com.velrelin.capture.columbus.ws.server.RestServer.json;
import static com.velrelin.capture.columbus.ws.server.RestServer.multipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.ws.server.RestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import java.awt.image.BufferedImage;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Training set import and export and test sets over REST (/learnset).
 */
public class TrainingSetRestTest {

    /**
     * Shared Jackson mapper, used only to parse response bodies into JsonNode trees.
     */
    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Reuses the sibling suite's position text for ACME documents; the test-set checks expect its
     * first line to start with 0,0,20,30,80,25,ACME.
     */
    static final String ACME_POS = LearnSetRestTest.POS;
    /**
     * Three comma-separated position records for the Globex pages, one per line, each ending in
     * the word it places: Globex, Delivery and Note.
     */
    static final String GLOBEX_POS = "0,0,20,30,80,25,Globex\n1,0,110,30,80,25,Delivery\n2,0,200,30,80,25,Note\n";

    /**
     * Builds an in-memory zip with one entry per map entry, written in the map's iteration order,
     * so the archive order is only as defined as that order.
     */
    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        // The bytes are taken only after try-with-resources has closed the ZipOutputStream, which
        // writes the central directory; reading them inside the block would give an incomplete
        // archive.
        return bytes.toByteArray();
    }

    /**
     * Lists entry names in archive order without reading their contents, so export tests can check
     * the layout without comparing file data.
     */
    static List<String> names(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null after the last entry, which ends the loop; an empty
            // archive yields an empty list.
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Two classes: ACME (id 1) with a TIFF document, Globex (id 2) with two PNG pages. */
    static byte[] trainingSet() throws Exception {
        // Entry paths start with the class folder name, and the document_class_id line in each
        // .ival gives the class id, 1 or 2, that later class and doc paths use.
        return zip(files("ACME/inv1.tif", tiff(), "ACME/inv1.pos", ACME_POS,
            "ACME/inv1.ival", "document_class_id\tint\t1\ninvoice_number\tphrase\tA-17\ntotal\tamount\t12.50\n",
            "Globex/note1-1.png", png("Globex"), "Globex/note1-2.png", png("Note"), "Globex/note1.pos", GLOBEX_POS,
            "Globex/note1.ival", "document_class_id\tint\t2\ninvoice_number\tphrase\tDelivery\n"));
    }

    /**
     * Creates a project with PUT and strips the quotes from the JSON string body, giving the bare
     * id used in later paths.
     */
    static String newProject(String name) {
        return unquote(json("PUT", "/learnset/project?name=" + name, null).body);
    }

    /**
     * Resolves a /proc/self/fd entry to the file it points at; an IOException, as when the
     * descriptor closes between listing and reading, becomes null, which never equals a path.
     */
    static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Returns the project's classes as a JSON array; callers index into it by position, so they
     * depend on the order the service returns.
     */
    static JsonNode classes(String projectId) throws Exception {
        return mapper.readTree(json("GET", "/learnset/project/" + projectId + "/class", null).body);
    }

    /**
     * Polls an asynchronous upload every 100 ms, at most 100 times (about ten seconds plus request
     * time), and returns the first status that is not in_progress, whether completed or failed;
     * otherwise the test fails with an AssertionError.
     */
    static JsonNode status(String projectId, String uploadId) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode status = mapper.readTree(json("GET", "/learnset/project/" + projectId + "/upload/" + uploadId, null).body);
            if (!status.get("currentStatus").asText().equals("in_progress")) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("upload did not end");
    }

    @Test
    public void trainingSetsUploadSynchronouslyAndAsynchronously() throws Exception {
        String projectId = newProject("Upload");
        byte[] set = trainingSet();

        // A synchronous import answers with a JSON array that must hold 2 results here, the first
        // of which must report errorCode 0.
        JsonNode imported = mapper.readTree(multipart("POST", "/learnset/project/" + projectId + "/docs", files("set.zip", set)).body);
        assertEquals(2, imported.size());
        assertEquals(0, imported.get(0).get("errorCode").asInt());
        assertEquals(List.of("ACME", "Globex"), classes(projectId).findValuesAsText("name"));
        // append=true adds the same documents again instead of replacing them, so the first class
        // then holds 2 training documents.
        multipart("POST", "/learnset/project/" + projectId + "/docs?append=true", files("set.zip", set));
        assertEquals(2, classes(projectId).get(0).get("numTrainingDocuments").asInt());

        // The asynchronous upload answers at once with an upload id; without append it replaces
        // the set, so once it completes the ACME count is back from 2 to 1.
        String uploadId = unquote(multipart("POST", "/learnset/project/" + projectId + "/upload", files("set.zip", set)).body);
        JsonNode status = status(projectId, uploadId);
        assertEquals("completed", status.get("currentStatus").asText());
        assertEquals(2, status.get("numDocsImported").asInt());
        assertEquals(1, classes(projectId).get(0).get("numTrainingDocuments").asInt());
        // A second, appending upload is deleted by its id straight away, without waiting for it to
        // finish, and must answer 204.
        String second = unquote(multipart("POST", "/learnset/project/" + projectId + "/upload?append=true", files("set.zip", set)).body);
        assertEquals(204, json("DELETE", "/learnset/project/" + projectId + "/upload/" + second, null).status);

        String skewed = newProject("Skewed");
        // This document brings an .ocr file in place of a .pos file; the assertion below expects
        // the served page to be deskewed.
        multipart("POST", "/learnset/project/" + skewed + "/docs", files("skew.zip", zip(files("ACME/s1.tif", tiff(),
            "ACME/s1.ocr", "1,600,400,-50,0,0,0\n1,20,55,80,25,0,0,ACME\n", "ACME/s1.ival", "document_class_id\tint\t1\n"))));
        String doc = mapper.readTree(json("GET", "/learnset/project/" + skewed + "/class/1/doc", null).body).get(0).get("id").asText();
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(RestServer.call("GET",
            "/learnset/project/" + skewed + "/class/1/doc/" + doc + "/image", "admin", null, null).body()));
        // getRGB keeps the blue channel in its low 8 bits; the check passes when some pixel in the
        // top row has a value below 128 in that channel.
        assertTrue(IntStream.range(0, page.getWidth()).anyMatch(x -> (page.getRGB(x, 0) & 0xff) < 128), "the page is deskewed");
    }

    @Test
    public void lexmarkZipImportsAndStreamSetFilesFail() throws Exception {
        String projectId = newProject("Lexmark");
        // Builds a zip in the deploySave layout: the .ucf settings define class 7, Invoices, with
        // fields Invoice Number (id 2) and Total (id 4), and learningData/7 holds one document as
        // OCR text plus a JSON record of its field values.
        byte[] lexmark = zip(files("deploySave/classifyRoute.ucf",
            "esf.classifyRoute.inst.0.settings.classification.id \"7\"\n"
                + "esf.classifyRoute.inst.0.settings.classification.name \"Invoices\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.1 \"Invoice Number\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.1.id \"2\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.1.type \"2\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.2 \"Total\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.2.id \"4\"\n"
                + "esf.classifyRoute.inst.0.settings.extraction.fields.2.type \"3\"\n",
            "deploySave/learningData/7/doc2.ocr", "1,2480,3508,0,0,0,0\n1,100,250,300,40,0,0,Invoice\n1,450,250,200,40,0,0,INV-1234\n",
            "deploySave/learningData/7/doc2.json",
            "{\"cid\":7,\"cname\":\"Invoices\",\"efs\":[{\"fid\":2,\"fname\":\"Invoice Number\",\"ftype\":2,\"fval\":\"INV-1234\"}]}"));

        assertEquals(0, mapper.readTree(multipart("POST", "/learnset/project/" + projectId + "/docs",
            files("lxk.zip", lexmark)).body).get(0).get("errorCode").asInt());
        assertEquals("Invoices", classes(projectId).get(0).get("name").asText());
        // The project field listing shows each field with its class id in front, as in 7 Invoice
        // Number.
        assertTrue(json("GET", "/learnset/project/" + projectId + "/fields", null).body.contains("7 Invoice Number"));
        assertTrue(json("GET", "/learnset/project/" + projectId + "/fields", null).body.contains("7 Total"));
        String docs = json("GET", "/learnset/project/" + projectId + "/class/7/doc", null).body;
        // The document keeps its base name doc2 from the archive path; the full listing serves as
        // the failure message.
        assertTrue(docs.contains("\"filename\":\"doc2\""), docs);

        // An archive holding only .cbm and .ptb files is accepted as an upload, but its status
        // ends as failed with a message containing cannot be imported.
        String uploadId = unquote(multipart("POST", "/learnset/project/" + projectId + "/upload?append=true",
            files("cbm.zip", zip(files("set.cbm", "x", "set.ptb", "y")))).body);
        JsonNode status = status(projectId, uploadId);
        assertEquals("failed", status.get("currentStatus").asText());
        assertTrue(status.get("errorMsg").asText().contains("cannot be imported"));
    }

    @Test
    public void projectsDownloadAndImportBack() throws Exception {
        String projectId = newProject("Export");
        multipart("POST", "/learnset/project/" + projectId + "/docs", files("set.zip", trainingSet()));

        // The default export is a zip in the class-folder layout, and page image names come back
        // with an underscore, so note1-1.png is exported as note1_1.png.
        byte[] exported = RestServer.call("GET", "/learnset/project/" + projectId + "/docs", "admin", null, null).body();
        assertTrue(names(exported).containsAll(List.of("ACME/inv1.pos", "ACME/inv1.ival", "Globex/note1_1.png", "Globex/note1_2.png")),
            names(exported).toString());
        // format=lxk writes the deploySave layout, with learningData folders named by class ids 1
        // and 2, and an unknown format answers 404.
        byte[] lxk = RestServer.call("GET", "/learnset/project/" + projectId + "/docs?format=lxk", "admin", null, null).body();
        assertTrue(names(lxk).containsAll(List.of("deploySave/learningData/1/inv1.ocr", "deploySave/learningData/2/note1.json")));
        assertEquals(404, json("GET", "/learnset/project/" + projectId + "/docs?format=nope", null).status);

        // Importing the default export into a new project must give the same class list and field
        // listing, each compared as a whole string.
        String copy = newProject("Reimported");
        assertEquals(2, mapper.readTree(multipart("POST", "/learnset/project/" + copy + "/docs", files("export.zip", exported)).body).size());
        assertEquals(classes(projectId).toString(), classes(copy).toString());
        assertEquals(json("GET", "/learnset/project/" + projectId + "/fields", null).body,
            json("GET", "/learnset/project/" + copy + "/fields", null).body);
    }

    @Test
    public void testSetsAreCreatedCheckedExtractedAndCopied(@TempDir Path dir) throws Exception {
        String projectId = newProject("TestSets");
        multipart("POST", "/learnset/project/" + projectId + "/docs", files("set.zip", trainingSet()));
        String base = "/learnset/project/" + projectId + "/testset";

        // A multipart post creates a test set from image and .pos pairs in TIFF, PNG and PDF, plus
        // a nested zip holding only t4.pos; the set has 4 documents, and the body is the new test
        // set's id.
        String testSet = unquote(multipart("POST", base, files("t1.tif", tiff(), "t1.pos", ACME_POS, "t2.png", png("ACME"),
            "t2.pos", ACME_POS, "t3.pdf", pdf(), "t3.pos", GLOBEX_POS, "more.zip", zip(files("t4.pos", GLOBEX_POS)))).body);
        assertEquals(4, mapper.readTree(json("GET", base + "/" + testSet, null).body).size());
        // Posting to an existing test set adds t5 and answers 204, raising the count from 4 to 5.
        assertEquals(204, multipart("POST", base + "/" + testSet, files("t5.tif", tiff(), "t5.pos", ACME_POS)).status);
        assertEquals(5, mapper.readTree(json("GET", base + "/" + testSet, null).body).size());
        Files.write(dir.resolve("d1.pos"), ACME_POS.getBytes());
        Files.write(dir.resolve("d1.tif"), tiff());
        // PUT with a path builds a test set from a server-side directory, and its single document
        // takes the id d1 from the file's base name.
        String fromDirectory = unquote(json("PUT", base + "?path=" + dir, null).body);
        assertEquals("d1", mapper.readTree(json("GET", base + "/" + fromDirectory, null).body).get(0).get("id").asText());
        assertEquals(200, RestServer.call("GET", base + "/" + fromDirectory + "/doc/d1/image?pageNum=1", "admin", null, null).statusCode());
        // Lists the process's open descriptors through Linux procfs; none may still point at
        // d1.tif after its page image was served.
        try (java.util.stream.Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue(open.noneMatch(fd -> dir.resolve("d1.tif").equals(link(fd))), "the test document's file is closed");
        }

        String doc = base + "/" + testSet + "/doc/t1";
        // t1 came from a TIFF plus ACME_POS, so its positions begin with the ACME record; its meta
        // reports 2 pages, and page 2 is 600 pixels wide.
        assertTrue(json("GET", doc + "/pos", null).body.startsWith("0,0,20,30,80,25,ACME"));
        assertEquals(2, mapper.readTree(json("GET", doc + "/meta", null).body).get("numPages").asInt());
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(RestServer.call("GET", doc + "/image?pageNum=2", "admin", null, null).body())).getWidth());
        // The locations response is an array of arrays, and the first match of the first entry
        // must be the searched word A-17.
        assertEquals("A-17", mapper.readTree(json("GET", doc + "/locations/value?fieldValue=A-17", null).body).get(0).get(0).get("word").asText());

        // Extraction with forceLearning must give the same JSON that a later plain extract returns
        // for the same document.
        JsonNode extracted = mapper.readTree(json("GET", doc + "/extract/forceLearning/true", null).body);
        assertEquals("1", extracted.get(0).get("data").get(0).get("content").asText());
        assertEquals(extracted.toString(), mapper.readTree(json("GET", doc + "/extract", null).body).toString());
        // Copies the test document into training class 1 with field 2 set to A-17 on page 0; the
        // body is the new training document's id.
        String copied = unquote(json("POST", doc + "/class?classId=1", "[{\"fieldId\":2,\"value\":\"A-17\",\"pageNumber\":0}]").body);
        assertTrue(json("GET", "/learnset/project/" + projectId + "/class/1/doc/" + copied + "/fields", null).body.contains("A-17"));

        // Deleting the test set answers 204, and a later HEAD on it answers 404.
        assertEquals(204, json("DELETE", base + "/" + testSet, null).status);
        assertEquals(404, RestServer.call("HEAD", base + "/" + testSet, "admin", null, null).statusCode());
    }
}
