/*
 * Declares the JAX-RS REST contract, rooted at /learnset, for managing learning projects and what
 * they hold: field lists, document classes, training documents, test sets, consistency checks and
 * learning runs. Resources nest by path. Most calls name a projectId, class-level calls add an int
 * classId, and document calls add a String docId, while test-set calls put a testSetId in place of
 * the class segment. Every method except isOcrAvailable is declared for the admin role, and
 * cross-origin requests are not allowed from every origin. Several methods share a Java name and
 * are told apart only by HTTP method and path, so editing a path can change which overload a
 * request reaches.
 */
package com.velrelin.capture.columbus.ws.lsm;

import com.velrelin.capture.columbus.ws.ColumbusWSService;
import com.velrelin.capture.columbus.ws.DocumentAdapter;
import com.velrelin.capture.columbus.ws.ExtractedData;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.WordInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

/**
 * Service of the JAX-RS implemented Web Services for training set and model management.
 */
@Path("/learnset")
@CrossOriginResourceSharing(allowAllOrigins = false)
public interface LearnSetManagerService extends ColumbusWSService {
	/**
	 * Two CHECK_TYPE_ codes and two CHECK_INCIDENT_ codes as plain strings; as interface fields
	 * they are constants visible to every implementation and to every client that imports the
	 * interface.
	 */
	public static final String CHECK_TYPE_FIELD_TARGET = "field_target";
	public static final String CHECK_TYPE_SELF_EXTRACTION = "self_extraction";
	public static final String CHECK_INCIDENT_NOT_FOUND = "not_found";
	public static final String CHECK_INCIDENT_CLASS_MISMATCH = "class_mismatch";

	/**
	 * The answer is a bare JSON boolean rather than a wrapping object.
	 */
	@GET
	@Path("/project/{projectId}/isLearnable")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	boolean isLearnable(@PathParam("projectId") String projectId);

	
    @GET
    @Path("/ocr/available")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    boolean isOcrAvailable();

    @PUT
    @Path("/project")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    String createProject(@QueryParam("name") String name, @QueryParam("usePositionalInformationForClassification") @DefaultValue("false") boolean usePositionalInformationForClassification, @QueryParam("useUTF8") @DefaultValue("false") boolean useUTF8, @QueryParam("useClassificationParameter") @DefaultValue("Y") String useClassificationParameter,  @QueryParam("threshold") @DefaultValue("75") int threshold, @QueryParam("distance") @DefaultValue("0") int distance);


	/**
	 * The defaults match createProject, so a setting left out of the query string reaches the
	 * implementation as its default and not as its stored value: sending only name=Y passes
	 * threshold 75 and distance 0. Clients must resend every setting they mean to keep.
	 */
	@PUT
	@Path("/project/{projectId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	void updateProject(@PathParam("projectId") String projectId, @QueryParam("name") String name, @QueryParam("usePositionalInformationForClassification") @DefaultValue("false") boolean usePositionalInformationForClassification, @QueryParam("useUTF8") @DefaultValue("false") boolean useUTF8, @QueryParam("useClassificationParameter") @DefaultValue("Y") String useClassificationParameter,  @QueryParam("threshold") @DefaultValue("75") int threshold, @QueryParam("distance") @DefaultValue("0") int distance);

	@GET
    @Path("/project")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<Project> getProjects();

    /**
     * Shares /project/{projectId} with updateProject (PUT) and deleteProject (DELETE); only the
     * HTTP method selects among the three.
     */
    @GET
    @Path("/project/{projectId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    Project getProject(@PathParam("projectId") String projectId);

	/**
	 * A HEAD response carries no body, so this void call can report only through its HTTP status.
	 */
	@HEAD
	@Path("/project/{projectId}/updateStreamSet")
	@RolesAllowed("admin")
	void updateBatchStreamSet(@PathParam("projectId") String projectId);


	@GET
	@Path("/project/{projectId}/learn")
	@RolesAllowed("admin")
	int learn(@PathParam("projectId") String projectId);

	
	@GET
    @Path("/project/{projectId}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<FieldDeclaration> getProjectFields(@PathParam("projectId") String projectId);

    /**
     * Project-wide class fields on /classfields; the overload further down with the same name
     * takes a classId and serves one class.
     */
    @GET
    @Path("/project/{projectId}/classfields")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<ClassFieldDeclaration> getDocumentClassFields(@PathParam("projectId") String projectId);

    /**
     * docClassId is a boxed Integer, so omitting it binds null instead of 0, which keeps "no class
     * given" distinct from class 0.
     */
    @GET
    @Path("/project/{projectId}/fields/statistics")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<FieldStatistics> getProjectFieldStatistics(@PathParam("projectId") String projectId, @QueryParam("docClassId") Integer docClassId);

    /**
     * The unannotated List parameter is bound from the JSON request body.
     */
    @POST
    @Path("/project/{projectId}/fields")
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    void setProjectFields(@PathParam("projectId") String projectId, List<FieldDeclaration> fields);

    @DELETE
    @Path("/project/{projectId}")
    @RolesAllowed("admin")
    void deleteProject(@PathParam("projectId") String projectId);

    /**
     * Returns the new class's id as an int, matching the int classId segment used by every
     * class-level path.
     */
    @PUT
    @Path("/project/{projectId}/class")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    int createDocumentClass(@PathParam("projectId") String projectId, @QueryParam("name") String name);

	/**
	 * name has no default, so omitting it binds null.
	 */
	@PUT
	@Path("/project/{projectId}/class/{classId}")
	@RolesAllowed("admin")
	void updateDocumentClass(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @QueryParam("name") String name);

	@GET
    @Path("/project/{projectId}/class")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<DocumentClass> getDocumentClasses(@PathParam("projectId") String projectId);

    @GET
    @Path("/project/{projectId}/class/{classId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    DocumentClass getDocumentClass(@PathParam("projectId") String projectId, @PathParam("classId") int classId);

    @DELETE
    @Path("/project/{projectId}/class/{classId}")
    @RolesAllowed("admin")
    void deleteDocumentClass(@PathParam("projectId") String projectId, @PathParam("classId") int classId);

    @POST
    @Path("/project/{projectId}/class/{classId}/fields")
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    void setDocumentClassFields(@PathParam("projectId") String projectId, @PathParam("classId") int classId, List<ClassFieldDeclaration> fields);

    /**
     * Same Java name as the project-level classfields call; the extra classId and the different
     * path tell them apart.
     */
    @GET
    @Path("/project/{projectId}/class/{classId}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<ClassFieldDeclaration> getDocumentClassFields(@PathParam("projectId") String projectId, @PathParam("classId") int classId);

    /**
     * The path ends in a slash, unlike the other doc paths; the multipart parts arrive as the
     * attachments list and the result is a String, the same type as docId.
     */
    @POST
	@Path("/project/{projectId}/class/{classId}/doc/")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    String createTrainingDocument(@PathParam("projectId") String projectId, @PathParam("classId") int classId, List<Attachment> attachments) throws IOException;

    /**
     * ocr defaults to false, so the image is stored without the ocr flag unless the query asks for
     * it.
     */
    @POST
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/image")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RolesAllowed("admin")
    void setTrainingDocumentImage(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId, @QueryParam("ocr") @DefaultValue("false") boolean ocr, List<Attachment> attachments);

    @GET
    @Path("/project/{projectId}/class/{classId}/doc/{docId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    DocumentAdapter getDocumentAdapter(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

    /**
     * Omitting pageNum returns page 1. The body is sent as an octet stream, so the media type
     * tells the client nothing about the image format.
     */
    @GET
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/image")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @RolesAllowed("admin")
    /**
     * @param pageNum is 1-based page index
     */
    InputStream getTrainingDocumentImage(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId, @QueryParam("pageNum") @DefaultValue("1") int pageNum);
    
    
    @GET
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/pageCnt")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin") 
    @Deprecated
    int getDocumentImagePageCnt(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);
    

    /**
     * Training-document positions are streamed as octet-stream here and uploaded as multipart by
     * setTraininigDocumentPos.
     */
    @GET
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/pos")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @RolesAllowed("admin")
    InputStream getTrainingDocumentPos(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

    @GET
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<FieldInfo> getTrainingDocumentFields(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

    /**
     * Replaces the document's fields from the JSON list in the request body.
     */
    @POST
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/fields")
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    void setTrainingDocumentFields(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId, List<FieldInfo> fields);

    @POST
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/pos")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RolesAllowed("admin")
    void setTraininigDocumentPos(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId, List<Attachment> atts);

    /**
     * The current class comes from the classId path segment, bound to oldClassId, and the target
     * class from the newClassId query parameter. That parameter has no default, so omitting it
     * binds the int 0.
     */
    @PUT
    @Path("/project/{projectId}/class/{classId}/doc/{docId}/class")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RolesAllowed("admin")
    void moveTraininigDocument(@PathParam("projectId") String projectId, @PathParam("classId") int oldClassId, @PathParam("docId") String docId, @QueryParam("newClassId") int newClassId);

	/**
	 * Copies an existing document from a Test document set into the training document set of
	 * this project.
	 *
	 * @param projectId the unique id of the project
	 * @param testSetId the unique id of the test set in the project from which the original
	 * document is to be copied
	 * @param docId the document that you wish to commit to the project
	 * @param classId the unique identifier of a training document class that will hold the
	 * document
	 * @param fieldInfos the fields of the new training document
	 * @return the id of the created training document
     * @throws IOException
     */
    @POST
    @Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/class")
    @Consumes(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	String copyTestDocument(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId, @QueryParam("classId") int classId, List<FieldInfo> fieldInfos) throws IOException;
    
    /**
     * Lists the metadata of every training document in one class; single-document metadata is at
     * the /meta path below.
     */
    @GET
	@Path("/project/{projectId}/class/{classId}/doc")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<TrainingDocumentMetaData> getTrainingDocuments(@PathParam("projectId") String projectId, @PathParam("classId") int classId);
    
    /**
     * @param posStatus If null, is ignored. 
     */
    @GET
	@Path("/project/{projectId}/numDocs")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	int countTrainingDocuments(@PathParam("projectId") String projectId, @QueryParam("posStatus") Integer posStatus);
    
    /**
     * Same metadata type as the listing above, for a single document.
     */
    @GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/meta")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	TrainingDocumentMetaData getTrainingDocument(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

	/**
	 * fieldType defaults to "phrase" while fieldValue has no default and binds null when absent;
	 * matches come back as nested lists of WordInfo.
	 */
	@GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/locations/value")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<List<WordInfo>> locateTarget(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId, @QueryParam("fieldValue") String fieldValue, @QueryParam("fieldType") @DefaultValue("phrase") String fieldType);

	/**
	 * Takes no field value and returns FieldLocations, for all of the document's fields at once.
	 */
	@GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/locations/fields")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<FieldLocations> locateTargets(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

	/**
	 * Per-document check returning a list of incidents; the project-wide overload with the same
	 * name returns a TrainingSetCheckResult.
	 */
	@GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/check/fieldtargets")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<TrainingDocumentIncident> checkFieldTargets(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);


	/**
	 * Per-document self-extraction check on the /check/extraction path.
	 */
	@GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/check/extraction")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<TrainingDocumentIncident> checkSelfExtraction(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

	/**
	 * Project-wide field-target check, distinguished from the per-document overload only by the
	 * shorter path.
	 */
	@GET
	@Path("/project/{projectId}/check/fieldtargets")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	TrainingSetCheckResult checkFieldTargets(@PathParam("projectId") String projectId);

	@GET
	@Path("/project/{projectId}/check")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	TrainingSetCheckResult checkAll(@PathParam("projectId") String projectId);

	/**
	 * Per-document form of checkAll, returning incidents instead of the project-wide
	 * TrainingSetCheckResult.
	 */
	@GET
	@Path("/project/{projectId}/class/{classId}/doc/{docId}/check")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<TrainingDocumentIncident> checkAll(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);


	/**
	 * Unlike the project-wide checkFieldTargets and checkAll, this project-wide check returns a
	 * plain incident list, the same type as its per-document overload.
	 */
	@GET
    @Path("/project/{projectId}/check/extraction")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed("admin")
    List<TrainingDocumentIncident> checkSelfExtraction(@PathParam("projectId") String projectId);

    /**
     * The count travels as an int path segment; returning a raw Response lets the implementation
     * choose status and entity.
     */
    @DELETE
    @Path("/project/{projectId}/doc/oldest/{noOfDocToBeDeleted}")
    @RolesAllowed("admin")
    Response deleteOldestProjectTrainingDocuments(@PathParam("projectId") String projectId, @PathParam("noOfDocToBeDeleted") int noOfDocToBeDeleted);

    /**
     * Class-scoped variant of the call above, with the same Response-based result.
     */
    @DELETE
    @Path("/project/{projectId}/class/{classId}/doc/oldest/{noOfDocToBeDeleted}")
    @RolesAllowed("admin")
    Response deleteOldestClassTrainingDocuments(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("noOfDocToBeDeleted") int noOfDocToBeDeleted);

    @DELETE
    @Path("/project/{projectId}/class/{classId}/doc/{docId}")
    @RolesAllowed("admin")
    void deleteTrainingDocument(@PathParam("projectId") String projectId, @PathParam("classId") int classId, @PathParam("docId") String docId);

	/**
	 * append defaults to false. The upload is processed within this request, which returns import
	 * statuses, unlike startTrainingSetUpload.
	 */
	@POST
	@Path("/project/{projectId}/docs")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<DocumentImportStatus> uploadTrainingSet(@PathParam("projectId") String projectId, @QueryParam("append") @DefaultValue("false") boolean append, List<Attachment> attachments) throws IOException;

	/**
	 * Starts an upload and returns a String. The GET and DELETE calls below address
	 * /upload/{uploadId} under this same resource, to poll or abort it.
	 */
	@POST
	@Path("/project/{projectId}/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	String startTrainingSetUpload(@PathParam("projectId") String projectId, @QueryParam("append") @DefaultValue("false") boolean append, List<Attachment> attachments) throws IOException;

	/**
	 * Polls one upload by the uploadId path segment.
	 */
	@GET
	@Path("/project/{projectId}/upload/{uploadId}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	DocumentUploadStatus getTrainingSetUploadStatus(@PathParam("projectId") String projectId, @PathParam("uploadId") String uploadId) throws IOException;

	/**
	 * DELETE on the same path as the status poll.
	 */
	@DELETE
	@Path("/project/{projectId}/upload/{uploadId}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	void abortTrainingSetUpload(@PathParam("projectId") String projectId, @PathParam("uploadId") String uploadId) throws IOException;

	/**
	 * Sent as application/zip; format has no default, so omitting it binds null.
	 */
	@GET
	@Path("/project/{projectId}/docs")
	@Produces("application/zip")
	@RolesAllowed("admin")
	Response downloadTrainingSet(@PathParam("projectId") String projectId, @QueryParam("format") String format) throws IOException;

	/**
	 * Lists test-set document metadata with the same type used for training documents.
	 */
	@GET
	@Path("/project/{projectId}/testset/{testSetId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<TrainingDocumentMetaData> getTestDocuments(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId) throws IOException;

	/**
	 * Unlike getTrainingDocumentPos, test-document positions come back as a JSON String, not a
	 * stream.
	 */
	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/pos")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	String getTestDocumentPos(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId) throws IOException;

	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/meta")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	TrainingDocumentMetaData getTestDocumentMeta(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId) throws IOException;

	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/locations/value")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<List<WordInfo>> locateTargetOnTestDocument(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId, @QueryParam("fieldValue") String fieldValue, @QueryParam("fieldType") @DefaultValue("phrase") String fieldType) throws IOException;

	/**
	 * As with training images, omitting pageNum returns page 1.
	 */
	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/image")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@RolesAllowed("admin")
	/**
	 * @param pageNum is 1-based page index
	 */
	InputStream getTestDocumentImage(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId, @QueryParam("pageNum") @DefaultValue("1") int pageNum) throws IOException;

	/**
	 * Extraction on the plain /extract path; the overload below adds a forceLearning segment.
	 */
	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/extract")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<ExtractedData> extractTestDocument(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId) throws IOException;

	/**
	 * The learn segment is converted with Boolean.valueOf semantics, so only "true" in any letter
	 * case binds true: /forceLearning/TRUE gives true, /forceLearning/yes gives false.
	 */
	@GET
	@Path("/project/{projectId}/testset/{testSetId}/doc/{docId}/extract/forceLearning/{learn}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	List<ExtractedData> extractTestDocument(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, @PathParam("docId") String docId, @PathParam("learn") boolean learn) throws IOException;

	/**
	 * Multipart variant of createTestSet (POST). The PUT overload at the same path takes a path
	 * query parameter instead of attachments.
	 */
	@POST
	@Path("/project/{projectId}/testset")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	String createTestSet(@PathParam("projectId") String projectId, List<Attachment> attachments) throws Exception;

	/**
	 * POST, HEAD and DELETE on /testset/{testSetId} map to enhanceTestSet, existsTestSet and
	 * deleteTestDocumentSet.
	 */
	@POST
	@Path("/project/{projectId}/testset/{testSetId}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	void enhanceTestSet(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId, List<Attachment> attachments) throws IOException;

	/**
	 * Being HEAD and void, the outcome can reach the client only as an HTTP status.
	 */
	@HEAD
	@Path("/project/{projectId}/testset/{testSetId}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	void existsTestSet(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId) throws IOException;

	/**
	 * path has no default, so omitting it binds null.
	 */
	@PUT
	@Path("/project/{projectId}/testset")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed("admin")
	String createTestSet(@PathParam("projectId") String projectId, @QueryParam("path") String path) throws IOException;

	@DELETE
	@Path("/project/{projectId}/testset/{testSetId}")
	@RolesAllowed("admin")
	void deleteTestDocumentSet(@PathParam("projectId") String projectId, @PathParam("testSetId") String testSetId) throws IOException;

}
