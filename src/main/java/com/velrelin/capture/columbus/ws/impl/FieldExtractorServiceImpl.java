/*
 * Manages native-backed field extractors kept in a registry keyed by identifier, whose
 * configuration (.fxcfg) and trained model (.xtr) files live under the extractor directory set up
 * by initialize. A caller creates or loads an extractor, declares its fields, and then trains it.
 * Training uses either document adapters (learn, relearn) or a registered batch stream set
 * (learnFromBatch); both write the .xtr file and then renew the extractor instance. Extraction
 * reads that .xtr stream for a single document or for one document of a batch. It converts the
 * native ExtractedData into the WS model and destroys each native object after copying it. Work on
 * an extractor synchronizes on its managed wrapper, and the batch methods lock the extractor first
 * and the stream set second.
 */
package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.BatchStreamSet;
import com.velrelin.capture.columbus.BoundingBox;
import com.velrelin.capture.columbus.CppGarbage;
import com.velrelin.capture.columbus.DataCell;
import com.velrelin.capture.columbus.ExtractedData;
import com.velrelin.capture.columbus.FieldExtractor;
import com.velrelin.capture.columbus.stdstream.StdFileInputOutputStream;
import com.velrelin.capture.columbus.ws.DocumentAdapter;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldExtractorService;
import com.velrelin.capture.columbus.ws.WordInfo;
import com.velrelin.capture.columbus.ws.model.ProjectData;
import com.velrelin.capture.columbus.ws.repo.CoreRepository;
import com.velrelin.capture.columbus.ws.tool.PosFileParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

public class FieldExtractorServiceImpl implements FieldExtractorService
{
    private static final Logger log = LogManager.getLogger( FieldExtractorServiceImpl.class );
    /**
     * Only an exact "Y" from the project's classification parameter turns the document class check
     * on; any other value, or no project, is treated as "N".
     */
    private static final String CLASSIFICATION_PARAM_YES = "Y";
    private static final String CLASSIFICATION_PARAM_NO = "N";

    /**
     * Appended to dataDirectory in initialize, so xtrDir ends with a separator.
     */
    public static final String DIR_EXTRACTOR = "/xtr/";
	
	/**
	 * Stream sets are only looked up here by id, never created; getStreamSet answers an unknown id
	 * with 404.
	 */
	private ManagedItemRegistry<BatchStreamSet> batchStreamSetRegistry = new ManagedItemRegistry<BatchStreamSet>();
	/**
	 * Holds ManagedFieldExtractor wrappers, which getFieldExtractor casts back; unregistered ids
	 * are lazily loaded from their .fxcfg file.
	 */
	private ManagedItemRegistry<FieldExtractor> fieldExtractorRegistry = new ManagedItemRegistry<FieldExtractor>();
	
	/**
	 * Read only once, in initialize, so a change after initialize does not move xtrDir.
	 */
	private String dataDirectory = System.getProperty( "java.io.tmpdir" );
	/**
	 * Every extractor path is built from this in resolveInExtractorDir, so initialize must have
	 * run first.
	 */
	private String xtrDir;
	/**
	 * Optional: told about learning and deletion when set, and skipped when null.
	 */
	private FieldExtractorListener fieldExtractorListener;
	/**
	 * extract works without it, but learnFromBatch and relearnFromBatch call it directly, so those
	 * need it set.
	 */
	private CoreRepository coreRepository;

	/**
	 * Batch variant: copies each native item into the WS model with no type check and no
	 * classification check. It then destroys the native object, so the input elements must not be
	 * used afterwards. A negative count throws IllegalArgumentException out of the loop.
	 */
	private List<com.velrelin.capture.columbus.ws.ExtractedData> convertAndDestroy( List<ExtractedData> extractedDataList )
	{
		List<com.velrelin.capture.columbus.ws.ExtractedData> result = new ArrayList<com.velrelin.capture.columbus.ws.ExtractedData>();
		for( ExtractedData cppData: extractedDataList )
		{
			com.velrelin.capture.columbus.ws.ExtractedData wsData = new com.velrelin.capture.columbus.ws.ExtractedData();
			wsData.setFieldId( cppData.getFieldId() );
			wsData.setConfidence( cppData.getConfidence() );
			wsData.setIdentifier( cppData.getIdentifier() );
			List<com.velrelin.capture.columbus.ws.DataCell> dataCells = new ArrayList<com.velrelin.capture.columbus.ws.DataCell>();
			int count = cppData.getCount();
			if ( count < 0 )
			{
				throw new IllegalArgumentException( "Count cannot be negative" );
			}
			if ( count >= 0 )
			{
				// The same index i selects the cell and its page number, which comes from the
				// parent item through getPage(i).
				for ( int i=0; i<count; i++ )
				{
					DataCell cppDataCell = cppData.getData( i );
					// Blank or whitespace-only cells are dropped, so the output can be shorter
					// than count. For example, contents "A", " ", "B" give two cells.
					if ( StringUtils.trimToNull( cppDataCell.getContent() ) != null )
					{
						com.velrelin.capture.columbus.ws.DataCell wsDataCell = new com.velrelin.capture.columbus.ws.DataCell();
						wsDataCell.setConfidence( cppDataCell.getConfidence() );
						wsDataCell.setContent( cppDataCell.getContent() );
						wsDataCell.setWordIndex( cppDataCell.getWordIndex() );
						wsDataCell.setPage( cppData.getPage( i ) );
						BoundingBox cppBoundingBox = cppDataCell.getBoundingBox();
						// Copies the box edge by edge into a new WS object in left, top, right,
						// bottom order.
						wsDataCell.setBoundingBox( new com.velrelin.capture.columbus.ws.BoundingBox( cppBoundingBox.getLeftEdge(),
								cppBoundingBox.getTopEdge(), cppBoundingBox.getRightEdge(), cppBoundingBox.getBottomEdge() ) );
						dataCells.add( wsDataCell );
					}
				}
			}
			wsData.setData( dataCells );
			result.add( wsData );
			
			// Destroyed only after every getter has been read, because the native data is gone
			// afterwards.
			cppData.destroyCppObject();
		}
		return result;
	}
	
	/**
	 * Converts ExtractedData into the WS model; checks cells against FieldDeclaration types
	 * and assigns 0 confidence to cells that fail the check.
	 * @param extractedData input data
	 * @param typesByFieldId field types keyed by field ID
	 * @param project project settings for the classification check, may be null
	 * @return field data WS model
	 */
	public List<com.velrelin.capture.columbus.ws.ExtractedData> convertAndDestroy( List<ExtractedData> extractedData,
			Map<String, String> typesByName, ProjectData project )
	{
		List<com.velrelin.capture.columbus.ws.ExtractedData> result = new ArrayList<com.velrelin.capture.columbus.ws.ExtractedData>();
		// Declared outside the loop but overwritten for each item from its first two cells.
		float highestConfidence = 0, secondHighestConfidence=0;
		String identifier ;
		// One flag for the whole call: a single failing document class item causes the entire
		// result list to be cleared at the end.
		boolean isClassificationFailed = false;
		String useClassification = project != null && CLASSIFICATION_PARAM_YES.equals(project.getUseClassificationParam()) ? CLASSIFICATION_PARAM_YES : CLASSIFICATION_PARAM_NO;
		// Threshold and distance are only read when the check is on; otherwise Integer.MIN_VALUE
		// fills them and they are never compared.
		int configuredThreshold =  project != null && CLASSIFICATION_PARAM_YES.equals( useClassification ) ? project.getThreshold() : Integer.MIN_VALUE;
		int configuredDistance =  project != null && CLASSIFICATION_PARAM_YES.equals( useClassification ) ? project.getDistance() : Integer.MIN_VALUE;
		if (CLASSIFICATION_PARAM_YES.equalsIgnoreCase(useClassification)){
			log.info("Configured threshold: " + configuredThreshold + " and configured distance: " + configuredDistance);
		}else{
			log.info("Configured Threshold and Distance values are NULL.");
		}
		if ( null != extractedData )
		{
			for( ExtractedData cppData: extractedData )
			{
				com.velrelin.capture.columbus.ws.ExtractedData wsData = new com.velrelin.capture.columbus.ws.ExtractedData();
				try{
					if ( cppData == null )
					{
						log.warn( "Encountered a null on extracted data source, skipping." );
						continue;
					}
					wsData.setFieldId( cppData.getFieldId() );
					wsData.setIdentifier( cppData.getIdentifier() );
	
					identifier = cppData.getIdentifier() ;
					// Cell 0 and cell 1 are taken as the top and runner-up candidates; a missing
					// cell counts as confidence 0.
					highestConfidence = cppData.getCount()>0 ? cppData.getData(0).getConfidence() : 0;
					secondHighestConfidence = cppData.getCount()>1 ? cppData.getData(1).getConfidence() : 0;
					// The check applies only to an item whose identifier is "document_class_id"
					// (case-insensitive) and whose first page index is negative; every other item
					// keeps its own confidence.
					if ((CLASSIFICATION_PARAM_YES.equals(useClassification) && "document_class_id".equalsIgnoreCase(identifier) && cppData.getPage(0)<0))
					{
						log.info("Started Classification result Calculation.");
						log.info("Highest Confidence of " +HtmlUtils.htmlEscape(identifier) + ": " + highestConfidence);
						log.info("Second Highest Confidence of " +HtmlUtils.htmlEscape(identifier) + ": " + secondHighestConfidence);
						// Confidences are scaled by 100 before being compared. Example with
						// threshold 80 and distance 10: 0.85 and 0.70 pass, since 85 >= 80 and 15
						// >= 10. 0.85 and 0.80 fail on distance, since 5 < 10. A runner-up of 0
						// always passes the distance test.
						if((highestConfidence * 100 >= configuredThreshold) && 
							   ((secondHighestConfidence == 0) ||(( 100 * (highestConfidence - secondHighestConfidence)) >= configuredDistance)))
						{
							log.info("Good classification result found. Setting high confidence: " + highestConfidence + " for Class Id:" + cppData.getData( 0 ).getContent());
							// On a pass, the item's confidence becomes the top cell's confidence
							// instead of the item's own value.
							wsData.setConfidence( highestConfidence );
						}
						else
						{
							// The item is still converted and added, but the flag empties the
							// whole result after the loop.
							isClassificationFailed = true;
						}
					}
					else
					{
						// Both branches only log; the confidence handling after them is the same.
						if(cppData.getPage(0)>=0){
							log.info("Field Name: " + HtmlUtils.htmlEscape(identifier) + " , Page Index: " + cppData.getPage(0));
						}else {
							String projectName = project != null && project.getName() != null ? project.getName() : "";
							log.info("Classification check is not enabled for project:" + HtmlUtils.htmlEscape(projectName.replaceAll("[\r\n]"," ")));
						}
						//Set the field confidence as is.
						wsData.setConfidence( cppData.getConfidence() );
					}
					
					// get the type of the field and check against the cell data
					String type = typesByName != null ? typesByName.getOrDefault( wsData.getIdentifier(), "" ) : "";
					// The type is looked up by the item's identifier, which matches a declared
					// field name; with no map or no declaration it is the empty string.
					List<com.velrelin.capture.columbus.ws.DataCell> dataCells = new ArrayList<com.velrelin.capture.columbus.ws.DataCell>();
					for ( int i = 0; i < cppData.getCount(); i++ )
					{
						// A failing cell is logged and skipped, and the remaining cells of the
						// item are still converted.
						try
						{
							DataCell cppDataCell = cppData.getData( i );
							if ( StringUtils.trimToNull( cppDataCell.getContent() ) != null )
							{
								com.velrelin.capture.columbus.ws.DataCell wsDataCell = new com.velrelin.capture.columbus.ws.DataCell();
								// Whether content fits the type is decided by WSUtil;
								// non-compliant cells are kept, with confidence 0, rather than
								// dropped.
								boolean typeCompliant = WSUtil.isValidExtractionCell( type, cppDataCell.getContent() );
								// set 0 confidence if the cell content is not type compliant
								wsDataCell.setConfidence( typeCompliant ? cppDataCell.getConfidence() : 0 );
								wsDataCell.setContent( cppDataCell.getContent() );
								wsDataCell.setWordIndex( cppDataCell.getWordIndex() );
								wsDataCell.setPage( cppData.getPage( i ) );
								BoundingBox cppBoundingBox = cppDataCell.getBoundingBox();
								wsDataCell.setBoundingBox( new com.velrelin.capture.columbus.ws.BoundingBox( cppBoundingBox.getLeftEdge(),
										cppBoundingBox.getTopEdge(), cppBoundingBox.getRightEdge(), cppBoundingBox.getBottomEdge() ) );
								dataCells.add( wsDataCell );
							}
						}
						catch ( Exception e )
						{
							log.error( "Error processing data cell for identifier. " + HtmlUtils.htmlEscape(cppData.getIdentifier()), e );
						}
					}
					wsData.setData( dataCells );
					// An exception thrown before this point leaves the item out of the result,
					// because the outer catch only logs it.
					cppData.destroyCppObject();
	
					result.add( wsData );
				}
				catch ( Exception e )
				{
					log.error( "Error processing ExtractedData for identifier " + cppData.getIdentifier(), e );
				}
	
			}
		}
		// Example: if document_class_id fails and three other fields converted fine, the caller
		// still gets an empty list.
		if(isClassificationFailed){
			log.info("Classification check for Document Class did not pass, hence ALM result will not be returned.");
			result.clear();
		}
		return result;
	}

	/**
	 * Convenience overload with UTF-8 and positional classification both off.
	 */
	public String createFieldExtractor( String identifier, boolean persistent )
	{
		return createFieldExtractor( identifier, false, false, persistent );
	}
	
	@Override
	public String createFieldExtractor( String identifier, boolean useUTF8, boolean usePositionalInformationForClassification, boolean persistent )
	{
		String finalIdentifier = "";
		// Without an identifier, a random UUID is used and the existence checks below are skipped,
		// so a new extractor is always built.
		if ( identifier == null )
		{
			finalIdentifier = UUID.randomUUID().toString();
		}
		else
		{
			// An already registered id is returned as is; the useUTF8, positional and persistent
			// arguments are ignored in this case.
			if ( fieldExtractorRegistry.get( identifier ) != null )
			{
				if (!ObjectUtils.isEmpty(identifier) ) {
					log.info("field extractor with id " + identifier.replaceAll("[\r\n]"," ") + " does already exist");
				}
				return identifier;
			}
			finalIdentifier = identifier;

			// A stored configuration file takes precedence: the extractor is loaded from disk with
			// its saved settings instead of the passed flags.
			if ( resolveInExtractorDir( finalIdentifier + ".fxcfg" ).exists() )
			{
				if (!ObjectUtils.isEmpty(finalIdentifier) ) {
					log.info("field extractor with id " + finalIdentifier.replaceAll("[\r\n]"," ") + " does already exist");
				}
				load( finalIdentifier );
				return finalIdentifier;
			}
		}

		FieldExtractor cppExtractor = new FieldExtractor();
		cppExtractor.setUseUTF8( useUTF8 );
		cppExtractor.setUsePositionalInformationForClassification( usePositionalInformationForClassification );
		try
		{
			// The wrapper gets the base path without extension plus the absolute .xtr path. Either
			// path lookup throws 400 if the identifier resolves outside the extractor directory.
			ManagedFieldExtractor extractor = new ManagedFieldExtractor( cppExtractor, resolveInExtractorDir( finalIdentifier ).getPath(), getExtractorPath( finalIdentifier ).getAbsolutePath() );
			extractor.setPersistent( persistent );
			fieldExtractorRegistry.register( finalIdentifier, extractor );
			if (!ObjectUtils.isEmpty(finalIdentifier) ) {
				log.info( "created field extractor with id " + finalIdentifier.replaceAll("[\r\n]"," ") );
			}
			return finalIdentifier;
		}
		catch ( IOException e )
		{
			// The native extractor is not owned by the registry yet, so it has to be freed here
			// before the 500 is thrown.
			cppExtractor.destroyCppObject();
			log.error( "Unable to create persistent field extractor", e );
			throw new WebApplicationException( 500 );
		}
	}

	/**
	 * Builds a wrapper, reads its stored state, and registers it only if loading succeeds; any
	 * failure frees the native object and becomes a 500.
	 */
	private ManagedFieldExtractor load( String identifier )
	{
		FieldExtractor cppExtractor = new FieldExtractor();
		try
		{
			ManagedFieldExtractor extractor = new ManagedFieldExtractor( cppExtractor, resolveInExtractorDir( identifier ).getPath(), getExtractorPath( identifier ).getAbsolutePath() );
			extractor.load();
			fieldExtractorRegistry.register( identifier, extractor );
			return extractor;
		}
		catch ( Exception e )
		{
			cppExtractor.destroyCppObject();
			if (!ObjectUtils.isEmpty(identifier) ) {
				log.error( "Unable to load extractor " + identifier.replaceAll("[\r\n]"," "), e );
			}
			throw new WebApplicationException( 500 );
		}
	}
	
	@Override
	public void declareFields( String extractorId, List<FieldDeclaration> fields )
	{
        // Also reached for unknown extractors, since getFieldExtractor throws inside the try
        // below.
        if (!ObjectUtils.isEmpty(extractorId) ) {
            log.info("Declaring fields for Project ID : " + extractorId.replaceAll("[\r\n]"," "));
        }
		try {
            // The catch turns every failure, including a missing extractor, into a 500.
            getFieldExtractor(extractorId).setFields(fields);
        }catch ( Exception e )
		{
			log.error( "Unable to store field declaration due to an exception : ", e.getMessage() );
			throw new WebApplicationException( 500 );
		}
	}

	@Override
	public void deleteFieldExtractor( String identifier )
	{
		// The registry destroys the extractor first; the listener is told afterwards with the same
		// identifier.
		if (!ObjectUtils.isEmpty(identifier) ) {
		log.info( "Destroying field extractor " + identifier.replaceAll("[\r\n]"," ") );
		}
		fieldExtractorRegistry.destroy( identifier );
		if ( fieldExtractorListener != null )
		{
			fieldExtractorListener.fieldExtractorDeleted( identifier );
		}
	}

	@Override
	public List<com.velrelin.capture.columbus.ws.ExtractedData> extract( String identifier, DocumentAdapter doc )
	{
	    // The extractor identifier is also used as the project id. With no repository or no such
	    // project, project is null and the classification check is off.
	    ProjectData project = coreRepository != null ? coreRepository.getProject(identifier): null;
		if (null != project ) {
			log.info("Project ID " + identifier.replaceAll("[\r\n]", " ") + " and Project Name from extract -" + ( project != null ? project.getName().replaceAll("[\r\n]"," ") : "empty"));
		}
		ManagedFieldExtractor extractor = getFieldExtractor( identifier );
		
		List<com.velrelin.capture.columbus.ws.ExtractedData> result;

		List<FieldDeclaration> declaredFields = extractor.getFields();
		// Maps field name to declared type; if two declarations share a name, the later one wins.
		Map<String, String> typesByName = new HashMap<String, String>();
		if(!ObjectUtils.isEmpty(declaredFields)){
			for ( FieldDeclaration declaredField: declaredFields)
			{
				log.info("Field Declaration. Name - " + declaredField.getName() + ", Type -" + declaredField.getType());
				typesByName.put( declaredField.getName(), declaredField.getType() );
			}
		}

		// extraction needs to be synchronized since the XTR stream can only be read from at one time
		synchronized ( extractor )
		{
			FieldExtractor cppExtractor = extractor.getItem();
			StdFileInputOutputStream inputStream = null;
			// The XTR stream is opened on first use, cached on the wrapper, and reused by later
			// calls. Learning resets it to null so that the next extract reopens the newly written
			// file.
			if ( extractor.getXtrStream() == null )
			{
				inputStream = new StdFileInputOutputStream( getExtractorPath( identifier ).getAbsolutePath(), false );
				extractor.setXtrStream( inputStream );
			}
			else
			{
				inputStream = extractor.getXtrStream();
			}
			// A native document wrapper is made per call and destroyed in the finally block, even
			// when extract throws.
			WSDocumentAdapter cppDocument = new WSDocumentAdapter( doc, null, cppExtractor.getUseUTF8() );
			try
			{
				List<ExtractedData> ed = cppExtractor.extract( cppDocument, inputStream, false );
				// Conversion happens inside the lock, so native results are destroyed before
				// another thread uses the extractor.
				result = convertAndDestroy( ed, typesByName,project );
			}
			finally
			{
				cppDocument.destroyCppObject();
			}
			
		}
		return result;
	}

	@Override
	public List<com.velrelin.capture.columbus.ws.ExtractedData> extractFromBatch( String identifier, String streamsetId, int docNumber )
	{
		if (!ObjectUtils.isEmpty(identifier) && !ObjectUtils.isEmpty(streamsetId) ) {
			log.info( identifier.replaceAll("[\r\n]"," ") + ": extract from batch " + streamsetId.replaceAll("[\r\n]"," ") );
		}
		List<com.velrelin.capture.columbus.ws.ExtractedData> result;
		ManagedFieldExtractor extractor = getFieldExtractor( identifier );
		// Both lookups run before any lock is taken: an unknown extractor gives 500 and an unknown
		// stream set gives 404.
		ManagedBatchStreamSet streamSet = getStreamSet( streamsetId );

		// the extraction blocks the fields... as getting field data out
		// of the batch stream set does...
		synchronized ( extractor )
		{
			// quite possible that also the batch stream set is used at this point
			// so also synchronize on the batch stream set
			synchronized ( streamSet )
			{
				streamSet.prepareRead();
				BatchStreamSet cppStreamSet = streamSet.getItem();
				
				FieldExtractor cppExtractor = extractor.getItem();
				
				// An extractor stays connected to one stream set between calls, and the wrapper
				// records which one. A request for a different set disconnects the old one first.
				if ( extractor.getConnectedStreamSetId() != null && !extractor.getConnectedStreamSetId().equals( streamsetId ) )
				{
					log.info( "Disconnecting previous extractor" );
					cppExtractor.disconnect();
				}
				
				// hookup if this is the first request after the restart
				// or if a new stream set arrives
				if ( extractor.getConnectedStreamSetId() == null || !extractor.getConnectedStreamSetId().equals( streamsetId ) )
				{
					// apply the field declaration to the stream set
					cppStreamSet.declareFields( extractor.getFieldDeclaration() );
					
					// apply extractor for hookup or use existing one
					if ( extractor.getXtrStream() == null )
					{
						File xtrFile = getExtractorPath( identifier );
						if ( xtrFile.exists() )
						{
							if (!ObjectUtils.isEmpty(identifier) ) {
								log.info( identifier.replaceAll("[\r\n]"," ") + ": connecting extractor file to batch." );
							}
							StdFileInputOutputStream inputStream = new StdFileInputOutputStream( xtrFile.getAbsolutePath(), false );
							cppStreamSet.setStreamXTR( inputStream );
							extractor.setXtrStream( inputStream );
						}
						else
						{
							if (!ObjectUtils.isEmpty(identifier) ) {
								log.error( identifier.replaceAll("[\r\n]"," ") + ": no extractor file available." );
							}
						}
					}
					
					// hook up to the stream set & check state
					if ( !cppExtractor.connect( cppStreamSet ) )
					{
						if (!ObjectUtils.isEmpty(streamsetId) ) {
							log.error( "Unable to connect to stream set " + streamsetId.replaceAll("[\r\n]"," ")  );
						}
						// The connected id is left unchanged on failure, so the next request tries
						// to connect again.
						return new ArrayList<com.velrelin.capture.columbus.ws.ExtractedData>();
					}
					extractor.setConnectedStreamSetId( streamsetId );
				}
				// do the extraction
				List<ExtractedData> cppExtractedData = cppExtractor.extract( docNumber, false );
				// Uses the batch conversion, so no field type check or classification check
				// applies here.
				result = convertAndDestroy( cppExtractedData );
			}
		}
		return result;
	}

	public ManagedItemRegistry<BatchStreamSet> getBatchStreamSetRegistry()
	{
		return batchStreamSetRegistry;
	}

	public String getDataDirectory()
	{
		return dataDirectory;
	}

	@Override
	public List<FieldDeclaration> getDeclaredFields( String identifier )
	{
		ManagedFieldExtractor extractor = getFieldExtractor( identifier );
		return extractor.getFields();
	}

	/**
	 * Unlike most lookups, this never throws for an unknown extractor. It returns true only when
	 * the extractor is registered or loadable and its .xtr file exists.
	 */
	public boolean existsExtractor( String identifier )
	{
		ManagedFieldExtractor item = getFieldExtractor( identifier, false );
		if ( item != null )
		{
			synchronized ( item )
			{
				// Checked under the extractor lock, the same lock that learning holds while it
				// writes the file.
				return getExtractorPath( identifier ).exists();
			}
		}
		return false;
	}
	
	@Override
	public Response getExtractor( String identifier, String fileName ) throws IOException
	{
		// Download name rules: null becomes identifier + ".xtr", "model" becomes "model.xtr", and
		// "a.xtr" is kept.
		if ( fileName == null )
		{
			fileName = identifier + ".xtr";
		}
		if ( !fileName.endsWith( ".xtr" ) )
		{
			fileName += ".xtr";
		}
		// An unknown extractor fails here with 500 before the file check; a missing .xtr file
		// gives 404.
		synchronized ( getFieldExtractor( identifier ) )
		{
			File xtrFile = getExtractorPath( identifier );
			if ( xtrFile.exists() )
			{
				return Response.ok( xtrFile ).type( "application/octet-stream" ).header( "Content-Disposition", "attachment; filename=\"" + fileName  + "\"" ).build();
			}
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}
	
	
	private File getExtractorPath( String identifier )
	{
		return resolveInExtractorDir( identifier + ".xtr" );
	}

	/**
	 * The canonical path must lie strictly inside the base directory. For example, "../x.xtr", or
	 * a name that resolves to the directory itself, fails with 400, as does any canonicalization
	 * error.
	 */
	private File resolveInExtractorDir( String name )
	{
		File base = new File( xtrDir );
		File file = new File( base, name );
		try
		{
			String basePath = base.getCanonicalPath();
			if ( !file.getCanonicalPath().startsWith( basePath + File.separator ) )
			{
				throw new WebApplicationException( 400 );
			}
		}
		catch ( IOException e )
		{
			throw new WebApplicationException( 400 );
		}
		return file;
	}
	
	private ManagedFieldExtractor getFieldExtractor( String identifier )
	{
		return getFieldExtractor( identifier, true );
	}

	/**
	 * tryToCreate only chooses between returning null and throwing a 500; nothing is created here,
	 * only loaded from an existing .fxcfg file.
	 */
	public ManagedFieldExtractor getFieldExtractor( String identifier, boolean tryToCreate )
	{
		ManagedFieldExtractor extractor = (ManagedFieldExtractor)fieldExtractorRegistry.get( identifier );
		if ( extractor == null )
		{
			if ( resolveInExtractorDir( identifier + ".fxcfg" ).exists() )
			{
				extractor = load( identifier );
			}
			// fail if the extractor is required but could not be found or loaded
			if ( extractor == null && tryToCreate )
			{
				throw new WebApplicationException(  "Could not create Extractor.", Response.Status.INTERNAL_SERVER_ERROR );
			}
		}
		return extractor;
	}

	public ManagedItemRegistry<FieldExtractor> getFieldExtractorRegistry()
	{
		return fieldExtractorRegistry;
	}

	private ManagedBatchStreamSet getStreamSet( String identifier )
	{
		ManagedBatchStreamSet streamSet = (ManagedBatchStreamSet)batchStreamSetRegistry.get( identifier );
		if ( streamSet == null )
		{
			throw new WebApplicationException( 404 );
		}
		return streamSet;
	}

	/**
	 * A failed native initialization is only logged, and setup continues. The result of mkdirs is
	 * not checked, so an existing directory is fine.
	 */
	public void initialize()
	{
		if ( !FieldExtractor.initialize() )
		{
			log.fatal( "Initialization of field extractor failed." );
		}
		xtrDir = dataDirectory + DIR_EXTRACTOR;
		File fxcfg = new File( xtrDir );
		fxcfg.mkdirs();
	}
	

	@Override
	public int learn( String identifier, boolean clearSamples, List<DocumentAdapter> documents )
	{
		return learn( identifier, clearSamples, documents, false );
	}

	/**
	 * Trains a fresh native extractor rather than the registered one, copying the declared fields
	 * and the UTF-8 and positional flags. Every native object is collected in cppGarbage and freed
	 * in the finally block.
	 */
	private int learn( String identifier, boolean clearSamples, List<DocumentAdapter> documents, boolean isRelearn )
	{
		ManagedFieldExtractor extractor = getFieldExtractor( identifier );
		
		int result;
		StdFileInputOutputStream outputStream = null;
		CppGarbage cppGarbage = new CppGarbage();
		synchronized ( extractor )
		{
			try
			{
				FieldExtractor cppExtractor = new FieldExtractor();
				cppGarbage.add( cppExtractor );
				WSFieldDeclarationAdapter declarations = new WSFieldDeclarationAdapter( extractor.getFields() );
				cppGarbage.add( declarations );
				cppExtractor.declareFields( declarations );
				cppExtractor.setUsePositionalInformationForClassification(extractor.getItem().getUsePositionalInformationForClassification());
				cppExtractor.setUseUTF8( extractor.getItem().getUseUTF8() );
				FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( extractor.getFields() );

				List<com.velrelin.capture.columbus.DocumentAdapter> cppAdapters = new ArrayList<com.velrelin.capture.columbus.DocumentAdapter>();
				for( DocumentAdapter document: documents )
				{
					// One input document may expand into several native adapters, and all of them
					// are kept for learning and for cleanup.
					List<? extends com.velrelin.capture.columbus.DocumentAdapter> adapters = WSDocumentAdapter.prepareForLearning( document, fieldDeclarationSet, cppExtractor );
					for( com.velrelin.capture.columbus.DocumentAdapter adapter: adapters )
					{
						cppAdapters.add( adapter );
						cppGarbage.add( adapter );
					}
				}
				outputStream = new StdFileInputOutputStream( getExtractorPath( identifier ).getAbsolutePath(), !isRelearn );
				cppGarbage.add( outputStream );
				// Drops the cached read stream before the file is rewritten, so extract reopens
				// the new model afterwards.
				extractor.setXtrStream( null );

				// If learn throws, the listener and the instance renewal are skipped; the finally
				// block still closes the stream and frees the objects.
				result = cppExtractor.learn( cppAdapters, outputStream );
				if ( fieldExtractorListener != null )
				{
					fieldExtractorListener.fieldExtractorLearned( identifier );
				}
				
				extractor.newExtractorInstance();
			}
			finally
			{
				if ( outputStream != null )
				{
					outputStream.close();
				}
				cppGarbage.destroyObjects();
			}
		}
		return result;
	}

	@Override
	public int learnFromBatch( String extractorId, String streamSetId, boolean clearSample )
	{
		log.info("Learning process invoked in learnFromBatch Method.");
		// The project is looked up by stream set id here, whereas extract looks it up by extractor
		// id.
		ProjectData project = coreRepository.getProject(streamSetId);
		String projectName = "";
        if (!ObjectUtils.isEmpty(project)) {
        	projectName = project.getName();
        }
		if (!ObjectUtils.isEmpty(projectName) ) {
		   log.info("Learning process started for project - " + HtmlUtils.htmlEscape(projectName.replaceAll("[\r\n]", " ")) + " at: " + new Date() );
		}
		// Passes the caller's clearSample flag with relearn mode off.
		int dataCount = learnFromBatch(extractorId, streamSetId, clearSample, false);
        if (!ObjectUtils.isEmpty(projectName) ) {
            log.info("Learning process ended for project - " + HtmlUtils.htmlEscape(projectName.replaceAll("[\r\n]", " ")) + " at: " + new Date() );
        }

        return dataCount;
	}

	/**
	 * Trains a fresh native extractor by connecting it to the stream set. The log reports the
	 * return value as the number of classes learned. The lock order, extractor first and stream
	 * set second, matches extractFromBatch.
	 */
	private int learnFromBatch( String extractorId, String streamSetId, boolean clearSample, boolean isRelearn)
	{
		if (!ObjectUtils.isEmpty(extractorId) && !ObjectUtils.isEmpty(streamSetId) ) {
			log.info( "Learning of extractor " + extractorId.replaceAll("[\r\n]"," ") + " from batch " + streamSetId.replaceAll("[\r\n]"," ") + " relern mode : " + clearSample );
		}
		ManagedFieldExtractor extractor = getFieldExtractor( extractorId );
		ManagedBatchStreamSet streamSet = getStreamSet( streamSetId );
		
		CppGarbage cppGarbage = new CppGarbage();
		
		int result = 0;
		
		// lock field extractor & underlying stream set
		synchronized ( extractor )
		{
			synchronized ( streamSet )
			{
				streamSet.prepareRead();
				FieldExtractor cppExtractor = new FieldExtractor();
				cppGarbage.add( cppExtractor );

				WSFieldDeclarationAdapter declarations = new WSFieldDeclarationAdapter( extractor.getFields() );
				cppGarbage.add( declarations );
				
				cppExtractor.declareFields(declarations);
				cppExtractor.setUsePositionalInformationForClassification(extractor.getItem().getUsePositionalInformationForClassification());
				cppExtractor.setUseUTF8( extractor.getItem().getUseUTF8() );

				BatchStreamSet cppStreamSet = streamSet.getItem();
				cppStreamSet.declareFields(  extractor.getFieldDeclaration() );
				log.info("Create extractor stream" );
				// The new .xtr output stream is attached to the stream set and detached again in
				// the finally block.
				StdFileInputOutputStream outputStream = new StdFileInputOutputStream( getExtractorPath( extractorId ).getAbsolutePath(), true );
				cppGarbage.add( outputStream );
				cppStreamSet.setStreamXTR( outputStream );
				
				extractor.setXtrStream(null);
				try
				{
					// hookup field extractor
					if ( !cppExtractor.connect( cppStreamSet ) )
					{
						if (!ObjectUtils.isEmpty(extractorId) && !ObjectUtils.isEmpty(streamSetId) ) {
							log.error( "Unable to connect field extractor " + extractorId.replaceAll("[\r\n]"," ")  + " to stream set " + streamSetId.replaceAll("[\r\n]"," ") );
						}
						// The finally block still closes the stream, frees the native objects and
						// detaches the stream.
						throw new WebApplicationException( 500 );
					}
					if (!ObjectUtils.isEmpty(extractorId) ) {
						log.info( extractorId.replaceAll("[\r\n]"," ") + ": stream set connected" );
					}
					// learn
					result = cppExtractor.learn( clearSample );
					if (!ObjectUtils.isEmpty(extractorId) ) {
						log.info( extractorId.replaceAll("[\r\n]"," ") + ": " + result + " classes learned" );
					}
					// finalize
					cppExtractor.finalizeExtractor();
					cppExtractor.disconnect();
					
					streamSet.setUsedForLearning( true );
					if ( fieldExtractorListener != null )
					{
						fieldExtractorListener.fieldExtractorLearned( extractorId );
					}
					
					// Renewed only after a successful learn, so a failed run leaves the current
					// instance in place.
					extractor.newExtractorInstance();
				}
				finally
				{
					outputStream.close();
					cppGarbage.destroyObjects();
					cppStreamSet.setStreamXTR( null );
				}
			}
		}
		return result;
	}

	@Override
	public Response putExtractor( String identifier, List<Attachment> attachments )
	{
		// The upload is written to the .xtr path, which goes through the same directory
		// containment check.
		return WSUtil.putFile( getExtractorPath( identifier ), attachments );
	}

	public void setBatchStreamSetRegistry( ManagedItemRegistry<BatchStreamSet> batchStreamSetRegistry )
	{
		this.batchStreamSetRegistry = batchStreamSetRegistry;
	}

	public void setDataDirectory( String dataDirectory )
	{
		this.dataDirectory = dataDirectory;
	}

	public void setFieldExtractorRegistry( ManagedItemRegistry<FieldExtractor> fieldExtractorRegistry )
	{
		this.fieldExtractorRegistry = fieldExtractorRegistry;
	}
	
	@Override
	public int relearnFromBatch(String extractorId, String streamsetId)
	{
		log.info("Learning process invoked in relearnFromBatch Method.");
		ProjectData project = coreRepository.getProject(streamsetId);
		String projectName = "";
		if (!ObjectUtils.isEmpty(project)) {
		    projectName = project.getName();
		}
        log.info("Learning process started for project:" + HtmlUtils.htmlEscape(projectName.replaceAll("[\r\n]"," ")) + " at "+ new Date());
        // Relearn mode with clearSample false; the project is again found by stream set id.
        int dataCount = learnFromBatch(extractorId, streamsetId, false, true);
        log.info("Learning process ended for project:" + HtmlUtils.htmlEscape(projectName.replaceAll("[\r\n]"," ")) + " at "+ new Date());
        return dataCount;
	}

	@Override
	public int relearn( String identifier, List<DocumentAdapter> documents )
	{
		// Relearning always clears samples and uses relearn mode.
		return learn( identifier, true, documents, true );
	}

	@Override
	public void checkFieldExtractor( String identifier )
	{
		// Only the lookup matters: an unknown extractor with no .fxcfg file throws 500.
		getFieldExtractor( identifier );
		
	}

	@Override
	public boolean getUsePositionalInformationForClassification(String identifier)
	{
		return getFieldExtractor( identifier ).getItem().getUsePositionalInformationForClassification();
	}

	@Override
	public void setUsePositionalInformationForClassification(String identifier, boolean usePositionalInformationForClassification) {
		// The flag changes on the live native instance first; if save then fails, the change stays
		// in memory and a 500 is returned.
		getFieldExtractor( identifier ).getItem().setUsePositionalInformationForClassification(usePositionalInformationForClassification);
		if ( getFieldExtractor( identifier ).isPersistent() )
		{
			try
			{
				getFieldExtractor( identifier ).save();
			}
			catch ( Exception e )
			{
				log.error( "Unable to store extractor configuration due to exception :", e );
				throw new WebApplicationException( 500 );
			}
		}

	}

	@Override
	public List<com.velrelin.capture.columbus.ws.ExtractedData> extractPos( String identifier, List<Attachment> parts )
	{
		DocumentAdapter cppDocument;
		Attachment p = parts.get( 0 );
		DataHandler dataHandler = parts.get( 0 ).getDataHandler();
		byte[] bytes;
		try
		{
			InputStream is = dataHandler.getInputStream();
			bytes = IOUtils.toByteArray( is );
			is.close();
		}
		catch( Exception e )
		{
			log.error( "Unable to parse pos file", e );
			throw new WebApplicationException( 500 );
		}
		
		String fileName = p.getContentDisposition().getParameter( "filename" );
		cppDocument = PosFileParser.parse( new String( bytes ) );
		// A document with no words is refused with status 510 before extraction is attempted.
		if ( cppDocument.getWords().size() == 0 )
		{
			log.warn( "Attempt to pass empty or invalid document for extraction: " + fileName );
			throw new WebApplicationException( 510 );
		}
		if ( fileName != null )
		{
			cppDocument.setFileName( fileName );
		}
		return extract( identifier, cppDocument );
	}

	@Override
	public List<List<WordInfo>> locateTarget( String identifier, String fieldValue, String fieldType, DocumentAdapter document )
	{
		ManagedFieldExtractor extractor = getFieldExtractor( identifier );
		synchronized ( extractor )
		{
			WSDocumentAdapter cppDocument = null;
			CppGarbage cppGarbage = new CppGarbage(  );
			try
			{
				cppDocument = new WSDocumentAdapter( document, null, extractor.getItem().getUseUTF8() );
				cppGarbage.add( cppDocument );
				synchronized ( extractor )
				{
					return extractor.locateTarget( cppDocument, fieldValue, fieldType );
				}
			}
			finally
			{
				cppGarbage.destroyObjects();
			}
		}
	}
	public FieldExtractorListener getFieldExtractorListener()
	{
		return fieldExtractorListener;
	}

	public void setFieldExtractorListener( FieldExtractorListener fieldExtractorListener )
	{
		this.fieldExtractorListener = fieldExtractorListener;
	}

	@Override
	public void checkExtractor( String identifier ) throws IOException
	{
		synchronized( getFieldExtractor( identifier ) )
		{
			if ( !getExtractorPath( identifier ).exists() )
			{
				throw new WebApplicationException( 404 );
			}
		}
	}

	@Override
	public boolean getUseUTF8( String identifier ) {
		return getFieldExtractor( identifier ).getItem().getUseUTF8();
	}

	@Override
	public void setUseUTF8( String identifier, boolean useUTF8 ) {
		// Same pattern as the positional flag: applied in memory first, then saved only for
		// persistent extractors, with only IOException mapped to 500.
		getFieldExtractor( identifier ).getItem().setUseUTF8( useUTF8 );
		if ( getFieldExtractor( identifier ).isPersistent() )
		{
			try
			{
				getFieldExtractor( identifier ).save();
			}
			catch ( IOException e )
			{
				log.error( "Unable to store extractor configuration.", e );
				throw new WebApplicationException( 500 );
			}
		}

	}

	public CoreRepository getCoreRepository() {
		return coreRepository;
	}

	public void setCoreRepository(CoreRepository coreRepository) {
		this.coreRepository = coreRepository;
	}

}
