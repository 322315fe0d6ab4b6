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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

/**
 * A REST-based Web service interface for creating and managing batch stream sets,
 * their documents, declared fields and stored files.
 */
@CrossOriginResourceSharing(allowAllOrigins = false)
@Path("/streamset")
public interface BatchStreamSetService extends ColumbusWSService
{
	/**
	 * Creates a stream set.
	 * <p/>
	 * @param fieldModelId				An optional unique identifier for the stream set.
	 * @param persistent				Set this flag to <code>true</code> to use the persistent mode.
	 * @return							The identifier of the created stream set.
	 */
	@PUT
	@Path("/")
	@Produces("application/json")
	@PermitAll
	String createStreamSet(
			@QueryParam("id") final String fieldModelId,
            @QueryParam("persistent") @DefaultValue("false") final boolean persistent
			) throws IOException;


	/**
	 * Downloads the PTB file of a stream set.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 * @param fileName			The file name for the download
	 */
	@GET
	@Path("/{id}/file/ptb")
	@Produces("application/octet-stream")
	@PermitAll
	Response getFilePTB(
			@PathParam("id") final String fieldModelId, 
			@QueryParam("filename")final String fileName
		) throws IOException;
	
	/**
	 * Checks whether the PTB file of a stream set exists.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 */
	@HEAD
	@Path("/{id}/file/ptb")
	@PermitAll
	void checkFilePTB(
			@PathParam("id") final String fieldModelId
		) throws IOException;

	/**
	 * Uploads the PTB file of a stream set.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 * @param file				The multipart file
	 */
	@POST
	@Path("/{id}/file/ptb")
	@Consumes("multipart/form-data")
	@PermitAll
	Response putFilePTB(
			@PathParam("id") final String fieldModelId, final List<Attachment> file
		);

	
	/**
	 * Downloads the CBM file of a stream set.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 * @param fileName			The file name for the download
	 */
	@GET
	@Path("/{id}/file/cbm")
	@Produces("application/octet-stream")
	@PermitAll
	Response getFileCBM(
			@PathParam("id") final String fieldModelId, 
			@QueryParam("filename")final String fileName
		) throws IOException;

	
	/**
	 * Checks whether the CBM file of a stream set exists.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 */
	@HEAD
	@Path("/{id}/file/cbm")
	@PermitAll
	void checkFileCBM(
			@PathParam("id") final String fieldModelId
		) throws IOException;
	
	/**
	 * Downloads the stream set files as a zip file.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 * @param fileName			The file name for the download
	 */
	@GET
	@Path("/{id}/file/zip")
	@Produces("application/octet-stream")
	@PermitAll
	Response getFileZip(
			@PathParam("id") final String fieldModelId, 
			@QueryParam("filename")final String fileName
		) throws IOException;
	
	
	/**
	 * Checks whether the zip file of a stream set exists.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 */
	@HEAD
	@Path("/{id}/file/zip")
	@PermitAll
	void checkFileZip(
			@PathParam("id") final String fieldModelId
		) throws IOException;
	
	/**
	 * Uploads the CBM file of a stream set.
	 *
	 * @param fieldModelId		The unique stream set identifier
	 * @param file				The multipart file
	 */
	@POST
	@Path("/{id}/file/cbm")
	@Consumes("multipart/form-data")
	@PermitAll
	Response putFileCBM(
			@PathParam("id") final String fieldModelId, final List<Attachment> file
		);



	/**
	 * Checks whether a specific stream set exists
	 * <p/>
	 * @param fieldModelId		The unique stream set identifier
	 */
	@HEAD
	@Path("/{id}")
	@PermitAll
	void checkStreamSet(
			@PathParam("id") final String fieldModelId
	);


	/**
	 * Deletes a stream set by identifier.
	 *
	 * @param fieldModelId							The unique stream set identifier.
	 */
	@DELETE
	@Path("/{id}")
	@PermitAll
	void deleteStreamSet(
			@PathParam("id") final String fieldModelId
	);

	
	
	/**
	 * Adds a document to a stream set.
	 * <p/>
	 * @param fieldModelId				The unique stream set identifier
	 * @param exampleAdapter			The document to add
	 */
	@POST
	@Path("/{id}/document")
	@Consumes("application/json")
	@Produces("application/json")
	@PermitAll
    boolean addDocument(
            @PathParam("id") final String fieldModelId,
            final DocumentAdapter exampleAdapter);

	/**
	 * Adds a document given as multipart attachments to a stream set.
	 * <p/>
	 * @param fieldModelId				The unique stream set identifier
	 * @param attachments				The document attachments
	 */
	@POST
	@Path("/{id}/document")
	@Consumes(MediaType.MULTIPART_FORM_DATA)            
	@Produces("application/json")
	@PermitAll
    boolean addDocumentFromFile(
            @PathParam("id") final String fieldModelId,
            final List<Attachment> attachments);



	/**
	 * Declares the fields of a stream set.
	 *
	 * @param fieldModelId				The unique stream set identifier
	 * @param fields					A list of fields
	 */
	@POST
	@Path("/{id}/fields")
	@Consumes("application/json")
	@PermitAll
	void setDeclaredFields(
			@PathParam("id") final String fieldModelId,
            final List<FieldDeclaration> fields
	);

	
	/**
	 * Gets a list of previously declared fields
	 *
	 * @param fieldModelId				The unique stream set identifier
	 */
	@GET
	@Path("/{id}/fields")
	@Produces("application/json")
	@PermitAll
	List<FieldDeclaration> getDeclaredFields(
			@PathParam("id") final String fieldModelId
	);

	
	/**
	 * Gets the UTF8 flag of the stream set
	 *
	 * @param fieldModelId                              The unique stream set identifier
	 * @return                                          true if UTF8 is enabled, false otherwise
	 */
	@GET
	@Path("/{id}/utf8")
	@Produces("application/json")
	@PermitAll
	boolean getUseUTF8(
			@PathParam("id") final String fieldModelId
	);
	
	
	/**
	 * Sets the UTF8 flag of the stream set to enable UTF8 support.
	 *
	 * @param fieldModelId                              The unique stream set identifier
	 * @param useUTF8									Whether to use UTF8 support or not
	 */
	@PUT
	@Path("/{id}/utf8")
	@Consumes("application/json")
	@PermitAll
	void setUseUTF8(
			@PathParam("id") final String fieldModelId,
			final boolean useUTF8
	);

}
