/*
 * Drives no-touch learning and the learn schedulers over REST. Documents are first staged with an
 * image, OCR text and field candidates, then added to a named project by document number, and the
 * tests read the created class, document and fields back through the learnset endpoints. A
 * document must be staged before it is added, and retainALMTempRecord decides whether its staged
 * record survives the add. Scheduler tests create, update and delete schedulers by name, then poll
 * project learn timestamps to see which projects an active scheduler has learned.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.POS;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.project;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.tiff;
import static com.velrelin.capture.columbus.ws.lsm.impl.LearnSetRestTest.tiffDocument;
import static com.velrelin.capture.columbus.ws.server.RestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velrelin.capture.columbus.ws.server.RestServer;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * No-touch mode (/no-touch-mode/learnset) and the learn schedulers (/learnset/projects/learn-scheduler) over REST.
 */
public class NoTouchAndSchedulerRestTest {

    /**
     * Shared mapper that builds request trees and parses response bodies.
     */
    static final ObjectMapper mapper = new ObjectMapper();

    /** A staged invoice whose exported number A-11 was corrected; its candidates hold the right value's place. */
    static ObjectNode staging(String documentNumber) throws Exception {
        // Returned as a mutable tree so tests can overwrite single values; the exported A-11 has
        // its candidate at X 20, while A-17 sits at X 130, Y 80, width 60 and height 25, which the
        // learned field location must match.
        return (ObjectNode) mapper.valueToTree(Map.of("clientId", 5, "documentNumber", documentNumber,
            "tmpALMDocument", Map.of("documentImageAsBase64String", Base64.getEncoder().encodeToString(tiff()),
                "fileExtension", "tif", "ocrText", POS),
            "tmpALMFields", List.of(
                Map.of("fieldName", "InvoiceNumber", "originalFieldName", "Invoice Number", "fieldType", "TEXT", "exportValue", "A-11",
                    "candidates", List.of(Map.of("X", 20, "Y", 80, "W", 100, "H", 25, "P", 0, "T", "A-11", "C", 0.4),
                        Map.of("X", 130, "Y", 80, "W", 60, "H", 25, "P", 0, "T", "A-17", "C", 0.3))),
                Map.of("fieldName", "Total", "originalFieldName", "Total", "fieldType", "AMOUNT", "exportValue", "12.00",
                    "candidates", List.of(Map.of("X", 100, "Y", 30, "W", 70, "H", 25, "P", 1, "T", "12.50", "C", 0.3))))));
    }

    /**
     * Uses a class limit of 5 when the caller gives none.
     */
    static String add(String project, String documentNumber, boolean retain, int maxDocuments) throws Exception {
        return add(project, documentNumber, retain, maxDocuments, 5);
    }

    /**
     * Posts the add request with source 77 named Vendor and header values A-17 and 12.50, and
     * returns the raw body so callers can compare the service's messages directly.
     */
    static String add(String project, String documentNumber, boolean retain, int maxDocuments, int maxClasses) throws Exception {
        return json("POST", "/no-touch-mode/learnset/project/doc", mapper.writeValueAsString(Map.of("projectName", project,
            "documentNumber", documentNumber, "sourceId", "77", "sourceName", "Vendor", "retainALMTempRecord", retain,
            "maxClassDocumentCount", maxDocuments, "maxALMClasses", maxClasses, "clientId", 5, "documentHeaderFields",
            List.of(Map.of("fieldName", "InvoiceNumber", "fieldValue", "A-17"), Map.of("fieldName", "Total", "fieldValue", "12.50"))))).body;
    }

    /**
     * Joins status and body into one string, such as 200 followed by the message, so one assertion
     * checks both.
     */
    static String stage(ObjectNode request) throws Exception {
        RestServer.Response response = json("POST", "/no-touch-mode/learnset/add-staging-data", request.toString());
        return response.status + " " + response.body;
    }

    /**
     * Scans the project list for an exact name match and returns its id, or null when no project
     * has that name.
     */
    static String projectId(String name) throws Exception {
        for (JsonNode project : mapper.readTree(json("GET", "/learnset/project", null).body)) {
            if (project.get("name").asText().equals(name)) {
                return project.get("id").asText();
            }
        }
        return null;
    }

    @Test
    public void stagingValidatesTheDocument() throws Exception {
        assertEquals("200 Document has been added successfully to the ALM staging tables", stage(staging("S-1")));

        // Each case stages a new document number and breaks one value: a base64 string that does
        // not decode to an image, OCR text with too few comma-separated values, or a negative
        // client id.
        ObjectNode badImage = staging("S-2");
        ((ObjectNode) badImage.get("tmpALMDocument")).put("documentImageAsBase64String", "bm02UIFeKUtpHDoh");
        assertTrue(stage(badImage).startsWith("400 The image provided as base64 string is not valid"));
        ObjectNode fewValues = staging("S-3");
        ((ObjectNode) fewValues.get("tmpALMDocument")).put("ocrText", "0,0,20,ACME");
        assertTrue(stage(fewValues).startsWith("400 Invalid OCR Data."));
        assertTrue(stage(staging("S-4").put("clientId", -1)).startsWith("400 Client Id must be a positive integer."));
    }

    @Test
    public void stagedDocumentIsAddedToTheLearnSetAtTheCandidatesPlaces() throws Exception {
        stage(staging("N-1"));
        // retain is false here, so this add uses up the staged N-1 record.
        assertEquals("Document added to the learnset successfully.", add("NoTouch", "N-1", false, 5));

        String projectId = projectId("NoTouch");
        JsonNode documentClass = mapper.readTree(json("GET", "/learnset/project/" + projectId + "/class", null).body).get(0);
        // The class name joins sourceName and sourceId, Vendor and 77, as Vendor_77.
        assertEquals("Vendor_77", documentClass.get("name").asText());
        String base = "/learnset/project/" + projectId + "/class/" + documentClass.get("id").asInt() + "/doc";
        String documentId = mapper.readTree(json("GET", base, null).body).get(0).get("id").asText();
        JsonNode fields = mapper.readTree(json("GET", base + "/" + documentId + "/fields", null).body);
        // The location comes from the A-17 candidate, not the exported A-11: left 130, top 80,
        // right 130+60=190, bottom 80+25=105.
        assertEquals("{\"left\":130,\"top\":80,\"right\":190,\"bottom\":105}", fields.get(0).get("location").toString());
        assertEquals("12.50", fields.get(1).get("value").asText());
        // The staged AMOUNT field type shows up in lower case in the project field listing.
        assertTrue(json("GET", "/learnset/project/" + projectId + "/fields", null).body.contains("\"type\":\"amount\""));
        // N-1 was not retained, so a second add finds no staged record.
        assertTrue(add("NoTouch", "N-1", false, 5).contains("does not exist"));

        stage(staging("N-2"));
        // N-2 is retained, so it can be added again; the class count is now 2, and with a limit of
        // 2 the next add is refused because 2 is greater than or equal to 2.
        assertEquals("Document added to the learnset successfully.", add("NoTouch", "N-2", true, 5, 1));
        assertTrue(add("NoTouch", "N-2", true, 2).contains("greater or equal to configured maximum of 2"));

        stage(staging("N-3"));
        assertEquals("Document added to the learnset successfully.", add("Raw&amp;<b>", "N-3", false, 5));
        // The stored project name keeps &amp; as it is and escapes < and > as &lt; and &gt;.
        assertTrue(projectId("Raw&amp;&lt;b&gt;") != null);
        // An empty string does not match 12.50 as an amount, and a candidate JSON holding only X
        // yields an empty list instead of throwing.
        assertEquals(false, LearnsetNoTouchModeUtilities.isSameValue(new String(""), "12.50", "amount"));
        assertEquals(List.of(), LearnsetNoTouchModeUtilities.convertTempCandidateFromJSON("{\"X\":20}"));
    }

    @Test
    public void learnSchedulersAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        String base = "/learnset/projects/learn-scheduler";
        // Creates an inactive scheduler (activateScheduling N); start answers with the plain text
        // true.
        assertEquals("true", json("POST", base + "/start",
            "{\"name\":\"weekly\",\"timeInterval\":7,\"timeUnit\":\"DAY\",\"activateScheduling\":\"N\"}").body);
        JsonNode scheduler = mapper.readTree(json("GET", base + "/weekly", null).body);
        assertEquals(7, scheduler.get("timeInterval").asInt());
        assertTrue(json("GET", base, null).body.contains("\"weekly\""));

        ((ObjectNode) scheduler).put("timeInterval", 3).remove("schedulerType");
        // Posting the fetched scheduler back, with timeInterval set to 3 and schedulerType
        // removed, updates the same scheduler, whose type reads Learn afterwards.
        assertEquals("true", json("POST", base + "/start", scheduler.toString()).body);
        JsonNode updated = mapper.readTree(json("GET", base + "/weekly", null).body);
        assertEquals(3, updated.get("timeInterval").asInt());
        assertEquals("Learn", updated.get("schedulerType").asText());
        // An unsupported time unit such as YEAR is refused with 400.
        assertEquals(400, json("POST", base + "/start", "{\"name\":\"bad\",\"timeInterval\":1,\"timeUnit\":\"YEAR\",\"activateScheduling\":\"Y\"}").status);
        // Deletion goes by id, not by name; afterwards a lookup by name answers 204.
        assertEquals("true", json("DELETE", base + "/" + scheduler.get("id").asText(), null).body);
        assertEquals(204, json("GET", base + "/weekly", null).status);
    }

    @Test
    public void activeSchedulerLearnsChangedProjectsOnly() throws Exception {
        // Both projects get a TIFF document, but only the unchanged one is learned in advance, so
        // its lastLearnedAt is set before any scheduler runs.
        String changed = project("Changed");
        tiffDocument(changed);
        String unchanged = project("Unchanged");
        tiffDocument(unchanged);
        json("GET", "/learnset/project/" + unchanged + "/learn", null);
        long learnedBefore = mapper.readTree(json("GET", "/learnset/project/" + unchanged, null).body).get("lastLearnedAt").asLong();

        // Two active schedulers with a one-minute interval run side by side; the unchanged project
        // must still keep its timestamp.
        for (String name : List.of("minutely", "also")) {
            assertEquals("true", json("POST", "/learnset/projects/learn-scheduler/start",
                "{\"name\":\"" + name + "\",\"timeInterval\":1,\"timeUnit\":\"MINUTE\",\"activateScheduling\":\"Y\"}").body);
        }
        JsonNode project = null;
        // Waits up to about ten seconds for the changed project to get a lastLearnedAt; if it
        // never does, asLong on the null node gives 0 and the next assertion fails.
        for (int i = 0; i < 100 && (project == null || project.get("lastLearnedAt").isNull()); i++) {
            Thread.sleep(100);
            project = mapper.readTree(json("GET", "/learnset/project/" + changed, null).body);
        }
        assertTrue(project.get("lastLearnedAt").asLong() >= project.get("lastModifiedAt").asLong());
        assertEquals(learnedBefore, mapper.readTree(json("GET", "/learnset/project/" + unchanged, null).body).get("lastLearnedAt").asLong());
        for (String name : List.of("minutely", "also")) {
            json("DELETE", "/learnset/projects/learn-scheduler/" + mapper.readTree(
                json("GET", "/learnset/projects/learn-scheduler/" + name, null).body).get("id").asText(), null);
        }

        // The 2-second pause keeps the new lastModifiedAt apart from the last learn, and the
        // 65-second wait is longer than the one-minute interval, so any learning by a deleted
        // scheduler would show in the timestamps.
        Thread.sleep(2000);
        tiffDocument(changed);
        Thread.sleep(65000);
        JsonNode after = mapper.readTree(json("GET", "/learnset/project/" + changed, null).body);
        assertTrue(after.get("lastLearnedAt").asLong() < after.get("lastModifiedAt").asLong(), "deleted schedulers learn no more");
    }
}
