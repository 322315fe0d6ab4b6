/*
 * Tests DBLearnSetRepository against a new database for each of the types "mssql" and "oracle",
 * using the DataSource that DatabaseLayerTest.dataSource builds. Each parameterized test starts
 * with project(), which creates a project and declares FIELDS on it. It then writes classes,
 * training documents, page images, position text and field values, and reads them back, checking
 * the counts and status values the repository derives from what was stored. A third test covers
 * scheduler settings and the TmpALM document and field rows. A plain test checks that
 * ImageUtils.tiffToPng splits a multi-page TIFF into PNG pages in order. The tests share no
 * database, because every dataSource call picks a new name.
 */
package com.velrelin.capture.columbus.ws.lsm.repository.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMDocument;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMField;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.scheduling.LearnsetSchedulerProperties;
import com.velrelin.capture.columbus.ws.lsm.util.ImageUtils;
import com.velrelin.capture.columbus.ws.repo.DBCoreRepository;
import com.velrelin.capturems.base.data.db.DatabaseLayerTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The learn set repository on the SQL Server and Oracle stand-ins, as the services use it.
 */
public class LearnSetRepositoryTest {

    /**
     * Declared fields of every test project. The first entry uses the six-argument constructor
     * with true, and the other two use the four-argument one with false. The test compares
     * getDeclaredFields to this list with equals, so the repository must return all three fields,
     * in this order, with equal values.
     */
    static final List<FieldDeclaration> FIELDS = List.of(
        new FieldDeclaration(1, "document_class_id", "int", "", "COMPANY", true),
        new FieldDeclaration(2, "invoice number", "phrase", false),
        new FieldDeclaration(3, "total", "amount", false));

    /**
     * Creates a project with positional classification turned on and declares FIELDS on it.
     * updateDeclaredFields needs the id that createProject generates, so the two calls must run in
     * this order.
     */
    static String project(DBLearnSetRepository repository, String name) {
        Project project = new Project(name);
        project.setUsePositionalInformationForClassification(true);
        String id = repository.createProject(project);
        repository.updateDeclaredFields(id, FIELDS);
        return id;
    }

    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void projectsClassesFieldsAndDocumentsAreWrittenAndReadBack(String type) {
        DataSource dataSource = DatabaseLayerTest.dataSource(type);
        DBLearnSetRepository repository = new DBLearnSetRepository(dataSource);
        String projectId = project(repository, "Invoices");

        assertEquals(projectId, repository.getProjectByName("Invoices").getId());
        // Reads the flag through DBCoreRepository on the same DataSource. This shows the setting
        // made in project() is stored in the database and can be read by another repository.
        assertTrue(new DBCoreRepository(dataSource).getProject(projectId).isUsePositionalInformationForClassification());
        assertEquals(FIELDS, repository.getDeclaredFields(projectId));
        // The -1 id is only a placeholder; createDocumentClass returns the id the repository
        // assigns.
        int classId = repository.createDocumentClass(projectId, new DocumentClass(-1, "ACME"), false);
        int otherClassId = repository.createDocumentClass(projectId, new DocumentClass(-1, "Globex"), false);
        // Two classes created one after the other get consecutive ids, so "Globex" gets the "ACME"
        // id plus one.
        assertEquals(classId + 1, otherClassId);
        repository.setDocumentClassFieldDeclarations(projectId, classId,
            List.of(new ClassFieldDeclaration(projectId, classId, 2, "invoice number")));
        // Only one declaration was stored, so it is the entry at index 0 and keeps field id 2.
        assertEquals(2, repository.getDocumentClassFieldDeclarations(projectId, classId).get(0).getFieldId());

        String first = repository.createTrainingDocument(projectId, classId, "first.tif");
        String second = repository.createTrainingDocument(projectId, classId, "second.tif");
        // Two images stored for the first document make its page count 2. Pages are fetched from 1
        // up, so page 2 returns the second image's bytes { 3 }.
        repository.storeTrainingDocumentImages(projectId, classId, first, List.of(
            new TrainingDocumentImage("image/png", new byte[] { 1, 2 }), new TrainingDocumentImage("image/png", new byte[] { 3 })));
        repository.storeTrainingDocumentPos(projectId, classId, first, "0 10 10 50 20 ACME");
        repository.storeTrainingDocumentFields(projectId, classId, first, List.of(
            new FieldInfo(2, "A-17", 0, new BoundingBox(10, 20, 60, 30)), new FieldInfo(3, "12.50")));

        TrainingDocumentMetaData metaData = repository.getTrainingDocument(projectId, classId, first);
        assertEquals(2, metaData.getNumPages());
        // Storing the position text sets the position status to 1, and storing field values makes
        // isFieldsAvailable true.
        assertEquals(1, metaData.getPosStatus());
        assertTrue(metaData.isFieldsAvailable());
        assertEquals("0 10 10 50 20 ACME", repository.getTrainingDocumentPos(projectId, classId, first));
        assertArrayEquals(new byte[] { 3 }, repository.getTrainingDocumentImage(projectId, classId, first, 2).getData());
        List<FieldInfo> fields = repository.getTrainingDocumentFields(projectId, classId, first);
        // A field stored with a bounding box reads back equal to the one written. Field 3 was
        // written without a location and reads back with a null location.
        assertEquals(new FieldInfo(2, "A-17", 0, new BoundingBox(10, 20, 60, 30)), fields.get(0));
        assertNull(fields.get(1).getLocation());
        // Both training documents count for the class, although only the first has images,
        // position text and fields.
        assertEquals(2, repository.getDocumentClass(projectId, classId).getNumTrainingDocuments());
        assertEquals(1, repository.countTrainingDocuments(projectId, 1));
        // Values were stored for fields 2 and 3 on the first document, and the statistics hold two
        // entries.
        assertEquals(2, repository.getFieldStatistics(projectId, classId).size());
        assertEquals(first, repository.getRequiredOldDoc(projectId, null, 1).get(0).getId());

        // Moves the second document into the other class. Deleting that class then also removes
        // the document, so reading it afterwards returns null.
        repository.moveTrainingDocument(projectId, classId, second, otherClassId);
        assertEquals(1, repository.getTrainingDocuments(projectId, otherClassId).size());
        repository.deleteDocumentClass(projectId, otherClassId);
        assertNull(repository.getTrainingDocument(projectId, otherClassId, second));
    }

    /**
     * After deleteProject, reads of the project, its document and its classes find nothing. Field
     * values come back as an empty list rather than null.
     */
    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void deletingAProjectRemovesItsClassesAndDocuments(String type) {
        DBLearnSetRepository repository = new DBLearnSetRepository(DatabaseLayerTest.dataSource(type));
        String projectId = project(repository, "Delivery notes");
        int classId = repository.createDocumentClass(projectId, new DocumentClass(-1, "Globex"), false);
        String docId = repository.createTrainingDocument(projectId, classId, "note.tif");
        repository.storeTrainingDocumentFields(projectId, classId, docId, List.of(new FieldInfo(2, "N-1")));

        repository.deleteProject(projectId);
        assertNull(repository.getProject(projectId));
        assertNull(repository.getTrainingDocument(projectId, classId, docId));
        assertEquals(0, repository.getTrainingDocumentFields(projectId, classId, docId).size());
        assertEquals(0, repository.getDocumentClasses(projectId).size());
    }

    /**
     * createScheduler and updateScheduler use the same id "s1", so the update replaces the
     * interval 1 with 5. The lookup by name returns the updated row.
     */
    @ParameterizedTest
    @ValueSource(strings = { "mssql", "oracle" })
    public void schedulersAndStagingRowsAreWrittenAndReadBack(String type) {
        DBLearnSetRepository repository = new DBLearnSetRepository(DatabaseLayerTest.dataSource(type));
        LearnsetSchedulerProperties scheduler = new LearnsetSchedulerProperties();
        scheduler.setId("s1");
        scheduler.setName("nightly");
        scheduler.setTimeInterval(1);
        scheduler.setTimeUnit("MINUTES");
        scheduler.setActivateScheduling("true");
        repository.createScheduler(scheduler);
        scheduler.setTimeInterval(5);
        repository.updateScheduler(scheduler);
        assertEquals(5, repository.getLearnSchedulerPropertiesByName("nightly").getTimeInterval());
        assertEquals(1, repository.getAllSchedulers().size());
        repository.deleteLearnSchedulerById("s1");
        assertNull(repository.getLearnSchedulerProperties("s1"));

        // Stores one document row and two field rows under client 7 and document number "D-1".
        TmpALMDocument document = new TmpALMDocument();
        document.setClientId(7);
        document.setDocumentNumber("D-1");
        document.setDocumentImage(new byte[] { 9 });
        repository.insertALMDocumentDetails(document);
        for (String name : new String[] { "total", "date" }) {
            TmpALMField field = new TmpALMField();
            field.setClientId(7);
            field.setDocumentNumber("D-1");
            field.setFieldName(name);
            field.setCandidates("[{\"X\":1}]");
            repository.insertALMFieldsDetails(field);
        }
        assertArrayEquals(new byte[] { 9 }, repository.getAlmDocumentDetails("D-1", 7).getDocumentImage());
        // Field rows read back in insertion order, so "date", written second, is at index 1.
        assertEquals("date", repository.getAlmFieldsDetails("D-1", 7).get(1).getFieldName());
        // deleteHistoricalALMRecords(1, 7) leaves the rows just inserted, and both field rows are
        // still there.
        repository.deleteHistoricalALMRecords(1, 7);
        assertEquals(2, repository.getAlmFieldsDetails("D-1", 7).size());
        // deleteTempALMRecord removes the document row and its field rows together.
        repository.deleteTempALMRecord("D-1", 7);
        assertNull(repository.getAlmDocumentDetails("D-1", 7));
        assertEquals(0, repository.getAlmFieldsDetails("D-1", 7).size());
    }

    /**
     * Builds a two-page TIFF in memory. The pages differ in size (40x30 binary, 50x20 gray), so a
     * width of 50 on the second PNG shows page order is kept. The ImageWriter needs
     * prepareWriteSequence before writeToSequence and endWriteSequence before its stream closes.
     * Closing the stream at the end of the try block flushes the bytes before toByteArray reads
     * them.
     */
    @Test
    public void multiPageTiffTurnsIntoPngPages() throws Exception {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
            writer.writeToSequence(new IIOImage(new BufferedImage(50, 20, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
            writer.endWriteSequence();
        }

        List<TrainingDocumentImage> pages = ImageUtils.tiffToPng(tiff.toByteArray());
        assertEquals(2, pages.size());
        assertEquals("image/png", pages.get(1).getContentType());
        BufferedImage second = ImageIO.read(new ByteArrayInputStream(pages.get(1).getData()));
        assertEquals(50, second.getWidth());
    }
}
