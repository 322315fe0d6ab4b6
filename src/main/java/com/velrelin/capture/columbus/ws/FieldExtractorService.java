package com.velrelin.capture.columbus.ws;

import java.io.IOException;
import java.util.List;

import javax.annotation.security.PermitAll;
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
import javax.ws.rs.core.Response;

import org.apache.cxf.annotations.GZIP;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

/**
 * A REST-based Web service interface for creating and training a Field Extractor.
 */
@GZIP
@CrossOriginResourceSharing(allowAllOrigins = false)
@Path("/extractor")
public interface FieldExtractorService extends ColumbusWSService
{	   
    /**
     * This method allows to use Positional Information when extracting data, i.e. to improve accuracy by having the position of the field as an hint.
     * <p/>
     * @param fieldExtractorId        The unique object identifier (i.e. DocumentClassifier, FieldExtractor)
     * @param use                     If set extraction will use positional information if available                             
     */
    @PUT
    @Path("/{id}/usePositionalInformation")
    @Consumes("application/json")
    @PermitAll
    void setUsePositionalInformationForClassification(
    		@PathParam("id") final String fieldExtractorId,
    		final boolean use
    );

    
    /**
     * this method verifies if the use of positional information is set
     * <p/>
     * @param fieldExtractorId        The unique Field Extractor identifier
     * @return                        true if the param usePositionalInformationForClassification is set
     */
    @GET
    @Path("/{id}/usePositionalInformation")
    @Produces("application/json")
    @PermitAll
    boolean getUsePositionalInformationForClassification(
    		@PathParam("id") final String fieldExtractorId
    );
    
	
	/**
	 * Creates a field extractor
	 * <p/>
	 * @param fieldModelId				An optional unique identifier for the Field Extractor.
	 * @param useUTF8			        Set this flag to <code>true</code> enable the use of the UTF8 characters
	 * @param usePositionalinfo         Set this flag to <code>true</code> to use positional information where available
	 * @param persistent		        Set this flag to <code>true</code> to use the persistent mode
	 * @return							The identifier of the created Field Extractor
	 */
	@PUT
	@Path("/")
	@Produces("application/json")
	@PermitAll
	String createFieldExtractor(
			@QueryParam("id") final String fieldModelId,
	        @DefaultValue("true") @QueryParam("useUTF8") final boolean useUTF8,
	        @DefaultValue("false") @QueryParam("usePositionalInformationForClassification") final boolean usePositionalinfo,
	        @DefaultValue("false") @QueryParam("persistent") final boolean persistent
			);


	/**
	 * Checks whether a specific field extractor exists
	 * <p/>
	 * @param fieldModelId		The unique field extractor identifier
	 */
	@HEAD
	@Path("/{id}")
	@PermitAll
	void checkFieldExtractor(
			@PathParam("id") final String fieldModelId
	);


	/**
	 * Deletes a field extractor by identifier.
	 *
	 * @param fieldModelId							The unique field extractor identifier.
	 */
	@DELETE
	@Path("/{id}")
	@PermitAll
	void deleteFieldExtractor(
			@PathParam("id") final String fieldModelId
	);


	/**
	 * Declares the fields of a field extractor.
	 *
	 * @param fieldModelId				The unique field extractor identifier
	 * @param fields					A list of fields
	 */
	@POST
	@Path("/{id}/fields")
	@Consumes("application/json")
	@PermitAll
	void declareFields(
			@PathParam("id") final String fieldModelId,
            final List<FieldDeclaration> fields
	);


	/**
	 * Gets a list of previously declared fields
	 *
	 * @param fieldModelId				The unique field extractor identifier
	 */
	@GET
	@Path("/{id}/fields")
	@Produces("application/json")
	@PermitAll
	List<FieldDeclaration> getDeclaredFields(
			@PathParam("id") final String fieldModelId
	);


    /**
     * Learn all documents in a stream set.
     * <p/>
     * @param fieldModelId              The unique field extractor identifier
     * @param streamSetId               The stream set identifier
     * @param relearnable               set this to true to replace all data in the stream set
     * @return                          The number of examples from the batch
     */
    @GET
    @Path("/{id}/streamset/{streamSetId}/learn")
    @Produces("application/json")
    @PermitAll
    int learnFromBatch(
    		@PathParam("id") final String fieldModelId,
            @PathParam("streamSetId") final String streamSetId,
            @QueryParam("relearnable") @DefaultValue("false") final boolean relearnable
    );

    
    /**
     * re-learn the documents in a stream set.
     * <p/>
     * @param fieldModelId              The unique field extractor identifier
     * @param streamSetId               The stream set identifier
     * @return                          The number of examples from the batch
     */
    @GET
    @Path("/{id}/streamset/{streamSetId}/relearn")
    @Produces("application/json")
    @PermitAll
    int relearnFromBatch(
    		@PathParam("id") final String fieldModelId,
            @PathParam("streamSetId") final String streamSetId
	);

    
    /**
     * Learn from example documents
     * <p/>
     * @param fieldModelId              The unique field extractor identifier
     * @param relearnable               set this to true to replace all data in the stream set
     * @param documentTypeExamples		A list of example documents
     * @return                          The number of examples learned
     */
    @POST
    @Path("/{id}/learn")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    int learn(
    		@PathParam("id") final String fieldModelId,
    		@QueryParam("relearnable") @DefaultValue("false") final boolean relearnable,
    		final List<DocumentAdapter> documentTypeExamples
    );

    
    /**
     * locate where a particular field value appears in a given document
     * <p/>
     * @param fieldModelId	The unique field extractor identifier
     * @param fieldValue	The value to be found
     * @param fieldType		A string that indicates what the value is, phrase by default
     * @param document		The document adapter with fields and ocr information
     * @return 				The lists of words at every location containing the supplied field value
     */
    @POST
    @Path("/{id}/fieldtargets")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    List<List<WordInfo>> locateTarget(
    		@PathParam("id") final String fieldModelId,
            @QueryParam("fieldValue") final String fieldValue,
            @QueryParam("fieldType") @DefaultValue("phrase") final String fieldType,
            final DocumentAdapter document
	);

    
    /**
     * Relearn from example documents
     * <p/>
     * @param fieldModelId					The unique field extractor identifier
     * @param documentTypeExamples			A list of documents to relearn
     * @return                  			The number of examples relearned
     */
    @POST
    @Path("/{id}/relearn")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    int relearn(
            @PathParam("id") final String fieldModelId,
            final List<DocumentAdapter> documentTypeExamples
    );

    /**
     * Download the entire field extractor as a solution file
     * <p/>
     * @param fieldExtractorId     				The unique field extractor identifier
     * @param fileName                          The file name for the download
     */
	@GET
	@Path("/{id}/file/extractor")
	@Produces("application/octet-stream")
	@PermitAll
	Response getExtractor(
    		@PathParam("id") final String fieldExtractorId, 
			@QueryParam("filename")final String fileName
		) throws IOException;

	/**
	 * Checks whether the solution file of a field extractor exists
	 *
	 * @param fieldId		The unique field extractor identifier
	 */
	@HEAD
	@Path("/{id}/file/extractor")
	@PermitAll
	void checkExtractor(
			@PathParam("id") final String fieldId
			
			
		) throws IOException;

	   /**
     * Upload a field extractor as a solution file
     *
   * @param file			The multipart file with the extractor object model
     * @param fieldExtractorId                  The unique field extractor identifier
     */
	@POST
	@Path("/{id}/file/extractor")
	@Consumes("multipart/form-data")
	@PermitAll
	Response putExtractor(
    		@PathParam("id") final String fieldExtractorId, final List<Attachment> file) throws IOException;

	/**
     * extract the fields of a document in a stream set.
     * <p/>
     * @param fieldModelId              The unique field extractor identifier
     * @param streamSetId               The stream set identifier
     * @param docNumber                 The document number within the specified stream set
     * @return                          The extracted data of the document
     */
    @GET
    @Path("/{id}/streamset/{streamSetId}/extract/{docNum}")
    @Produces("application/json")
    @PermitAll
    public List<ExtractedData> extractFromBatch(
    		@PathParam("id") final String fieldModelId,
            @PathParam("streamSetId") final String streamSetId,
            @PathParam("docNum") final int docNumber
    );  
    
    
    /**
     * Extract all fields from a document
     * <p/>
     * @param fieldModelId  The unique Columbus object identifier
     * @param document 		an object representing a sequence of pages
     * @return        		The extracted data of the document
     */
    @POST
    @Path("/{id}/extract")
    @Consumes("application/json")
    @Produces("application/json")
    @PermitAll
    List<ExtractedData> extract(
    		@PathParam("id") final String fieldModelId,
    		final DocumentAdapter document
    );
    

    /**
     * Extract all fields from a document given as multipart attachments
     * <p/>
     * @param fieldModelId  The unique Columbus object identifier
     * @param attachments 	the document attachments
     * @return 				The extracted data of the document
     */
    @POST
    @Path("/{id}/extract")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @PermitAll
    List<ExtractedData> extractPos(
    		@PathParam("id") final String fieldModelId,
    		List<Attachment> attachments
    );

    /**
	 * Gets the UTF8 flag of the field extractor 
	 *
	 * @param fieldExtractorId                  The unique Field Extractor identifier
	 * @return                                  true if UTF8 is enabled, false otherwise 
	 */
	@GET
	@Path("/{id}/utf8")
	@Produces("application/json")
	@PermitAll
	boolean getUseUTF8(
			@PathParam("id") final String fieldExtractorId
	);
	
	
	/**
	 * Sets the UTF8 flag of the field extractor to enable UTF8 support.
	 *
	 * @param fieldExtractorId                  The unique Field Extractor identifier
	 * @param useUTF8				            Whether to use UTF8 support or not
	 */
	@PUT
	@Path("/{id}/utf8")
	@Consumes("application/json")
	@PermitAll
	void setUseUTF8(
			@PathParam("id") final String fieldExtractorId,
	        final boolean useUTF8
	);
}
