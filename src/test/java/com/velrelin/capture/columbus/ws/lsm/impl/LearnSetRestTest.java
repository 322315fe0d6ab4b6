/*
 * Runs the learn-set REST endpoints of the standalone server group by group: projects, document
 * classes, fields, training documents, value location, checks and learning. Image helpers render
 * text onto 600 by 400 gray pages and wrap them as PNG, a two-page TIFF or a one-page PDF. `files`
 * builds the ordered multipart parts. `project` creates a project with `FIELDS` and class 1, and
 * `tiffDocument` adds the TIFF with `POS` and `IVAL` to that class. Each test creates its own
 * project under a distinct name, since a repeated name is refused with 400.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import static com.velrelin.capture.columbus.ws.server.RestServer.json;
import static com.velrelin.capture.columbus.ws.server.RestServer.multipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.ws.server.RestServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;

/**
 * The learn set manager's jobs over REST (/learnset), group by group, on the standalone server.
 */
public class LearnSetRestTest {

    static final ObjectMapper mapper = new ObjectMapper();

    static final String FIELDS = "[{\"fieldId\":1,\"name\":\"document_class_id\",\"type\":\"int\",\"constant\":\"COMPANY\",\"required\":true},"
        + "{\"fieldId\":2,\"name\":\"invoice_number\",\"type\":\"phrase\"},{\"fieldId\":3,\"name\":\"total\",\"type\":\"amount\"}]";

    /**
     * One line per word: index, page, left, top, width, height, word. Words 0 to 4 are on page 0
     * and words 5 and 6 on page 1, matching the two-page TIFF.
     */
    public static final String POS = "0,0,20,30,80,25,ACME\n1,0,110,30,150,25,Corporation\n2,0,270,30,100,25,Invoice\n"
        + "3,0,20,80,100,25,Number\n4,0,130,80,60,25,A-17\n5,1,20,30,70,25,Total\n6,1,100,30,70,25,12.50\n";

    /**
     * Tab-separated name, type, value and an optional location. The number's location
     * "0,130,80,190,105" is page 0, left 130, top 80, right 190 (130+60), bottom 105 (80+25),
     * which is the box of word 4 in `POS`.
     */
    static final String IVAL = "document_class_id\tint\t1\ninvoice_number\tphrase\tA-17\t0,130,80,190,105\ntotal\tamount\t12.50\n";

    static BufferedImage page(String text) {
        // White background with black 24-point text whose baseline starts at x 20, y 50.
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 400);
        g.setColor(Color.BLACK);
        g.setFont(new Font("SansSerif", Font.PLAIN, 24));
        g.drawString(text, 20, 50);
        g.dispose();
        return image;
    }

    static byte[] png(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(page(text), "png", out);
        return out.toByteArray();
    }

    /** A two-page TIFF. */
    public static byte[] tiff() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Takes the first TIFF writer ImageIO offers. Each writeToSequence call appends one page
        // between prepare and end.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(page("ACME Corporation Invoice"), null, null), null);
            writer.writeToSequence(new IIOImage(page("Total 12.50"), null, null), null);
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                // The page image is drawn 600 by 400 at x 0, y 300 on a default-size PDF page.
                content.drawImage(LosslessFactory.createFromImage(pdf, page("Globex Delivery Note")), 0, 300, 600, 400);
            }
            pdf.save(out);
        }
        return out.toByteArray();
    }

    /**
     * Takes name/content pairs. String content is encoded as UTF-8, and anything else must be a
     * byte array or the cast fails. Insertion order becomes the part order.
     */
    static Map<String, byte[]> files(Object... nameContent) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < nameContent.length; i += 2) {
            Object content = nameContent[i + 1];
            files.put((String) nameContent[i], content instanceof String
                ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
        }
        return files;
    }

    static String unquote(String body) {
        // Ids come back as JSON strings, so all quotes and surrounding whitespace are stripped.
        return body.replace("\"", "").trim();
    }

    /** A project with the three fields and the class "ACME" (id 1). */
    public static String project(String name) {
        String projectId = unquote(json("PUT", "/learnset/project?name=" + name, null).body);
        assertEquals(204, json("POST", "/learnset/project/" + projectId + "/fields", FIELDS).status);
        // The first class of a project gets id "1", which `tiffDocument` and the tests address
        // directly.
        assertEquals("1", json("PUT", "/learnset/project/" + projectId + "/class?name=ACME", null).body);
        return projectId;
    }

    /** A training document of class 1 from a TIFF with its .pos and .ival. */
    public static String tiffDocument(String projectId) throws Exception {
        return unquote(multipart("POST", "/learnset/project/" + projectId + "/class/1/doc/",
            files("doc.tif", tiff(), "doc.pos", POS, "doc.ival", IVAL)).body);
    }

    @Test
    public void projectsAreCreatedUpdatedListedReadAndDeleted() {
        String projectId = unquote(json("PUT", "/learnset/project?name=Projects", null).body);
        // A second project with the same name and a threshold of 150 are both refused with 400.
        assertEquals(400, json("PUT", "/learnset/project?name=Projects", null).status);
        assertEquals(400, json("PUT", "/learnset/project?name=Other&threshold=150", null).status);

        // Renaming and setting useUTF8 answer 204; the list and the project read show both
        // changes.
        assertEquals(204, json("PUT", "/learnset/project/" + projectId + "?name=Projects2&useUTF8=true", null).status);
        assertTrue(json("GET", "/learnset/project", null).body.contains("\"Projects2\""));
        assertTrue(json("GET", "/learnset/project/" + projectId, null).body.contains("\"useUTF8\":true"));
        assertEquals(204, json("DELETE", "/learnset/project/" + projectId, null).status);
        assertEquals(404, json("GET", "/learnset/project/" + projectId, null).status);
    }

    @Test
    public void projectAndClassFieldsAreSetAndRead() throws Exception {
        String projectId = project("Fields");
        // A field list that gives id 2 another name and type than the declared one is refused with
        // 400.
        assertEquals(400, json("POST", "/learnset/project/" + projectId + "/fields",
            "[{\"fieldId\":2,\"name\":\"total\",\"type\":\"amount\"}]").status);
        tiffDocument(projectId);

        assertEquals(3, mapper.readTree(json("GET", "/learnset/project/" + projectId + "/fields", null).body).size());
        // Statistics hold one entry per declared field, three here.
        JsonNode statistics = mapper.readTree(json("GET", "/learnset/project/" + projectId + "/fields/statistics", null).body);
        assertEquals(3, statistics.size());
        // Class-level fields are set per class and then appear both under the class and in the
        // project-wide classfields list.
        assertEquals(204, json("POST", "/learnset/project/" + projectId + "/class/1/fields",
            "[{\"projectId\":\"" + projectId + "\",\"docClassId\":1,\"fieldId\":2,\"name\":\"invoice_number\"}]").status);
        assertTrue(json("GET", "/learnset/project/" + projectId + "/class/1/fields", null).body.contains("\"fieldId\":2"));
        assertTrue(json("GET", "/learnset/project/" + projectId + "/classfields", null).body.contains("invoice_number"));
    }

    @Test
    public void documentClassesAreCreatedRenamedListedAndDeleted() {
        String projectId = project("Classes");
        assertEquals("2", json("PUT", "/learnset/project/" + projectId + "/class?name=Globex", null).body);
        assertEquals(400, json("PUT", "/learnset/project/" + projectId + "/class?name=Globex", null).status);

        assertEquals(204, json("PUT", "/learnset/project/" + projectId + "/class/2?name=GlobexCorp", null).status);
        assertTrue(json("GET", "/learnset/project/" + projectId + "/class", null).body.contains("\"GlobexCorp\""));
        assertEquals(204, json("DELETE", "/learnset/project/" + projectId + "/class/2", null).status);
        assertEquals(false, json("GET", "/learnset/project/" + projectId + "/class", null).body.contains("Globex"));
        // The query decodes to a name containing "&amp;" and a "<b>" tag. The list must show "<"
        // and ">" escaped while the existing "&amp;" stays as it was.
        json("PUT", "/learnset/project/" + projectId + "/class?name=R%26amp%3BD%3Cb%3E", null);
        assertTrue(json("GET", "/learnset/project/" + projectId + "/class", null).body.contains("\"R&amp;D&lt;b&gt;\""));
    }

    @Test
    public void trainingDocumentsAreStoredReadReplacedMovedCountedAndDeleted() throws Exception {
        String projectId = project("Documents");
        String base = "/learnset/project/" + projectId + "/class/1/doc/";
        String tiffDoc = tiffDocument(projectId);
        // Two single-page PNG parts form one document with one `.pos`; it reads back as two pages.
        String pngDoc = unquote(multipart("POST", base, files("page-1.png", png("ACME"), "page-2.png", png("Total"),
            "page.pos", POS)).body);
        json("PUT", "/learnset/project/" + projectId + "/class?name=Globex", null);
        String pdfDoc = unquote(multipart("POST", "/learnset/project/" + projectId + "/class/2/doc/",
            files("note.pdf", pdf(), "note.pos", "0,0,20,30,80,25,Globex\n")).body);

        // A file name containing "%" is accepted.
        assertEquals(200, multipart("POST", base, files("50%off.pdf", pdf(), "50%off.pos", POS)).status);
        // An `.ival` line with an empty value keeps its location, read back as left 130.
        String emptyValue = unquote(multipart("POST", base, files("e.tif", tiff(), "e.pos", POS,
            "e.ival", "invoice_number\tphrase\t\t0,130,80,190,105\n")).body);
        assertTrue(json("GET", base + emptyValue + "/fields", null).body.contains("\"location\":{\"left\":130"));
        // Field values may also come as a JSON "values" part with short keys; here five repeated
        // total entries plus the class id must yield the value 12.50.
        String lexmarkValues = unquote(multipart("POST", base, files("l.tif", tiff(), "l.pos", POS, "values", "{\"cid\":1,\"efs\":["
            + "{\"fid\":3,\"fname\":\"total\",\"ftype\":3,\"fval\":\"12.50\"},".repeat(5) + "{\"fid\":1,\"fname\":\"document_class_id\",\"ftype\":1,\"fval\":\"1\"}]}")).body);
        assertTrue(json("GET", base + lexmarkValues + "/fields", null).body.contains("\"value\":\"12.50\""));

        JsonNode meta = mapper.readTree(json("GET", base + tiffDoc + "/meta", null).body);
        assertEquals(2, meta.get("numPages").asInt());
        // A document stored with a `.pos` reports posStatus 1.
        assertEquals(1, meta.get("posStatus").asInt());
        assertEquals(2, mapper.readTree(json("GET", base + pngDoc + "/meta", null).body).get("numPages").asInt());
        // pageNum=2 on the two-page TIFF must return a 600-pixel-wide image. The PDF page must
        // also come back as a readable image.
        byte[] image = RestServer.call("GET", base + tiffDoc + "/image?pageNum=2", "admin", null, null).body();
        assertEquals(600, ImageIO.read(new java.io.ByteArrayInputStream(image)).getWidth());
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(RestServer.call("GET",
            "/learnset/project/" + projectId + "/class/2/doc/" + pdfDoc + "/image", "admin", null, null).body())));
        assertTrue(json("GET", base + tiffDoc + "/pos", null).body.startsWith("0,0,20,30,80,25,ACME"));
        assertTrue(json("GET", base + tiffDoc + "/fields", null).body.contains("\"value\":\"A-17\""));
        assertEquals("ACME", mapper.readTree(json("GET", base + tiffDoc, null).body).get("words").get(0).get("word").asText());

        assertEquals(204, json("POST", base + tiffDoc + "/fields", "[{\"fieldId\":2,\"value\":\"A-18\",\"pageNumber\":0}]").status);
        assertTrue(json("GET", base + tiffDoc + "/fields", null).body.contains("A-18"));
        // Replacing the word positions and then the image each answer 204. The one-page PNG leaves
        // the document with one page.
        assertEquals(204, multipart("POST", base + tiffDoc + "/pos", files("new.pos", "0,0,1,1,5,5,Replaced\n")).status);
        assertTrue(json("GET", base + tiffDoc + "/pos", null).body.contains("Replaced"));
        assertEquals(204, multipart("POST", base + tiffDoc + "/image", files("one.png", png("One page"))).status);
        assertEquals(1, mapper.readTree(json("GET", base + tiffDoc + "/meta", null).body).get("numPages").asInt());
        // Moving the PNG document needs a multipart PUT even with no parts. Class 2 then holds it
        // and the PDF document.
        assertEquals(204, multipart("PUT", base + pngDoc + "/class?newClassId=2", files()).status);
        assertEquals(2, mapper.readTree(json("GET", "/learnset/project/" + projectId + "/class/2/doc", null).body).size());

        // Six documents so far: TIFF, PNG, PDF, the "%" PDF, the empty-value TIFF and the
        // JSON-values TIFF.
        assertEquals("6", json("GET", "/learnset/project/" + projectId + "/numDocs", null).body);
        // Removing the oldest one document deletes the first TIFF, so its meta is 404. Removing
        // the PDF leaves 4.
        assertEquals(200, json("DELETE", "/learnset/project/" + projectId + "/doc/oldest/1", null).status);
        assertEquals(404, json("GET", base + tiffDoc + "/meta", null).status);
        assertEquals(204, json("DELETE", "/learnset/project/" + projectId + "/class/2/doc/" + pdfDoc, null).status);
        assertEquals("4", json("GET", "/learnset/project/" + projectId + "/numDocs", null).body);
    }

    @Test
    public void valuesAreLocatedOnADocument() throws Exception {
        String projectId = project("Locate");
        String base = "/learnset/project/" + projectId + "/class/1/doc/" + tiffDocument(projectId);

        // The first match of the two-word phrase has "Invoice" as its second word.
        JsonNode value = mapper.readTree(json("GET", base + "/locations/value?fieldValue=Corporation%20Invoice", null).body);
        assertEquals("Invoice", value.get(0).get(1).get("word").asText());
        JsonNode fields = mapper.readTree(json("GET", base + "/locations/fields", null).body);
        // Two located fields are returned; the second one's first location starts with the total
        // word from page 1.
        assertEquals(2, fields.size());
        assertEquals("12.50", fields.get(1).get("locations").get(0).get(0).get("word").asText());
        // "1,000" as an amount normalizes to "1000.00".
        assertEquals("1000.00", com.velrelin.capture.columbus.ws.tool.FieldValueNormalizer.tryNormalize("amount", "1,000"));
    }

    @Test
    public void checksFindMissingFieldTargets() throws Exception {
        String projectId = project("Checks");
        String documentId = tiffDocument(projectId);
        String base = "/learnset/project/" + projectId + "/class/1/doc/" + documentId;
        // The number A-17 is on the page but 99.99 is not, so exactly one not_found incident is
        // expected.
        json("POST", base + "/fields", "[{\"fieldId\":2,\"value\":\"A-17\"},{\"fieldId\":3,\"value\":\"99.99\"}]");

        JsonNode incidents = mapper.readTree(json("GET", base + "/check/fieldtargets", null).body);
        assertEquals(1, incidents.size());
        assertEquals("not_found", incidents.get(0).get("incidentType").asText());
        assertEquals(1, mapper.readTree(json("GET", "/learnset/project/" + projectId + "/check/fieldtargets", null).body)
            .get("incidents").size());
        assertTrue(mapper.readTree(json("GET", base + "/check", null).body).size() >= 1);
        assertTrue(mapper.readTree(json("GET", base + "/check/extraction", null).body).size() >= 1);
        // The clerk account is refused the project-wide extraction check with 403, while admin is
        // allowed.
        assertEquals(403, RestServer.call("GET", "/learnset/project/" + projectId + "/check/extraction", "clerk", null, null).statusCode());
        assertTrue(mapper.readTree(json("GET", "/learnset/project/" + projectId + "/check", null).body).get("incidents").size() >= 1);
    }

    @Test
    public void projectIsLearnedAndExtractsItsOwnClasses() throws Exception {
        String projectId = project("Learning");
        // With no documents the project is not learnable. One labeled document in each of two
        // classes makes it learnable.
        assertEquals("false", json("GET", "/learnset/project/" + projectId + "/isLearnable", null).body);
        tiffDocument(projectId);
        json("PUT", "/learnset/project/" + projectId + "/class?name=Globex", null);
        multipart("POST", "/learnset/project/" + projectId + "/class/2/doc/", files("note.pdf", pdf(),
            "note.pos", "0,0,20,30,80,25,Globex\n1,0,110,30,80,25,Delivery\n2,0,200,30,80,25,Note\n",
            "note.ival", "document_class_id\tint\t2\ninvoice_number\tphrase\tDelivery\n"));

        assertEquals("true", json("GET", "/learnset/project/" + projectId + "/isLearnable", null).body);
        assertEquals(204, RestServer.call("HEAD", "/learnset/project/" + projectId + "/updateStreamSet", "admin", null, null).statusCode());
        // Learning answers "2" here and records a positive lastLearnedAt. Afterwards the
        // extraction check finds no incidents.
        assertEquals("2", json("GET", "/learnset/project/" + projectId + "/learn", null).body);
        assertTrue(mapper.readTree(json("GET", "/learnset/project/" + projectId, null).body).get("lastLearnedAt").asLong() > 0);
        assertEquals("[]", json("GET", "/learnset/project/" + projectId + "/check/extraction", null).body);
    }
}
