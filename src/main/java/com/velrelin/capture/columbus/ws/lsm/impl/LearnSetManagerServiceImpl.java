/*
 * Manages learn sets: projects, document classes, and training documents with page images,
 * positional text (pos) and field values, plus test sets, training, consistency checks and export,
 * all stored through a LearnSetRepository. Uploaded attachments are wrapped as UploadedData and
 * routed by type: images go to conversion, pos text is stored, and ival or json files become field
 * values. TIFF images without pos are sent to the OCR service, and results come back through
 * OCRResultHandler, whose job key encodes project, class and document. Learning rebuilds a batch
 * stream set from training documents that have fields and available pos, then asks the field
 * extractor service to learn from it; checks use that extractor or temporary native extractors
 * freed through CppGarbage. Test sets and background zip imports live only in in-memory maps keyed
 * by random ids, and errors surface as WebApplicationException with an HTTP status, 404 for
 * anything missing.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import com.velrelin.capture.columbus.CppGarbage;
import com.velrelin.capture.columbus.FieldExtractor;
import com.velrelin.capture.columbus.LocateTargetRequest;
import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.DocumentAdapter;
import com.velrelin.capture.columbus.ws.ExtractedData;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.WordInfo;
import com.velrelin.capture.columbus.ws.impl.BatchStreamSetServiceImpl;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;
import com.velrelin.capture.columbus.ws.impl.FieldExtractorListener;
import com.velrelin.capture.columbus.ws.impl.FieldExtractorServiceImpl;
import com.velrelin.capture.columbus.ws.impl.ManagedBatchStreamSet;
import com.velrelin.capture.columbus.ws.impl.ManagedFieldExtractor;
import com.velrelin.capture.columbus.ws.impl.ManagedItem;
import com.velrelin.capture.columbus.ws.impl.ManagedItemRegistry;
import com.velrelin.capture.columbus.ws.impl.WSDocumentAdapter;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.DocumentImportStatus;
import com.velrelin.capture.columbus.ws.lsm.DocumentUploadStatus;
import com.velrelin.capture.columbus.ws.lsm.ExtendedClassFieldStatistics;
import com.velrelin.capture.columbus.ws.lsm.FieldLocations;
import com.velrelin.capture.columbus.ws.lsm.FieldStatistics;
import com.velrelin.capture.columbus.ws.lsm.LearnSetManagerService;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentIncident;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.TrainingSetCheckResult;
import com.velrelin.capture.columbus.ws.lsm.export.LearnSetWriter;
import com.velrelin.capture.columbus.ws.lsm.repository.LearnSetRepository;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.testdoc.DirectoryTestDocumentSource;
import com.velrelin.capture.columbus.ws.lsm.testdoc.TemporaryTestDocumentSource;
import com.velrelin.capture.columbus.ws.lsm.testdoc.TestDocumentSource;
import com.velrelin.capture.columbus.ws.lsm.util.ImageUtils;
import com.velrelin.capture.columbus.ws.lsm.util.PdfUtils;
import com.velrelin.capture.columbus.ws.lsm.util.ValidatorPropertiesResult;
import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;
import com.velrelin.capture.columbus.ws.ocr.service.OCRService;
import com.velrelin.capture.columbus.ws.ocr.service.OCRServiceListener;
import com.velrelin.capture.columbus.ws.tool.FieldValueNormalizer;
import com.velrelin.capture.columbus.ws.tool.FileGarbage;
import com.velrelin.capture.columbus.ws.tool.IvalFileParser;
import com.velrelin.capture.columbus.ws.tool.PosFileParser;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldValueReader;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkOcrFileConverter;
import com.velrelin.capturems.base.data.DataRepositoryException;
import com.velrelin.capturems.base.data.NoTransactionSupport;
import com.velrelin.capturems.base.data.TransactionSupport;
import com.velrelin.capturems.base.utility.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.util.Pair;

import javax.activation.DataHandler;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StreamUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Configured through setters. setLearnSetRepository, setFieldExtractorService and setOcrService
 * also wire transaction support and listeners, so these dependencies must go through those setters
 * rather than direct field assignment.
 */
public class LearnSetManagerServiceImpl implements LearnSetManagerService
{
	
	private static final Logger log = LogManager.getLogger( LearnSetManagerServiceImpl.class );
	/**
	 * Prefix of OCR job keys built in submitToOCRService. OCRResultHandler ignores finished jobs
	 * whose key lacks it, so only training-document jobs update the repository.
	 */
	static final String PREFIX_OCR_TRAINING = "TR_";
	
	private BatchStreamSetServiceImpl batchStreamSetService;
	private FieldExtractorServiceImpl fieldExtractorService;
	private LearnSetRepository learnSetRepository;
	/**
	 * Starts as a no-op implementation. setLearnSetRepository replaces it with the repository
	 * itself when that repository implements TransactionSupport, so the start, commit and rollback
	 * calls in this class always have a target.
	 */
	private TransactionSupport learnSetRepositoryTransaction = new NoTransactionSupport();
	/**
	 * Base directory for scratch files. Most methods append "/tmp/" to it for PDF and TIFF
	 * conversion, export zips and import zips.
	 */
	private String dataDirectory = System.getProperty( "java.io.tmpdir" );
	/**
	 * Holds test sets keyed by the UUID returned from createTestSet. They exist only in this
	 * registry and are removed by deleteTestDocumentSet.
	 */
	private ManagedItemRegistry< TestDocumentSource> testDocumentSources = new ManagedItemRegistry< TestDocumentSource>();
	private OCRService ocrService;
	/**
	 * Maps an export format name to a LearnSetWriter class. downloadTrainingSet creates a new
	 * writer instance for each download and uses the key "default" when no format is given.
	 */
	private Map< String, Class< ? extends LearnSetWriter>> learnSetWriters = new HashMap< String, Class< ? extends LearnSetWriter>>();

	/**
	 * Wrapped as synchronized because request threads put, read and remove upload entries
	 * concurrently, and cleanUpTrainingSetImportResults iterates over it. Keys are the upload ids
	 * returned by startTrainingSetUpload.
	 */
	private Map< String, TrainingSetImportProcess> trainingSetImportProcessMap = Collections
			.synchronizedMap( new HashMap< String, TrainingSetImportProcess>() );

	/**
	 * One uploaded file: its bytes, a type key (a lowercase extension such as "tif", "pdf", "zip"
	 * or "pos", or a detected type) and the byte order mark found at its start. The no-argument
	 * constructor serves entries unpacked from zip archives, whose fields createTestSet fills
	 * directly.
	 */
	private static class UploadedData
	{
		String type;
		String filename;
		byte [] data;
		ByteOrderMark bom = ByteOrderMark.UTF_8;

		public UploadedData()
		{
		}

		/**
		 * Takes the type from the filename extension only when it has 3 or 4 characters. For
		 * example, "Scan.TIFF" gives "tif" and "a.pdf" gives "pdf". A two-character extension such
		 * as ".gz", or a missing filename, leaves type null so that content detection decides.
		 */
		public UploadedData( Attachment attachment ) throws IOException
		{
			filename = attachment.getContentDisposition().getParameter( "filename" );
			if( filename != null )
			{
				String extension = FilenameUtils.getExtension( filename );
				if( extension != null && extension.length() >= 3 && extension.length() <= 4 )
				{
					type = extension.toLowerCase();
					if( type.equals( "tiff" ) )
						type = "tif";
				}
			}
			DataHandler dataHandler = attachment.getDataHandler();
			// Reading through BOMInputStream with include set to false removes any UTF-8, UTF-16
			// or UTF-32 byte order mark from data and records which one it was. Pos text can then
			// be decoded with the matching charset; when no mark is present, bom keeps its UTF-8
			// default.
			try( BOMInputStream in = new BOMInputStream( dataHandler.getInputStream(), false, ByteOrderMark.UTF_8,
					ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE ) )
			{
				if( in.hasBOM() )
					bom = in.getBOM();
				data = StreamUtils.copyToByteArray( in );
			}

			// If detection also yields null, toUploadedData drops this attachment with a warning.
			if( this.type == null ) // type could not be determined from the file name, detect it from the content
				this.type = FileTypeDetector.detectFileType( this.data );
		}

		public byte [] getData()
		{
			return data;
		}

		public String getFilename()
		{
			return filename;
		}

		public String getType()
		{
			return type;
		}

		public ByteOrderMark getBOM()
		{
			return bom;
		}
	}

	/**
	 * Receives OCR completion callbacks for keys of the form "TR_<projectId>_<classId>_<docId>"
	 * built by submitToOCRService. setOcrService registers a new instance each time it is called.
	 */
	private class OCRResultHandler implements OCRServiceListener
	{
		@Override
		public void ocrFailed( String documentKey )
		{
			if( documentKey.startsWith( PREFIX_OCR_TRAINING ) )
			{
				// Splitting on "_" into at most 4 tokens keeps underscores of the last part inside
				// the document id. For example, "TR_p1_3_doc_a" gives ["TR", "p1", "3", "doc_a"],
				// and the class token is trimmed before parsing.
				String args[] = StringUtils.split( documentKey, "_", 4 );
				// A failed job only marks the document's pos status as failed; its images and pos
				// data are left as they were.
				learnSetRepository.updateTrainingDocumentPosStatus( args[1], Integer.parseInt( args[2].trim() ), args[3],
						TrainingDocumentMetaData.POS_STATUS_FAILED );
			}
		}

		@Override
		public void ocrSucceeded( String documentKey, OCRResult result )
		{
			if( documentKey.startsWith( PREFIX_OCR_TRAINING ) )
			{
				String args[] = StringUtils.split( documentKey, "_", 4 );
				// On success, the normalized image and pos data are stored under the decoded
				// project, class and document ids.
				storeTrainingDocumentOcrResult( args[1], Integer.parseInt( args[2].trim() ), args[3], result );
			}
		}
	}

	@Override
	public TrainingSetCheckResult checkAll( String projectId )
	{
		TrainingSetCheckResult result = new TrainingSetCheckResult();
		List< DocumentClass> documentClassList = this.learnSetRepository.getDocumentClasses( projectId );
		TrainingSetCheckResult fieldTargetResult = this.checkFieldTargets( projectId, documentClassList );

		List< TrainingDocumentIncident> listIncidents = fieldTargetResult.getIncidents();

		result.setFieldStatistics( fieldTargetResult.getFieldStatistics() );

		// Self-extraction incidents are appended to the list owned by fieldTargetResult, so both
		// checks end up in one list before sorting. This step may train the project first through
		// ensureProjectLearned.
		listIncidents.addAll( this.checkSelfExtraction( projectId, documentClassList ) );

		final Map< Integer, String> classNames = new HashMap< Integer, String>();

		for( DocumentClass documentClass : documentClassList )
		{
			classNames.put( documentClass.getId(), documentClass.getName() );
		}

		// Orders incidents by document class name, ignoring case, and falls back to
		// TrainingDocumentIncident's natural order within one class. For example, incidents of
		// classes "beta" and "Alpha" put Alpha's first.
		Collections.sort( listIncidents, new Comparator< TrainingDocumentIncident>()
		{
			@Override
			public int compare( TrainingDocumentIncident one, TrainingDocumentIncident other )
			{
				if( one.getClassId() != other.getClassId() )
				{
					return classNames.get( one.getClassId() ).compareToIgnoreCase( classNames.get( other.getClassId() ) );
				}
				else
				{
					return one.compareTo( other );
				}
			}
		} );

		result.setIncidents( listIncidents );

		return result;

	}

	@Override
	public List< TrainingDocumentIncident> checkAll( String projectId, int docClassId, String docId )
	{
		List< TrainingDocumentIncident> listIncidents = this.checkFieldTargets( projectId, docClassId, docId );
		listIncidents.addAll( this.checkSelfExtraction( projectId, docClassId, docId ) );
		Collections.sort( listIncidents );
		return listIncidents;
	}

	/**
	 * Per-document target check: asks the extractor to locate each stored field value among the
	 * document's words. Returns a map from declaration to a located flag and adds a
	 * "field_target"/"not_found" incident for each value that was not found. The map is empty when
	 * the document has no values, no pos data or no words.
	 */
	private Map< FieldDeclaration, Boolean> checkFieldTargets( FieldExtractor extractor, FieldDeclarationSet fieldDeclarationSet,
			String projectId, int docClassId, TrainingDocumentMetaData documentMetaData, int docNr,
			List< TrainingDocumentIncident> listIncidents )
	{
		// get field info list for this document
		List< FieldInfo> documentFields = this.learnSetRepository.getTrainingDocumentFields( projectId, docClassId,
				documentMetaData.getId() );
		String posData = this.learnSetRepository.getTrainingDocumentPos( projectId, docClassId, documentMetaData.getId() );
		Map< FieldDeclaration, Boolean> fieldDeclarationValid = new HashMap< FieldDeclaration, Boolean>();

		// Documents without stored values or without pos data are skipped without an incident, so
		// they add nothing to the statistics.
		if( documentFields.size() > 0 && posData != null )
		{
			// Stored pos text may be in the comma-separated OCR format, so tryConvertOcrToPos
			// converts it before parsing, as at every other parse site in this class.
			DocumentAdapter document = PosFileParser.parse( tryConvertOcrToPos( posData ) );

			if( document.getWords().size() > 0 )
			{
				// normalize field content
				document.setFields( normalizeFieldValues( fieldDeclarationSet, documentFields, null, -1 ) );

				log.debug( "checking document " + projectId.replaceAll( "[\\r\\n]", " " ) + "|" + docClassId + "|"
						+ documentMetaData.getId().replaceAll( "[\\r\\n]", " " ) );

				// prepare list of locate target requests
				List< LocateTargetRequest> requests = new ArrayList< LocateTargetRequest>();
				List< FieldDeclaration> declarations = new ArrayList< FieldDeclaration>();

				for( FieldInfo fieldInfo : documentFields )
				{
					FieldDeclaration declaration = fieldDeclarationSet.get( fieldInfo.getFieldId() );
					// The company field carries the class id rather than text printed on the page,
					// so it is never located. Values of undeclared field ids are skipped as well.
					if( declaration == null || StringUtils.equals( declaration.getConstant(), "COMPANY" ) )
						continue;

					// A value not allowed for the declared type is logged and skipped, so it gets
					// neither a request nor an incident.
					if( !FieldDeclaration.checkValueAllowed( fieldInfo.getValue(), declaration.getType() ) )
					{
						log.warn( "Illegal value for type " + declaration.getType().replaceAll( "[\\r\\n]", " " ) + ": "
								+ fieldInfo.getValue().replaceAll( "[\\r\\n]", " " ) );
						continue;
					}

					// declarations and requests grow together, so index i refers to the same field
					// in both lists in the result loop below.
					declarations.add( declaration );

					if( !ObjectUtils.isEmpty( fieldInfo.getValue() ) && !ObjectUtils.isEmpty( declaration.getType() ) )
					{
						log.debug( "request target locations for " + fieldInfo.getValue().replaceAll( "[\\r\\n]", " " ) + " "
								+ declaration.getType().replaceAll( "[\\r\\n]", " " ) );
					}

					requests.add( new LocateTargetRequest( fieldInfo.getValue(), declaration.getType() ) );
				}

				// native objects are released through the garbage collector below
				CppGarbage garbage = new CppGarbage();
				// The wrapper and the extractor's result are native objects.
				// garbage.destroyObjects() frees them in the finally block even when locateTargets
				// throws.
				WSDocumentAdapter document2 = new WSDocumentAdapter( document, fieldDeclarationSet, extractor.getUseUTF8() );
				garbage.add( document2 );

				try
				{
					// locateTargets fills each request's result in place. The returned adapter is
					// kept only so that it can be released.
					com.velrelin.capture.columbus.DocumentAdapter target = extractor.locateTargets( document2,
							requests.toArray( new LocateTargetRequest [requests.size()] ) );

					garbage.add( target );

					for( int i = 0; i < requests.size(); ++i )
					{
						// An empty result means the value was found nowhere in the document's
						// words. The incident's arguments are the field name, the searched value
						// and the field type.
						if( requests.get( i ).getResult().size() == 0 )
						{
							FieldDeclaration fieldDeclaration = declarations.get( i );

							listIncidents.add( new TrainingDocumentIncident( projectId, docClassId, documentMetaData.getId(),
									documentMetaData.getFilename(), docNr,
									"field_target", "not_found",
									new String [] { fieldDeclaration.getName(), requests.get( i ).getFieldValue(),
											fieldDeclaration.getType() } ) );
							// The map is keyed by declaration, so when the same field has two
							// values on one document, the later value's outcome replaces the
							// earlier one.
							fieldDeclarationValid.put( declarations.get( i ), false );
						}
						else
						{
							fieldDeclarationValid.put( declarations.get( i ), true );
						}
					}
				}
				finally
				{
					garbage.destroyObjects();
				}
			}
		}
		return fieldDeclarationValid;
	}

	@Override
	public TrainingSetCheckResult checkFieldTargets( String projectId )
	{
		// get document class list
		List< DocumentClass> documentClassList = this.learnSetRepository.getDocumentClasses( projectId );

		return this.checkFieldTargets( projectId, documentClassList );
	}

	@Override
	public List< TrainingDocumentIncident> checkFieldTargets( String projectId, int docClassId, String docId )
	{
		// get the project
		Project project = checkNotNull( this.getProject( projectId ) );

		List< TrainingDocumentIncident> listIncidents = new ArrayList< TrainingDocumentIncident>();

		CppGarbage garbage = new CppGarbage();

		try
		{
			FieldExtractor tmpExtractor = new FieldExtractor();
			tmpExtractor.setUseUTF8( project.isUseUTF8() );
			garbage.add( tmpExtractor );

			// cache fields for project
			List< FieldDeclaration> declaredFields = this.getProjectFields( projectId );
			// Without declared fields there is nothing to locate, so an empty list is returned;
			// the finally block still frees the extractor.
			if( declaredFields.size() == 0 )
				return listIncidents;

			// get field declaration set
			FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );

			TrainingDocumentMetaData documentMetaData = this.learnSetRepository.getTrainingDocument( projectId, docClassId,
					docId );

			this.checkFieldTargets( tmpExtractor, fieldDeclarationSet, projectId, docClassId, documentMetaData, -1,
					listIncidents );

		}
		finally
		{
			garbage.destroyObjects();
		}

		return listIncidents;
	}

	/**
	 * Walks every class and every training document that has fields and available pos, collecting
	 * incidents. Per class and field it counts the values checked (numValues) and the values
	 * located (numValuesLocated). For example, field 4 located on 2 of 3 documents of class 7
	 * yields numValues 3 and numValuesLocated 2 for the pair (7, 4).
	 */
	private TrainingSetCheckResult checkFieldTargets( String projectId, List< DocumentClass> listDocumentClass )
	{
		TrainingSetCheckResult result = new TrainingSetCheckResult();
		result.setIncidents( new ArrayList<>() );
		result.setFieldStatistics( new ArrayList<>() );

		CppGarbage garbage = new CppGarbage();

		try
		{
			// create temporary field extractor instance
			FieldExtractor tmpExtractor = new FieldExtractor();
			garbage.add( tmpExtractor );

			// cache fields for project
			List< FieldDeclaration> declaredFields = this.getProjectFields( projectId );
			if( declaredFields.size() == 0 )
				return result;

			// get field declaration set
			FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );
			// for all document classes
			for( DocumentClass documentClass : listDocumentClass )
			{
				// docNr counts every document in the class listing, skipped ones included, so
				// incidents report the document's position in that listing.
				int docNr = 0;
				// Statistics are keyed by field id and rebuilt for each class, so counts of
				// different classes never mix.
				Map< Integer, ExtendedClassFieldStatistics> fieldStatistics = new HashMap< Integer, ExtendedClassFieldStatistics>();

				// iterate over all training documents for this class
				for( TrainingDocumentMetaData documentMetaData : this.learnSetRepository.getTrainingDocuments( projectId,
						documentClass.getId() ) )
				{

					if( documentMetaData.isFieldsAvailable() && documentMetaData.getPosStatus() == TrainingDocumentMetaData.POS_STATUS_AVAILABLE )
					{

						Map< FieldDeclaration, Boolean> fieldDeclarationValid = this.checkFieldTargets( tmpExtractor,
								fieldDeclarationSet, projectId, documentClass.getId(), documentMetaData, docNr,
								result.getIncidents() );

						for( Map.Entry< FieldDeclaration, Boolean> fieldDeclarationValidEntry : fieldDeclarationValid.entrySet() )
						{
							ExtendedClassFieldStatistics docClassFieldStatistics = fieldStatistics.get( fieldDeclarationValidEntry
									.getKey().getFieldId() );

							if( docClassFieldStatistics == null )
							{
								docClassFieldStatistics = new ExtendedClassFieldStatistics( projectId, documentClass.getId(),
										fieldDeclarationValidEntry.getKey().getFieldId() );
								fieldStatistics.put( fieldDeclarationValidEntry.getKey().getFieldId(), docClassFieldStatistics );
							}

							// Increments once per declaration per document, because the
							// per-document map has already merged repeated values of the same
							// field.
							docClassFieldStatistics.setNumValues( docClassFieldStatistics.getNumValues() + 1 );

							if( fieldDeclarationValidEntry.getValue().equals( true ) )
							{
								docClassFieldStatistics.setNumValuesLocated( docClassFieldStatistics.getNumValuesLocated() + 1 );
							}
						}

					}

					docNr++;
				}

				result.getFieldStatistics().addAll( fieldStatistics.values() );
			}

			// Sorted by the natural order of ExtendedClassFieldStatistics after all classes have
			// been added.
			Collections.sort( result.getFieldStatistics() );
		}
		finally
		{
			garbage.destroyObjects();
		}

		return result;
	}

	@Override
	public List< TrainingDocumentIncident> checkSelfExtraction( String projectId )
	{
		return this.checkSelfExtraction( projectId, this.learnSetRepository.getDocumentClasses( projectId ) );
	}

	@Override
	public List< TrainingDocumentIncident> checkSelfExtraction( String projectId, int docClassId, String docId )
	{
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		this.ensureProjectLearned( project );

		List< TrainingDocumentIncident> listIncidents = new ArrayList< TrainingDocumentIncident>();

		// get the set of fields declared for this project
		List< FieldDeclaration> declaredFields = this.learnSetRepository.getDeclaredFields( projectId );
		FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );

		TrainingDocumentMetaData trainingDocumentMetaData = this.learnSetRepository.getTrainingDocument( projectId, docClassId,
				docId );

		this.checkSelfExtraction( projectId, docClassId, trainingDocumentMetaData, -1, fieldDeclarationSet, listIncidents );

		return listIncidents;
	}

	/**
	 * Extracts fields from a training document with the project's learned extractor and compares
	 * the result with the stored values. Returns the class id found in the company field:
	 * docClassId when it matches, the extracted id when it differs and parses as an integer, and
	 * -1 when it is missing or not a number. For example, a class-3 document whose company field
	 * extracts "5" adds a class_mismatch incident (3, 5) and returns 5.
	 */
	private int checkSelfExtraction( String projectId, int docClassId, TrainingDocumentMetaData documentMetaData, int docNr,
			FieldDeclarationSet fieldDeclarationSet, List< TrainingDocumentIncident> listIncidents )
	{
		// Load pos.
		String posData = this.learnSetRepository.getTrainingDocumentPos( projectId, docClassId, documentMetaData.getId() );

		// extract field values
		List< ExtractedData> extractedDataList = this.fieldExtractorService.extract( projectId,
				PosFileParser.parse( tryConvertOcrToPos( posData ) ) );

		// Indexed by field id. If the extractor returns several entries for one field, the last
		// one is kept.
		Map< Integer, ExtractedData> indexedExtractedData = new HashMap< Integer, ExtractedData>();

		for( ExtractedData extractedData : extractedDataList )
		{
			indexedExtractedData.put( extractedData.getFieldId(), extractedData );
		}

		// get company field
		FieldDeclaration fieldDeclarationCompany = fieldDeclarationSet.getCompanyField();

		// process all field infos
		for( FieldInfo fieldInfo : this.learnSetRepository.getTrainingDocumentFields( projectId, docClassId,
				documentMetaData.getId() ) )
		{

			// skip company field
			if( fieldInfo.getFieldId() == fieldDeclarationCompany.getFieldId() )
				continue;

			// get extracted data
			ExtractedData extractedData = indexedExtractedData.get( fieldInfo.getFieldId() );
			// The company field is skipped in this loop and compared by value after it.
			FieldDeclaration fieldDeclaration = fieldDeclarationSet.get( fieldInfo.getFieldId() );

			// check if data has been extracted
			if( extractedData == null )
			{
				// For ordinary fields only presence is checked; an extracted value that differs
				// from the stored one produces no incident.
				listIncidents.add( new TrainingDocumentIncident( projectId, docClassId, documentMetaData.getId(),
						documentMetaData.getFilename(), docNr, "self_extraction",
						"not_found", new String [] { fieldDeclaration.getName() } ) );
				continue;
			}
		}

		// process company field
		ExtractedData extractedData = indexedExtractedData.get( fieldDeclarationCompany.getFieldId() );

		// When no company value is extracted, the class cannot be determined: a not_found incident
		// is added and the method returns -1.
		if( extractedData == null )
		{
			listIncidents.add( new TrainingDocumentIncident( projectId, docClassId, documentMetaData.getId(),
					documentMetaData.getFilename(), docNr, "self_extraction",
					"not_found", new String [] { fieldDeclarationCompany.getName() } ) );
		}
		else
		{
			// Only the first data entry of the extracted company field is compared.
			String fieldValue = extractedData.getData().get( 0 ).getContent();

			// check if class id was extracted correctly
			if( !Integer.toString( docClassId ).equals( fieldValue ) )
			{
				// The comparison is by exact string, so "03" counts as a mismatch for class 3 even
				// though the parse below yields 3.
				listIncidents.add( new TrainingDocumentIncident( projectId, docClassId, documentMetaData.getId(),
						documentMetaData.getFilename(), docNr, "self_extraction",
						"class_mismatch", new String [] { Integer.toString( docClassId ), fieldValue } ) );

				try
				{
					// The value is trimmed before parsing: "5" returns 5, while "abc" falls
					// through to -1.
					return Integer.parseInt( extractedData.getData().get( 0 ).getContent().trim() );
				}
				catch( NumberFormatException e )
				{
					if( !ObjectUtils.isEmpty( fieldValue ) )
					{
						log.warn( "No valid class id extracted: " + fieldValue.replaceAll( "[\\r\\n]", " " ), e );
					}
					return -1;
				}
			}

			return docClassId;
		}

		return -1;
	}

	/**
	 * Runs the per-document check for each eligible document and folds the returned class ids per
	 * class: the first result is kept, and a later, different result sets -2. For example, results
	 * 5, 5, 5 for class 3 leave 5 and add a class-level class_mismatch incident (3, 5) with no
	 * document. Results 3, 5 give -2 and no class-level incident.
	 */
	private List< TrainingDocumentIncident> checkSelfExtraction( String projectId,
			List< DocumentClass> listDocumentClass )
	{
		// get the project
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		this.ensureProjectLearned( project );

		List< TrainingDocumentIncident> listIncidents = new ArrayList< TrainingDocumentIncident>();

		// get the set of fields declared for this project
		List< FieldDeclaration> declaredFields = this.learnSetRepository.getDeclaredFields( projectId );
		FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );

		for( DocumentClass documentClass : listDocumentClass )
		{
			int docNr = 0;
			int classId = -1;

			for( TrainingDocumentMetaData documentMetaData : this.learnSetRepository.getTrainingDocuments( projectId,
					documentClass.getId() ) )
			{
				if( documentMetaData.isFieldsAvailable() && documentMetaData.getPosStatus() == TrainingDocumentMetaData.POS_STATUS_AVAILABLE )
				{
					int result = this.checkSelfExtraction( projectId, documentClass.getId(), documentMetaData, docNr,
							fieldDeclarationSet, listIncidents );
					// A -1 result is treated like "no value yet", so the next document's result
					// replaces it. Once the value is -2 it stays -2, because no single result
					// equals -2.
					if( classId == -1 )
						classId = result;
					else if( result != classId )
						classId = -2;
				}

				docNr++;
			}

			// Only a consistent, non-negative class id that differs from the class's own id is
			// reported.
			if( classId > -1 && classId != documentClass.getId() )
			{
				listIncidents.add( new TrainingDocumentIncident( projectId, documentClass.getId(), null, null, -1,
						"self_extraction", "class_mismatch",
						new String [] { Integer.toString( documentClass.getId() ), Integer.toString( classId ) } ) );
			}
		}

		Collections.sort( listIncidents );

		return listIncidents;
	}

	@Override
	public int countTrainingDocuments( String projectId, Integer posStatus )
	{
		return this.learnSetRepository.countTrainingDocuments( projectId, posStatus );
	}

	@Override
	public int createDocumentClass( String projectId, String className )
	{
		if( !ObjectUtils.isEmpty( className ) )
		{
			className = className.trim();
			className = sanitizeXSSAttack( className );
		}
		if( ObjectUtils.isEmpty( className ) )
		{
			String str = "Empty Class name is not permissable. Please choose a valid name.";
			log.error( str );
			throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( str ).build() );
		}
		else if( !canCreateClass( className, projectId ) )
		{
			String str = "The class: " + HtmlUtils.htmlEscape( className.replaceAll( "[\\r\\n]", " " ) )
					+ " already exists. Please choose a different name.";
			log.error( str.replaceAll( "[\\r\\n]", " " ) );

			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( str ).build() );
		}
		DocumentClass seedDocumentClass = new DocumentClass( -1, className );
		return this.learnSetRepository.createDocumentClass( projectId, seedDocumentClass, false );
	}

	@Override
	public String createProject( String name, boolean usePositional, boolean useUTF8, String useClassificationParameter, int threshold, int distance )
	{

		try
		{
			name = sanitizeXSSAttack( name.trim() );
			// Passing "" as the project id makes canCreateProject reject any existing project that
			// has the same name.
			if( !canCreateProject( "", name ) && !ObjectUtils.isEmpty( name ) )
			{
				String errorMessage = "A project with the name '" + name.replaceAll( "[\\r\\n]", " " ) + "' already exists in the solution.";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );


				throw new WebApplicationException(
						Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
			}
			else
			{
				// The classification parameters are validated only after the name check passes.
				ValidatorPropertiesResult validatorPropertiesResult = validateAllClassificationParamValues( useClassificationParameter, threshold, distance );
				if( !validatorPropertiesResult.isValid() )
				{
					String errorMessage = validatorPropertiesResult.getReason();
					log.error( errorMessage );
					throw new WebApplicationException(
							Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
				}

			}

			Project newProject = new Project( null, name, usePositional, useUTF8 );
			newProject.setUseClassificationParameter( useClassificationParameter );
			newProject.setThreshold( threshold );
			newProject.setDistance( distance );
			String newId = this.learnSetRepository.createProject( newProject );
			FieldDeclaration defaultCompanyField = new FieldDeclaration( 1, "document_class_id", "int", "", "COMPANY", true );
			// setProjectFields later requires any new field list to start with this id-1 COMPANY
			// field.
			this.learnSetRepository.updateDeclaredFields( newId, Arrays.asList( defaultCompanyField ) );
			return newId;
		}
		catch( IllegalArgumentException e )
		{
			// An IllegalArgumentException thrown during creation becomes a 400 response carrying
			// its message.
			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( e.getLocalizedMessage() ).build() );
		}
	}

	/**
	 * useClassificationParameter must be "Y" or "N", ignoring case. Only for "Y" must threshold
	 * and distance lie within 0 to 100 inclusive. For example, ("y", 50, 100) is valid, ("Y", 101,
	 * 0) fails on threshold, and ("N", 500, -3) is valid because the ranges are not checked.
	 */
	private ValidatorPropertiesResult validateAllClassificationParamValues( String useClassificationParameter, int threshold, int distance ) 
	{
		if( "Y".equalsIgnoreCase( useClassificationParameter ) || "N".equalsIgnoreCase( useClassificationParameter ) )
		{
			if( "Y".equalsIgnoreCase( useClassificationParameter ) )
			{
				try
				{
					if( threshold < 0 || threshold > 100 )
					{
						return new ValidatorPropertiesResult(false, "The value of threshold parameter should be between greater or equal to 0 and less or equal to 100.");
					}
				}
				catch (NumberFormatException e)
				{
					return new ValidatorPropertiesResult(false, "The value of threshold parameter should be numric.");
				}
				
				try
				{
					if( distance < 0 || distance > 100 )
					{
						return new ValidatorPropertiesResult(false, "The value of distance parameter should be between greater or equal to 0 and less or equal to 100.");
					}
				}
				catch (NumberFormatException e)
				{
					return new ValidatorPropertiesResult(false, "The value of distance parameter should be numric.");
				}
			}
		}
		else
		{
			return new ValidatorPropertiesResult(false, "The value of useClassificationParameter parameter either should be 'Y' or 'N'.");
		}

		return new ValidatorPropertiesResult(true, "");
	}

	@Override
	public String createTestSet( String projectId, List< Attachment> attachments ) throws Exception
	{
		checkNotNull( this.learnSetRepository.getProject( projectId ) );

		String testSetId = UUID.randomUUID().toString();
		List< UploadedData> listUploads = toUploadedData( attachments );

		List< TrainingDocumentImage> convertedPages = new ArrayList< TrainingDocumentImage>();
		TemporaryTestDocumentSource temporaryTestDocumentSource = new TemporaryTestDocumentSource( this.ocrService,
				this.dataDirectory + File.separatorChar + "tmp", testSetId );
		// Types added without conversion. Zip and pdf uploads are handled by their own branches
		// before this set is consulted.
		Set< String> allowedExtensions = new HashSet< String>(
				Arrays.asList( "ival", "pos", "tif", "png", "jpg", "ocr", "json" ) );

		// The loop bound is read on every pass, so uploads appended from a zip archive are
		// processed by this same loop, nested archives included.
		for( int attachmentNO = 0; attachmentNO < listUploads.size(); attachmentNO++ )
		{
			UploadedData uploadedData = listUploads.get( attachmentNO );

			if( !ObjectUtils.isEmpty( uploadedData.getFilename() ) && !ObjectUtils.isEmpty( uploadedData.getType() ) )
			{
				log.info( "File name is: " + uploadedData.getFilename().replaceAll( "[\\r\\n]", " " )
						+ " and file extension is: " + uploadedData.getType().replaceAll( "[\\r\\n]", " " ) );
			}

			if( uploadedData.getType() != null )
			{
				if( uploadedData.getType().equalsIgnoreCase( "zip" ) ) //Zip File has been attached.
				{
					log.info( "Zip File Found." );
					try
					{
						// ZipInputStream ends each entry's stream at its boundary, so
						// IOUtils.toByteArray below reads only the current entry.
						ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream( uploadedData.getData() ) );
						ZipEntry entry;
						entry = zis.getNextEntry(); //Reads the Zip Archive.
						if( entry == null )
						{
							log.info( "Either zip file is not proper or it contains nothing.Entry is null." );
						}
						while( entry != null )
						{
							String entryName = entry.getName();
							if( !entry.isDirectory() )
							{
								//If entry is not a Directory that means it is a file.
								byte [] bytes = IOUtils.toByteArray( zis );
								//Now it takes the fileName with extension.
								int beginIndex = entryName.lastIndexOf( '/' ) > 0 ? entryName.lastIndexOf( '/' )
										: entryName.lastIndexOf( '\\' ) > 0 ? entryName.lastIndexOf( '\\' ) : -1;
										// Strips any directory part, using the last '/' if it lies
										// after position 0 and otherwise the last '\\'. For
										// example, "scans/inv1.tif" becomes "inv1.tif"; a name
										// that ends in the separator is left unchanged.
										if( (beginIndex > 0) && (beginIndex < entryName.length() - 1) )
										{
											entryName = entryName.substring( beginIndex + 1 );
										}
										if( !ObjectUtils.isEmpty( entryName ) )
										{
											log.info( "Name: " + entryName.replaceAll( "[\\r\\n]", " " ) );
										}
										String fileNameInZip; 
										fileNameInZip =  entryName;
										UploadedData uploadedDataObject = new UploadedData();
										uploadedDataObject.data = bytes;
										uploadedDataObject.filename = fileNameInZip;
										// The type is the text after the last '.', so "inv1.TIF"
										// yields "TIF", which matches the allowed set
										// case-insensitively; a name without '.' yields the whole
										// name.
										uploadedDataObject.type = fileNameInZip.substring( fileNameInZip.lastIndexOf( '.' ) + 1, fileNameInZip.length() );
										listUploads.add( uploadedDataObject );

							}
							else if( !ObjectUtils.isEmpty( entry.getName() ) )
							{
								//Directories are only logged.
								log.info( "Entry is a directory: " + entry.getName().replaceAll( "[\\r\\n]", " " ) );
							}
							entry = zis.getNextEntry();
						}
						// An IOException while reading the archive is logged and that upload is
						// skipped; entries already appended stay in the list.
						zis.close();
					}
					catch( IOException e )
					{
						log.error( "IOException Occured. Reason: " + e.getMessage() );
					}
				}
				//If TestSets include PDF files, then convert it image Files.
				else if( uploadedData.getType().equalsIgnoreCase( "pdf" ) )
				{
					log.info( "Testset pdf to image conversion started." );
					// Pages are written as PNG files in the test set directory and also returned;
					// convertedPages accumulates across all PDFs of this request.
					convertedPages.addAll( PdfUtils.convertPdfToPng( uploadedData.getData(), uploadedData.getFilename(), this.dataDirectory+"/tmp/"+File.separatorChar+testSetId+File.separatorChar ) );
					log.info( "Testset pdf to image conversion has been completed." );
					for( int i = 1; i <= convertedPages.size(); i++ )
					{
						// Page file names are rebuilt from the PDF name: it is cut at the last '_'
						// if there is one, otherwise at the last '.', and "_<page>.png" is
						// appended. For example, "invoice.pdf" gives "invoice_1.png" and
						// "inv_2020.pdf" gives "inv_1.png". A name that does not match a written
						// file is only logged as missing.
						int fileExtension = uploadedData.getFilename().lastIndexOf( '_' );
						if( fileExtension == -1 )
							fileExtension = uploadedData.getFilename().lastIndexOf( '.' );
						String fileNameWithExtension = String
								.format( uploadedData.getFilename().substring( 0, fileExtension ) + "_%d." + "png", i );
						log.info( "Filename: " + fileNameWithExtension );
						File file = new File(
								this.dataDirectory + File.separatorChar + "tmp" + File.separatorChar + testSetId
								+ File.separatorChar + fileNameWithExtension );

						if( file.exists() )
						{
							// Each page file is read into memory, deleted from disk and added to
							// the test set under the same name.
							FileInputStream fileInputStream = new FileInputStream( file );
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							byte [] readBuffer = new byte [1024];
							int length;
							while( (length = fileInputStream.read( readBuffer )) != -1 )
							{
								byteArrayOutputStream.write( readBuffer, 0, length );
							}
							byte byteArray[] = byteArrayOutputStream.toByteArray();
							file.delete();
							temporaryTestDocumentSource.add( fileNameWithExtension, byteArray );
							fileInputStream.close();
						}
						else
						{
							log.info( "Not Exists: " + this.dataDirectory + File.separatorChar + "tmp"
									+ File.separatorChar + testSetId + File.separatorChar + fileNameWithExtension );
						}
					}
				}
				else if( allowedExtensions.contains( uploadedData.getType().toLowerCase() ) )
				{
					temporaryTestDocumentSource.add(
							uploadedData.getFilename() != null ? uploadedData.getFilename()
									: testSetId + '.' + uploadedData.getType(),
									uploadedData.getData() );
				}
				else
				{
					if( ObjectUtils.isEmpty( uploadedData.getFilename() ) && ObjectUtils.isEmpty( uploadedData.getType() ) )
					{
						log.warn( String.format( "Skipped Unsupported File Type. FileName: %1$s, FileType: %2$s",
								uploadedData.getFilename().replaceAll( "[\\r\\n]", " " ),
								uploadedData.getType().replaceAll( "[\\r\\n]", " " ) ) );
					}
					// An unsupported file with both a name and a type aborts the whole request
					// with 400. The temporary source is then never registered, so the test set id
					// is unusable.
					if( !ObjectUtils.isEmpty( uploadedData.getFilename() ) && !ObjectUtils.isEmpty( uploadedData.getType() ) )
					{
						String errorMessage = String.format(
								"Unsupported File Type. FileName: %1$s, FileType: %2$s. Please enter valid files only.",
								uploadedData.getFilename().replaceAll( "[\\r\\n]", " " ),
								uploadedData.getType().replaceAll( "[\\r\\n]", " " ) );
						log.error( errorMessage );
						throw new WebApplicationException(
								Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
					}
				}
				log.info( "Testset is having required files." );
			}
		}

		// Registration makes the set reachable by id for later calls. getTestDocuments then scans
		// the added files for images and pos data.
		ManagedTestDocumentSource managedTestDocumentSource = new ManagedTestDocumentSource(
				temporaryTestDocumentSource );
		this.testDocumentSources.register( testSetId, managedTestDocumentSource );

		// scan for images/pos
		List< TrainingDocumentMetaData> listTrainingDocumentMetaData = temporaryTestDocumentSource
				.getTestDocuments();
		log.debug(
				"Size of Training Document Meta Data After Insertion " + listTrainingDocumentMetaData.size() );

		return testSetId;
	}

	@Override
	public String createTestSet( String projectId, String sourcePath ) throws IOException
	{
		String testSetId = UUID.randomUUID().toString();
		DirectoryTestDocumentSource directoryTestDocumentSource = new DirectoryTestDocumentSource( this.ocrService,
				sourcePath, this.dataDirectory + "/tmp/" );
		ManagedTestDocumentSource managedTestDocumentSource = new ManagedTestDocumentSource(
				directoryTestDocumentSource );
		this.testDocumentSources.register( testSetId, managedTestDocumentSource );

		return testSetId;
	}

	@Override
	public String createTrainingDocument( String projectId, int docClassId, List< Attachment> attachments ) throws IOException
	{
		checkNotNull( this.learnSetRepository.getDocumentClass( projectId, docClassId ) );
		List< UploadedData> listUploads = toUploadedData( attachments );

		// The base name drops directory and extension, so "scans/inv7.tif" gives "inv7".
		String fileName = listUploads.size() > 0 && listUploads.get( 0 ).getFilename() != null
				? FilenameUtils.getBaseName( listUploads.get( 0 ).getFilename() )
						: null;

				try
				{
					this.learnSetRepositoryTransaction.startTransaction();
					String documentMetaDataId = this.learnSetRepository.createTrainingDocument( projectId, docClassId,
							fileName );
					UploadedData imageUpload = this.doSetTrainingDocumentImage( projectId, docClassId, documentMetaDataId,
							listUploads );
					// report status of uploaded file.

					String fileType = "";
					if( null != imageUpload )
					{
						fileType = imageUpload.getType();
						log.info( "Recognizing the processed file type as an image or a pdf:" + fileType.replaceAll( "[\\r\\n]", " " ) );
					}

					// Only the first pos or ocr upload is stored, and the result decides below
					// whether OCR is needed.
					boolean hasPos = this.doSetTrainingDocumentPos( projectId, docClassId, documentMetaDataId, listUploads );
					// Update Fields if ival or json is uploaded.
					for( UploadedData upload : listUploads )
					{
						// toUploadedData drops attachments without a type, so getType() is
						// non-null here.
						if( upload.getType().equals( "ival" ) )
						{

							try
							{
								List< FieldInfo> fieldsValues = IvalFileParser
										.parse( new FieldDeclarationSet( this.learnSetRepository.getDeclaredFields( projectId ) ),
												new String( upload.getData(), "UTF-8" ) );
								this.learnSetRepository.storeTrainingDocumentFields( projectId, docClassId, documentMetaDataId,
										fieldsValues );
							}
							catch( UnsupportedEncodingException e )
							{
								// Log error message.
								log.error( e.getMessage() );
							}
						}
						else if( upload.getType().equals( "json" ) )
						{
							LxkFieldValueReader lxkFieldValueReader = new LxkFieldValueReader();

							List< FieldInfo> fieldsValues = lxkFieldValueReader
									.parse( new FieldDeclarationSet( this.learnSetRepository.getDeclaredFields( projectId ) ),
											upload.getData(), true );
							this.learnSetRepository.storeTrainingDocumentFields( projectId, docClassId, documentMetaDataId,
									fieldsValues );
						}
					}

					// OCR is requested only when no pos came with the upload, the last image
					// upload is a TIFF, and an OCR engine is available. OCR results arrive
					// asynchronously through OCRResultHandler.
					if( !hasPos && imageUpload != null && imageUpload.getType().equals( "tif" ) && this.ocrService != null
							&& this.ocrService.isAvailable() )
					{
						this.submitToOCRService( projectId, docClassId, documentMetaDataId, imageUpload.getData() );
					}

					this.learnSetRepositoryTransaction.commitTransaction();
					return documentMetaDataId;
				}
				catch( IOException ioe )
	{
					this.learnSetRepositoryTransaction.rollbackTransaction();
		throw ioe;
	}
				catch( Exception re )
				{
					this.learnSetRepositoryTransaction.rollbackTransaction();
					throw re;
				}
				finally
				{
					// Catches exits that bypass both catch blocks, such as Errors, so that no
					// transaction stays open.
					if( this.learnSetRepositoryTransaction.isTransactionOpen() )
					{
						this.learnSetRepositoryTransaction.rollbackTransaction();
}
				}
}

	@Override
	public void deleteDocumentClass( String projectId, int classId )
{
		this.learnSetRepository.deleteDocumentClass( projectId, classId );
}

	@Override
	public void deleteProject( String projectId )
	{
		try
		{
			// check if valid project id is provided
			this.getProject( projectId );
		}
		catch( Exception e )
		{
			if( e instanceof WebApplicationException )
			{
				String errorMessage = "The project id : " + HtmlUtils.htmlEscape( projectId ) + " doesn't exist. Please choose an appropriate project.";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
			}
		}
		// delete project from persistent storage
		this.learnSetRepository.deleteProject( projectId );

		// delete streamSet
		if( this.batchStreamSetService.getStreamSet( projectId, false ) != null )
{
			if( this.fieldExtractorService.existsExtractor( projectId ) )
			{
				// The extractor is removed before the stream set it was built on.
				this.fieldExtractorService.deleteFieldExtractor( projectId );
			}

			this.batchStreamSetService.deleteStreamSet( projectId );
		}
	}

	@Override
	public void deleteTestDocumentSet( String projectId, String testsetId ) throws IOException
	{
		checkNotNull( this.testDocumentSources.get( testsetId ) );
		this.testDocumentSources.destroy( testsetId );
	}

	@Override
	public void deleteTrainingDocument( String projectId, int classId, String docId )
	{
		// The literal document id "oldest", in any case, is answered with 404 instead of being
		// passed to the repository.
		if( "oldest".equalsIgnoreCase( docId ) )
		{
			Response resp = Response.status( Response.Status.NOT_FOUND ).build();
			throw new WebApplicationException( resp );
		}
		this.learnSetRepository.deleteTrainingDocument( projectId, classId, docId );
	}

	@Override
	public Response deleteOldestProjectTrainingDocuments( String projectId, int count )
	{
		String projectName = "", className = "";
		String message = "";
		boolean noDocumentsFlag = false;
		Response response = null;
		log.info( "The number of documents to be deleted - " + count );

		try
		{
			// Each failure below is thrown as a WebApplicationException, caught by the outer catch
			// and rethrown with the same response, so the status chosen here reaches the caller.
			if( ObjectUtils.isEmpty( projectId ) )
			{
				String errorMessage = "Project Id should not be null or empty, please provide valid project id.";
				log.info( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.PRECONDITION_REQUIRED ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}
			else if( count <= 0 )
			{
				String errorMessage = "Please provide a number of document(s) to be deleted , which should be a positive non-zero number.";
				log.info( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.PRECONDITION_REQUIRED ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}

			// check if there is any project with projectId provided in the request.

			try

			{
				Project project = this.getProject( projectId );
				projectName = project.getName();
			}
			catch( WebApplicationException we )
			{
				String errorMessage = "The provided project id - " + HtmlUtils.htmlEscape( projectId ) + " is invalid. ";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}

			// get list of documents based on projectId and count.
			List< TrainingDocumentMetaData> listOldDocs = this.learnSetRepository.getRequiredOldDoc( projectId, null,
					count );
			// getRequiredOldDoc returns at most count documents; the repository decides which ones
			// are oldest.
			if( listOldDocs.size() > 0 )
			{
				if( listOldDocs.size() < count )
				{
					log.warn( "The number of documents only present in the project is - " + listOldDocs.size()
					+ " ,which going to be deleted and this is less than the provided value("
					+ HtmlUtils.htmlEscape( Integer.toString( count ) ) + ") in the request. " );
				}

				log.info( "Number of oldest documents going to be deleted from the project - "
						+ projectName + " is - " + HtmlUtils.htmlEscape( Integer.toString( listOldDocs.size() ) ) );

				for( TrainingDocumentMetaData listOldDoc : listOldDocs )
				{
					String docFileName = listOldDoc.getFilename();
					// Each document's class is looked up to obtain its id. An unknown class makes
					// getDocumentClass throw 404, which the outer catch passes on.
					DocumentClass documentClass = this.getDocumentClass( projectId, listOldDoc.getDocClassId() );
					className = documentClass.getName();
					this.deleteTrainingDocument( projectId, documentClass.getId(), listOldDoc.getId() );

					if( !ObjectUtils.isEmpty( projectName ) && !ObjectUtils.isEmpty( className )
							&& !ObjectUtils.isEmpty( docFileName ) )
					{
						log.info( "Old document - " + docFileName.replaceAll( "[\\r\\n]", " ")
								+ " is deleted from the project - " + projectName.replaceAll( "[\\r\\n]", " ")
								+ " and class - " + className.replaceAll( "[\\r\\n]", " ") );
					}
				}
			}
			else
			{
				// there are no documents found in the project to be deleted.

				noDocumentsFlag = true;

				if( !ObjectUtils.isEmpty( projectName ) )
				{
					message = "There is no document present in the project - "
							+ projectName.replaceAll( "[\\r\\n]", " ") + " ,to be deleted. ";
						log.warn( message.replaceAll( "[\\r\\n]", " ") );
				}
			}

			if( noDocumentsFlag != false )
			{
				response = Response.status( Response.Status.OK ).entity( message ).build();
			}
			else
			{
				String successMessage = listOldDocs.size() + " document(s) are deleted successfully from the project - "
						+ projectName + " .Please check the log for the details.";
				response = Response.status( Response.Status.OK ).entity( successMessage ).build();
			}
		}
		catch( Exception e )
		{
			response = null;
			// A WebApplicationException keeps its response; any other exception becomes 500
			// carrying the exception message.
			if( e instanceof WebApplicationException )
			{
				WebApplicationException wae = (WebApplicationException) e;
				log.error( wae.getMessage() );
				response = wae.getResponse();
			}
			else
			{
				log.error( "Delete operation is failed due to an exception." );
				log.error( e.getMessage() );
				response = Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity( e.getMessage() ).build();
			}
			throw new WebApplicationException( response );
		}

		return response;
	}

	@Override
	public Response deleteOldestClassTrainingDocuments( String projectId, int classId, int count )
	{
		String projectName = "", className = "";
		String message = "";
		boolean noDocumentsFlag = false;
		Response response = null;
		log.info( "The number of documents to be deleted - " + count );

		try
		{
			if( ObjectUtils.isEmpty( projectId ) )
			{
				String errorMessage = "Project Id should not be null or empty, please provide valid project Id.";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.PRECONDITION_REQUIRED ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}
			else if( classId <= 0 )
			{
				String errorMessage = "The class Id should be a positive non-zero integer.";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.PRECONDITION_REQUIRED ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}
			else if( count <= 0 )
			{
				String errorMessage = "Please specify the number of document(s) to be deleted , which should be a positive non-zero integer.";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.PRECONDITION_REQUIRED ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}

			try
			{
				Project project = this.getProject( projectId );
				projectName = project.getName();
			}
			catch( WebApplicationException we )
			{
				// check if there is any project with projectId provided in the request

				String errorMessage = "The provided project Id - " + HtmlUtils.htmlEscape( projectId ) + " is invalid. ";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}

			try
			{
				DocumentClass documentClass = this.getDocumentClass( projectId, classId );
				className = documentClass.getName();
			}
			catch( WebApplicationException we )
			{
				// check if there is any class with classId provided in the request

				String errorMessage = "The provided document class Id - " + classId + " is invalid. ";
				log.error( errorMessage.replaceAll( "[\\r\\n]", " " ) );
				response = Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build();
				throw new WebApplicationException( response );
			}

			// get list of documents based on projectId & classId supplied and count.
			List< TrainingDocumentMetaData> listOldDocs = this.learnSetRepository.getRequiredOldDoc( projectId,
					new Integer( classId ), count );
			if( listOldDocs.size() > 0 )
			{
				if( listOldDocs.size() < count )
				{
					log.warn( "The number of documents present in the class is - " + listOldDocs.size()
					+ " , which is set to be deleted and less than the provided value("
					+ HtmlUtils.htmlEscape( Integer.toString( count ) ) + ") in the request. " );
				}

				log.info( "Number of oldest documents going to be deleted from the class - " + className
						+ " , under the project -" + HtmlUtils.htmlEscape( projectName ) + " is - "
						+ HtmlUtils.htmlEscape( Integer.toString( listOldDocs.size() ) ) );

				for( TrainingDocumentMetaData listOldDoc : listOldDocs )
				{
					String docFileName = listOldDoc.getFilename();
					// Deletion goes through deleteTrainingDocument, so the check for the "oldest"
					// id applies here as well.
					this.deleteTrainingDocument( projectId, classId, listOldDoc.getId() );

					if( !ObjectUtils.isEmpty( projectName ) && !ObjectUtils.isEmpty( className )
							&& !ObjectUtils.isEmpty( docFileName ) )
					{
						log.info( "Old document - " + docFileName.replaceAll( "[\\r\\n]", " ")
						+ " is deleted from the class - " + className.replaceAll( "[\\r\\n]", " ")
						+ " under the project - " + projectName.replaceAll( "[\\r\\n]", " ") );
										}
				}
			}
			else
			{
				// there are no documents found in the class to be deleted.

				noDocumentsFlag = true;

				if( !ObjectUtils.isEmpty( projectName ) )
				{
					message = "There is no document present in the class - "
							+ className.replaceAll( "[\\r\\n]", " ") + " under the project - "
							+ projectName.replaceAll( "[\\r\\n]", " ") + ".";
					log.warn( message.replaceAll( "[\\r\\n]", " ") );
									}
								}

			if( noDocumentsFlag != false )
			{
				response = Response.status( Response.Status.OK ).entity( message ).build();
			}
			else
			{
				String successMessage = listOldDocs.size() + " document(s) are deleted successfully from the class - "
						+ className.replaceAll( "[\\r\\n]", " ") + " under the project - "
						+ projectName.replaceAll( "[\\r\\n]", " ")
						+ ". Please check the log for the details.";
				response = Response.status( Response.Status.OK ).entity( successMessage ).build();
			}
		}
		catch( Exception e )
		{
			response = null;
			if( e instanceof WebApplicationException )
			{
				WebApplicationException wae = (WebApplicationException) e;
				log.error( wae.getMessage() );
				response = wae.getResponse();
			}
			else
			{
				log.error( "Delete operation is failed due to an exception." );
				log.error( e.getMessage() );
				response = Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity( e.getMessage() ).build();
			}
			throw new WebApplicationException( response );
		}

		return response;
	}

	/**
	 * Converts image uploads into stored page images: PDFs are rendered to PNG pages, TIFFs
	 * converted to PNG, and JPG or PNG kept with their MIME type. Pos, ival and json uploads are
	 * ignored here, and any other type is rejected with 400. Returns the last image upload seen,
	 * or null, after storing the collected pages, possibly none.
	 */
	private UploadedData doSetTrainingDocumentImage( String projectId, int classId, String docId,
			List< UploadedData> listUploads )
	{
		UploadedData imageUpload = null;
		int pageType = 0;
		log.debug( "In doSetTrainingDocumentImage Method." );

		String fileName = listUploads.size() > 0 && listUploads.get( 0 ).getFilename() != null
				? FilenameUtils.getBaseName( listUploads.get( 0 ).getFilename() )
						: null;

		List< TrainingDocumentImage> listTrainingDocumentImage = new ArrayList< TrainingDocumentImage>();
		try
		{
			for( UploadedData upload : listUploads )
			{
				if( !ObjectUtils.isEmpty( upload.getType() ) )
				{
					log.info( "UploadedData FileType: " + upload.getType().replaceAll( "[\\r\\n]", " " ) );
				}
				if( upload.getType() != null )
				{
					if( "pdf".equalsIgnoreCase( upload.getType() ) )
					{
						TrainingDocumentImage img = new TrainingDocumentImage();
						img.setContentType( "pdf" );
						img.setData( upload.getData() );
						listTrainingDocumentImage.addAll( PdfUtils.convertPdfToPng( upload.getData(), upload.getFilename(), this.dataDirectory + "/tmp/" ) );

						imageUpload = upload;
						log.info( "PDF to PNG conversion is completed." );
					}
					else if( "jpg".equalsIgnoreCase( upload.getType() ) || "png".equalsIgnoreCase( upload.getType() ) )
					{
						TrainingDocumentImage img = new TrainingDocumentImage();

						// The jpg test is case-sensitive; types taken from file extensions are
						// already lowercase.
						img.setContentType( upload.getType().equals( "jpg" ) ? "image/jpeg" : "image/png" );
						img.setData( upload.getData() );
						listTrainingDocumentImage.add( img );
						imageUpload = upload;
					}
					else if( "tif".equalsIgnoreCase( upload.getType() ) || upload.getType().equalsIgnoreCase( "tiff" ) )
					{
						try
						{

							if( !ObjectUtils.isEmpty( fileName ) && !ObjectUtils.isEmpty( upload.getType() ) )
							{
								log.info( "Converting from tiff(or tif) to png for the document - " + fileName.replaceAll( "[\\r\\n]", " ")
								+ "." + upload.getType().replaceAll( "[\\r\\n]", " ") );
							}

							listTrainingDocumentImage.addAll( ImageUtils.tiffToPng( upload.getData(), this.dataDirectory + "/tmp/" ) );

							imageUpload = upload;
						}
						catch( Exception e )
						{
							String conversionErrorMessage;
							if( e instanceof WebApplicationException )
							{
								conversionErrorMessage = (String) ((WebApplicationException) e).getResponse().getEntity();
							}
							else
							{
								conversionErrorMessage = "Image conversion error.";
								log.error( conversionErrorMessage );
							}
							// A TIFF conversion failure becomes a 500 only when both the file name
							// and the type are known. Otherwise the loop continues with no pages
							// from that file.
							if( !ObjectUtils.isEmpty( fileName ) && !ObjectUtils.isEmpty( upload.getType() ) )
							{
								String fileProcessingErrorMessage = "Conversion from tiff(or tif) to png is failed for the document: "
										+ fileName.replaceAll( "[\\r\\n]", " ") + "."
										+ upload.getType().replaceAll( "[\\r\\n]", " ") + ".";
								log.error( fileProcessingErrorMessage.replaceAll("[\\r\\n]", " ") );
								throw new WebApplicationException( Response.status( Response.Status.INTERNAL_SERVER_ERROR )
										.entity( conversionErrorMessage + " " + fileProcessingErrorMessage ).build() );
							}
						}

					}
					else if( upload.getType().equalsIgnoreCase( "pos" ) || upload.getType().equalsIgnoreCase( "ival" )
							|| upload.getType().equalsIgnoreCase( "json" ) )
					{
						// this block is deliberately doing nothing
					}
					else
					{
						String errorMessage = "The file type " + SecurityUtils.formatLogStringVariable( upload.getType() )
						+ " is not recognized to be added as training document";
						log.error( errorMessage );
						throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST )
								.entity( errorMessage ).build() );
					}
				}
			}
		}
		catch( Exception e )
		{
			// Any failure in the loop becomes a WebApplicationException. The status of an inner
			// WebApplicationException is kept; anything else becomes 500 with a generic message.
			String errorMessage = "";
			int status = 0;

			Response response = null;

			if( e instanceof WebApplicationException )
			{
				WebApplicationException wae = (WebApplicationException) e;
				errorMessage = (String) wae.getResponse().getEntity();
				status = wae.getResponse().getStatus();
			}
			else
			{
				errorMessage = "Unable to read image data from attachement.";
				log.error( errorMessage );
			}
			if( status > 0 )
			{
				response = Response.status( status ).entity( errorMessage ).build();
			}
			else
			{
				response = Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity( errorMessage ).build();
			}
			throw new WebApplicationException( response );
		}

		if( !ObjectUtils.isEmpty( projectId ) && !ObjectUtils.isEmpty( docId ) )
		{
			log.info( "Storing " + listTrainingDocumentImage.size() + " images for "
					+ projectId.replaceAll( "[\\r\\n]", " " ) + " / " + classId + " / "
					+ docId.replaceAll( "[\\r\\n]", " " ) );
		}
		// Pages are stored only after all uploads have been converted, so a failing file means
		// this call stores no pages for the document.
		this.learnSetRepository.storeTrainingDocumentImages( projectId, classId, docId, listTrainingDocumentImage );

		return imageUpload;
	}


	/**
	 * Stores the first pos or ocr upload as text, decoded with the charset of its detected byte
	 * order mark (UTF-8 when none was found). Returns true at once, so further pos or ocr uploads
	 * are ignored, and returns false when there is none. Repository errors propagate unchanged;
	 * other errors, such as an unsupported charset, become 500.
	 */
	private boolean doSetTrainingDocumentPos( String projectId, int classId, String docId,
			List< UploadedData> listUploads )
	{
		String errorMessage = "";
		for( UploadedData upload : listUploads )
	{
			if( upload.getType().equals( "pos" ) || upload.getType().equals( "ocr" ) )
				try
	{
					String posData = new String( upload.getData(), upload.getBOM().getCharsetName() );
					this.learnSetRepository.storeTrainingDocumentPos( projectId, classId, docId, posData );
					return true;
	}
				catch( DataRepositoryException e )
				{
					throw e;
	}
				catch( Exception e )
	{
					errorMessage = "Unable to read pos data.";
					log.error( errorMessage );
					Response response = Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity( errorMessage )
							.build();
					throw new WebApplicationException( response );
	}
	}
		return false;
	}

	@Override
	public Response downloadTrainingSet( String projectId, String exportFormat ) throws IOException
	{
		// Keeps only the last path element of the id, so "../x/abc" becomes "abc". This value is
		// used for all lookups and as the temp file prefix.
		String internalProjectId = Paths.get( projectId ).normalize().getFileName().toString();
		LearnSetWriter writer = null;
		if( exportFormat == null )
			exportFormat = "default";

		Class< ? extends LearnSetWriter> writerClass = this.learnSetWriters.get( exportFormat );

		if( writerClass != null )
			try
		{
				writer = writerClass.newInstance();
		}
			catch( Exception e )
		{
				log.error( "Unable to instantiate writer type " + writerClass.getClass(), e );
		}

		if( writer == null )
		{
			if( !ObjectUtils.isEmpty( exportFormat ) )
			{
				log.error( "No learn set writer available for " + exportFormat.replaceAll( "[\\r\\n]", " " ) );
			}
			return Response.status( 404 ).build();
		}

		File downloadDirectory = new File( this.dataDirectory + "/tmp/" );
		Project project = this.learnSetRepository.getProject( internalProjectId );

		downloadDirectory.mkdirs();
		// File.createTempFile requires a prefix of at least three characters, so a shorter project
		// id throws IllegalArgumentException here.
		File zipFile = File.createTempFile( internalProjectId, ".zip", downloadDirectory );
		try
		{
			FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet(
					this.learnSetRepository.getDeclaredFields( internalProjectId ) );
			writer.open( project, fieldDeclarationSet, zipFile );

			for( DocumentClass documentClass : this.learnSetRepository.getDocumentClasses( internalProjectId ) )
			{

				// The writer's capabilities decide what is loaded: class field declarations, page
				// images and client data are fetched only when the writer asks for them.
				if( writer.isClassFieldDeclarationsIncluded() )
					writer.addClassFieldDeclarations( fieldDeclarationSet, documentClass,
							this.learnSetRepository.getDocumentClassFieldDeclarations( internalProjectId,
									documentClass.getId() ) );

				for( TrainingDocumentMetaData documentMetaData : this.learnSetRepository
						.getTrainingDocuments( internalProjectId, documentClass.getId() ) )
				{

					List< TrainingDocumentImage> listTrainingDocumentImage = new ArrayList< TrainingDocumentImage>();

					if( writer.isImageIncluded() )
					{
						if( null != documentMetaData && documentMetaData.getNumPages() >= 0 )
						{
							// Pages are numbered from 1 to getNumPages(), and pages the repository
							// does not return are skipped.
							for( int i = 0; i < documentMetaData.getNumPages(); i++ )
							{
								TrainingDocumentImage trainingDocumentImage = this.learnSetRepository
										.getTrainingDocumentImage( internalProjectId, documentClass.getId(),
												documentMetaData.getId(), i + 1 );
								if( trainingDocumentImage != null )
									listTrainingDocumentImage.add( trainingDocumentImage );
							}
						}
					}
					String posData = null;
					// Pos text is passed only when its status is available, and null otherwise;
					// field values are passed only when the document is flagged as having them.
					if( documentMetaData.getPosStatus() == TrainingDocumentMetaData.POS_STATUS_AVAILABLE )
					{
						posData = this.learnSetRepository.getTrainingDocumentPos( internalProjectId, documentClass.getId(),
								documentMetaData.getId() );

					}
					List< FieldInfo> listFieldInfo = new ArrayList< FieldInfo>();
					if( documentMetaData.isFieldsAvailable() )
					{
						// get field values
						for( FieldInfo fieldInfo : this.learnSetRepository.getTrainingDocumentFields( internalProjectId,
								documentClass.getId(), documentMetaData.getId() ) )
						{
							listFieldInfo.add( fieldInfo );
						}
					}

					writer.addDocument( documentClass, documentMetaData, posData, listFieldInfo, listTrainingDocumentImage );
				}
			}

			// Client data names come from the writer, and names with no stored data are skipped.
			for( String clientDataName : writer.getClientDataTypes() )
			{
				byte [] clientData = this.learnSetRepository.getProjectClientData( internalProjectId, clientDataName );
				if( clientData != null )
					writer.addClientData( clientDataName, clientData );
			}

			writer.close();

			return Response.ok( zipFile ).type( "application/octet-stream" )
					.header( "Content-Disposition", "attachment; filename=\"" + project.getName() + ".zip\"" ).build();
		}
		finally
		{
			// The zip is handed to FileGarbage on every exit, success included, rather than
			// deleted here, because the returned Response still refers to the file.
			FileGarbage.getInstance().add( zipFile );
		}
	}

	@Override
	public void enhanceTestSet( String projectId, String testSetId, List< Attachment> attachments ) throws IOException
	{
		checkNotNull( this.learnSetRepository.getProject( projectId ) );
		ManagedItem< TestDocumentSource> managedTestDocumentSource = checkNotNull(
				this.testDocumentSources.get( testSetId ) );

		List< UploadedData> listUploads = toUploadedData( attachments );
		TemporaryTestDocumentSource temporaryTestDocumentSource = (TemporaryTestDocumentSource) managedTestDocumentSource
				.getItem();

		for( UploadedData uploadedData : listUploads )
		{
			if( uploadedData.getType() != null && uploadedData.getType().equals( "zip" ) )
			{
				temporaryTestDocumentSource.addZip( uploadedData.getData() );
			}
			else
			{
				temporaryTestDocumentSource.add(
						uploadedData.getFilename() != null ? uploadedData.getFilename() : testSetId + '.' + uploadedData.getType(),
						uploadedData.getData() );
			}
		}

		// scan for images/pos
		temporaryTestDocumentSource.getTestDocuments();
	}

	/**
	 * Makes sure a learned extractor exists before extraction. It builds the stream set when the
	 * stream set service has none. When no extractor exists and none can be obtained, it creates
	 * one from the project's settings and declares the project's fields, then learns from the
	 * stream set named after the project. An existing extractor is used as it is, even if the
	 * fields changed after it was learned.
	 */
	private void ensureProjectLearned( Project project )
	{
		String projectId = project.getId();

		if( !ObjectUtils.isEmpty( project.getName() ) )
		{
			log.info( "Ensuring pre-requisites check the project - "
					+ HtmlUtils.htmlEscape( project.getName().replaceAll( "[\\r\\n]", " ") ) + " whether learning is required." );
		}

		// make sure we have a stream set for that project
		ManagedBatchStreamSet batchStreamSet = this.batchStreamSetService.getStreamSet( projectId, false );

		if( batchStreamSet == null )
			this.updateBatchStreamSet( projectId );

		// make sure field extractor was learned
		if( !this.fieldExtractorService.existsExtractor( projectId ) )
		{
			if( this.fieldExtractorService.getFieldExtractor( projectId, false ) == null )
			{
				this.fieldExtractorService.createFieldExtractor( projectId, project.isUseUTF8(), project.isUsePositionalInformationForClassification(), true );
				this.fieldExtractorService.declareFields( projectId, this.learnSetRepository.getDeclaredFields( projectId ) );
			}

			this.fieldExtractorService.learnFromBatch( projectId, projectId, false );
		}

	}

	@Override
	public void existsTestSet( String projectId, String testSetId ) throws IOException
	{
		checkNotNull( this.learnSetRepository.getProject( projectId ) );
		checkNotNull( this.testDocumentSources.get( testSetId ) );
	}

	@Override
	public List< ExtractedData> extractTestDocument( String projectId, String testSetId, String docId ) throws IOException
	{
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		this.ensureProjectLearned( project );

		ManagedItem< TestDocumentSource> managedTestDocumentSource = checkNotNull(
				this.testDocumentSources.get( testSetId ) );

		String posData = managedTestDocumentSource.getItem().getTestDocumentPos( docId );

		if( posData == null )
			throw new WebApplicationException( 404 );

		DocumentAdapter document = PosFileParser.parse( tryConvertOcrToPos( posData ) );
		return this.fieldExtractorService.extract( projectId, document );
	}

	@Override
	public List< ExtractedData> extractTestDocument( String projectId, String testSetId, String docId,
			boolean learned ) throws IOException
	{
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		if( learned )
			this.ensureProjectLearned( project );

		ManagedItem< TestDocumentSource> managedTestDocumentSource = checkNotNull(
				this.testDocumentSources.get( testSetId ) );

		String posData = managedTestDocumentSource.getItem().getTestDocumentPos( docId );

		if( posData == null )
			throw new WebApplicationException( 404 );

		DocumentAdapter document = PosFileParser.parse( tryConvertOcrToPos( posData ) );
		return this.fieldExtractorService.extract( projectId, document );
	}

	public BatchStreamSetServiceImpl getBatchStreamSetService()
	{
		return batchStreamSetService;
	}

	public String getDataDirectory()
	{
		return this.dataDirectory;
	}

	@Override
	public DocumentAdapter getDocumentAdapter( String projectId, int classId, String docId )
	{
		// get metadata
		TrainingDocumentMetaData documentMetaData = this.learnSetRepository.getTrainingDocument( projectId, classId, docId );
		checkNotNull( documentMetaData );

		String posData = this.learnSetRepository.getTrainingDocumentPos( projectId, classId, docId );

		if( posData != null )
		{
			DocumentAdapter document = PosFileParser.parse( tryConvertOcrToPos( posData ) );
			document.setFileName( documentMetaData.getFilename() );
			document.setFields( this.learnSetRepository.getTrainingDocumentFields( projectId, classId, docId ) );
			return document;
		}

		if( !ObjectUtils.isEmpty( projectId ) && !ObjectUtils.isEmpty( docId ) )
		{
			log.error( "Unable to create document adapter for " + projectId.replaceAll( "[\\r\\n]", " " ) + "/" + classId + "/"
					+ docId.replaceAll( "[\\r\\n]", " " ) + " - no pos data found." );
		}
		throw new WebApplicationException( 404 );
	}

	@Override
	public DocumentClass getDocumentClass( String projectId, int classId )
	{
		return checkNotNull( this.learnSetRepository.getDocumentClass( projectId, classId ) );
	}

	@Override
	public List< DocumentClass> getDocumentClasses( String projectId )
	{
		return this.learnSetRepository.getDocumentClasses( projectId );
	}

	@Override
	public List< ClassFieldDeclaration> getDocumentClassFields( String projectId, int classId )
	{
		return this.learnSetRepository.getDocumentClassFieldDeclarations( projectId, classId );
	}

	@Override
	public List< ClassFieldDeclaration> getDocumentClassFields( String projectId )
	{
		return this.learnSetRepository.getDocumentClassFieldDeclarations( projectId, -1 );
	}

	@Override
	public int getDocumentImagePageCnt( String projectId, int classId, String docId )
	{
		TrainingDocumentMetaData metaData = checkNotNull(
				this.learnSetRepository.getTrainingDocument( projectId, classId, docId ) );
		return metaData.getNumPages();
	}

	public FieldExtractorServiceImpl getFieldExtractorService()
	{
		return fieldExtractorService;
	}

	public LearnSetRepository getLearnSetRepository()
	{
		return learnSetRepository;
	}

	public Map< String, Class< ? extends LearnSetWriter>> getLearnSetWriters()
	{
		return learnSetWriters;
	}

	public OCRService getOcrService()
	{
		return ocrService;
	}

	@Override
	public Project getProject( String projectId )
	{
		return checkNotNull( this.learnSetRepository.getProject( projectId ) );
	}

	@Override
	public List< FieldDeclaration> getProjectFields( String projectId )
	{
		// non-existent project returns 404
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		// return full field list
		return this.learnSetRepository.getDeclaredFields( projectId );
	}

	@Override
	public List< FieldStatistics> getProjectFieldStatistics( String projectId, Integer classId )
	{
		return this.learnSetRepository.getFieldStatistics( projectId, classId );
	}

	@Override
	public List< Project> getProjects()
	{
		return this.learnSetRepository.getProjects();
	}

	@Override
	public InputStream getTestDocumentImage( String projectId, String testSetId, String docId, int page ) throws IOException
	{
		return checkNotNull( this.testDocumentSources.get( testSetId ) ).getItem().getTestDocumentImage( docId, page );
	}

	@Override
	public String getTestDocumentPos( String projectId, String testSetId, String docId ) throws IOException
	{
		return checkNotNull( this.testDocumentSources.get( testSetId ) ).getItem().getTestDocumentPos( docId );
	}

	@Override
	public List< TrainingDocumentMetaData> getTestDocuments( String projectId, String testSetId ) throws IOException
	{
		return checkNotNull( this.testDocumentSources.get( testSetId ) ).getItem().getTestDocuments();
	}

	@Override
	public TrainingDocumentMetaData getTrainingDocument( String projectId, int docClassId, String docId )
	{
		return checkNotNull( this.learnSetRepository.getTrainingDocument( projectId, docClassId, docId ) );
	}

	@Override
	public List< FieldInfo> getTrainingDocumentFields( String projectId, int docClassId, String docId )
	{
		return checkNotNull( this.learnSetRepository.getTrainingDocumentFields( projectId, docClassId, docId ) );
	}

	@Override
	public InputStream getTrainingDocumentImage( String projectId, int docClassId, String docId,
			int page )
	{
		log.info("TrainingDocumentImage image page number: " + page);
		TrainingDocumentImage image = this.learnSetRepository.getTrainingDocumentImage( projectId, docClassId, docId,
				page );
		checkNotNull( image );
		log.info("TrainingDocumentImage image content type: " + image.getContentType());
		if ("pdf".equalsIgnoreCase(image.getContentType()))
		{
			log.info("Existing PDF Document has been found for the docId: " + docId);
			List<TrainingDocumentImage> images = null;
			try
			{
				images = PdfUtils.convertPdfToPng(image.getData(), docId, this.dataDirectory + "/tmp/");
				if (null != images && !images.isEmpty())
				{
					log.info(String.format("Migrating the existing pdf document into %1$d image(s).", images.size()));
					// if the pdf is successfully converted, delete original pdf entry and create png for the same
					this.learnSetRepository.deleteTrainingDocImg(docId, "pdf");
					for (int i = 1; i <= images.size(); i++)
					{
						this.learnSetRepository.insertTrainingDocumentPage(docId, i, images.get(i-1));
					}
					log.info("The Existing PDF Document has been migrated and is available in the Learnset.");
				}
			}
			catch (Exception e)
			{
				String errorMessage = "An error occurred while migrating existing pdf to image: " + " " + e.getMessage();
				log.error(errorMessage);
				markCorruptedPDFFound();
				return new ByteArrayInputStream(image.getData());
			}
			// page is 1-based, so page 2 returns images.get(1).
			return new ByteArrayInputStream(images.get(page-1).getData());
		}
        return new ByteArrayInputStream( image.getData() );
	}

	@Override
	public InputStream getTrainingDocumentPos( String projectId, int docClassId, String docId )
	{
		String pos = tryConvertOcrToPos( checkNotNull(
				this.learnSetRepository.getTrainingDocumentPos( projectId, docClassId, docId ) ) );
		try
		{
			return new ByteArrayInputStream( pos.getBytes( "UTF-8" ) );
		}
		catch( UnsupportedEncodingException e )
		{
			return new ByteArrayInputStream( pos.getBytes() );
		}
	}

	@Override
	public List< TrainingDocumentMetaData> getTrainingDocuments( String projectId, int docClassId )
{
		return this.learnSetRepository.getTrainingDocuments( projectId, docClassId );
}

	@Override
	public boolean isLearnable( String projectId )
{
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		List< FieldDeclaration> fieldDeclarationList = this.learnSetRepository.getDeclaredFields( projectId );

		// At least have one field in the project to be learnable

		if( fieldDeclarationList == null || fieldDeclarationList.size() < 1 )
		{
			log.info( "Project must have at least one field to be learnable. " );
			return false;
		}

		List< DocumentClass> list_DocClass = this.learnSetRepository.getDocumentClasses( projectId );

		// At least have one class in the project to be learnable

		if( list_DocClass == null || list_DocClass.size() == 0 )
		{
			log.info( "Project must have at least one class to be learnable. " );
			return false;
		}
		else
		{
			for( DocumentClass doc_class : list_DocClass )
			{

				long found_doc_in_class = 0;
				int classId = doc_class.getId();

				// Look for at least one document in any class.

				for( TrainingDocumentMetaData documentMetaData : this.learnSetRepository.getTrainingDocuments( projectId,
						classId ) )
				{
					if( documentMetaData.isFieldsAvailable() ) // Look for at
																// least a
																// document
																// with field
																// added.
						found_doc_in_class++;
				}

				if( found_doc_in_class > 0 )
				{
					if( !ObjectUtils.isEmpty( projectId ) )
					{
						log.info( "Project having Project Id:" + projectId.replaceAll( "[\\r\\n]", " " ) + " is learnable. " );
					}
					return true;
				}

			}

			log.info( "Project must have at least one document with field values to be learnable. " );
			return false;
		}

}

	@Override
	public boolean isOcrAvailable()
{
		return this.ocrService != null && this.ocrService.isAvailable();
	}

	@Override
	public int learn( String projectId )
	{
		// get the project
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		log.info( "Pre-requisites setup about to start for the project - " + HtmlUtils.htmlEscape( project.getName() )
				+ " before learning process starts." );

		// make sure we have a tmp stream set for that project
		ManagedBatchStreamSet managedBatchStreamSet = this.batchStreamSetService.getStreamSet( projectId, false );

		if( managedBatchStreamSet == null )
			this.updateBatchStreamSet( projectId );

		// make sure we have a field extractor for that project
		if( !this.fieldExtractorService.existsExtractor( projectId ) )
		{
			if( this.fieldExtractorService.getFieldExtractor( projectId, false ) == null )
				this.fieldExtractorService.createFieldExtractor( projectId, true );
		}

		// declare fields
		this.fieldExtractorService.declareFields( projectId, this.learnSetRepository.getDeclaredFields( projectId ) );
		this.fieldExtractorService.setUsePositionalInformationForClassification( projectId,
				project.isUsePositionalInformationForClassification() );
		this.fieldExtractorService.setUseUTF8( projectId, project.isUseUTF8() );

		// learn
		return this.fieldExtractorService.learnFromBatch( projectId, projectId, false );
	}

	@Override
	public List< List< WordInfo>> locateTarget( String projectId, int docClassId, String docId,
			String fieldValue, String fieldType )
	{
		String value = FieldValueNormalizer.tryNormalize( fieldType, fieldValue );

		String posData = checkNotNull(
				this.learnSetRepository.getTrainingDocumentPos( projectId, docClassId, docId ) );

		CppGarbage garbage = new CppGarbage();
		try
		{
			FieldExtractor tmpExtractor = new FieldExtractor();
			garbage.add( tmpExtractor );
			WSDocumentAdapter document = new WSDocumentAdapter( PosFileParser.parse( tryConvertOcrToPos( posData ) ), null, tmpExtractor.getUseUTF8() );
			garbage.add( document );
			return ManagedFieldExtractor.locateTarget( tmpExtractor, document, value, fieldType );
		}
		finally
		{
			garbage.destroyObjects();
		}
	}

	@Override
	public List< FieldLocations> locateTargets( String projectId, int docClassId, String docId )
	{
		// get the project
		Project project = checkNotNull( this.learnSetRepository.getProject( projectId ) );

		// cache fields for project
		List< FieldDeclaration> declaredFields = this.learnSetRepository.getDeclaredFields( projectId );
		FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );

		FieldDeclaration fieldDeclarationCompany = fieldDeclarationSet.getCompanyField();

		// load pos data
		String posData = checkNotNull( this.learnSetRepository.getTrainingDocumentPos( projectId, docClassId, docId ) );
		List< FieldInfo> fieldInfoList = this.learnSetRepository.getTrainingDocumentFields( projectId, docClassId, docId );

		CppGarbage garbage = new CppGarbage();

		try
		{
			FieldExtractor tmpExtractor = new FieldExtractor();
			garbage.add( tmpExtractor );

			DocumentAdapter intermediateDocument = PosFileParser.parse( tryConvertOcrToPos( posData ) );
			WSDocumentAdapter document = new WSDocumentAdapter( intermediateDocument, null, project.isUseUTF8() );
			garbage.add( document );

			List< LocateTargetRequest> locateTargetRequestList = new ArrayList< LocateTargetRequest>();
			List< FieldInfo> fieldInfos = new ArrayList< FieldInfo>();

			for( FieldInfo fieldInfo : fieldInfoList )
			{
				// skip company field
				if( fieldDeclarationCompany != null && fieldInfo.getFieldId() != fieldDeclarationCompany.getFieldId() )
				{
					// get field declaration
					FieldDeclaration field = fieldDeclarationSet.get( fieldInfo.getFieldId() );

					// Requests are made only when a company field is declared. fieldInfos and the
					// request list stay index-aligned for the translation loop below.
					fieldInfos.add( fieldInfo );
					locateTargetRequestList
					.add( new LocateTargetRequest( FieldValueNormalizer.tryNormalize( field.getType(), fieldInfo.getValue() ),
							field.getType() ) );
				}
			}

			com.velrelin.capture.columbus.DocumentAdapter target = tmpExtractor.locateTargets( document,
					locateTargetRequestList.toArray( new LocateTargetRequest [locateTargetRequestList.size()] ) );
			garbage.add( target );

			// The result adapter exposes all words and the full document text, and each word holds
			// an offset into that text.
			List< com.velrelin.capture.columbus.WordInfo> words = target.getDocumentWords();
			String wordText = target.getDocumentText();
			List< FieldLocations> fieldLocations = new ArrayList< FieldLocations>();

			for( int index = 0; index < locateTargetRequestList.size(); ++index )
			{
				LocateTargetRequest request = locateTargetRequestList.get( index );
				FieldInfo fieldInfo = fieldInfos.get( index );

				// create list of word infos
				List< List< WordInfo>> locations = new ArrayList< List< WordInfo>>();

				// translate result
				for( int[] reference : request.getResult() )
				{
					try
					{
						List< WordInfo> listWordInfo = new ArrayList< WordInfo>();
						for( int wordIndex : reference )
					{
							com.velrelin.capture.columbus.WordInfo wInfo = words.get( wordIndex );
							WordInfo stringWord = new WordInfo();
							stringWord.setPageNumber( wInfo.getPageNumber() );
							stringWord.setBoundingBox( new BoundingBox(
									wInfo.getBoundingBox().getLeftEdge(),
									wInfo.getBoundingBox().getTopEdge(),
									wInfo.getBoundingBox().getRightEdge(),
									wInfo.getBoundingBox().getBottomEdge() ) );
							// A word's text runs from its offset to the next NUL character in the
							// document text; for example, text "ACME\0Inc\0" with offset 5 gives
							// "Inc". If no NUL follows, substring throws and the catch below drops
							// that reference.
							int startIndex = wInfo.getTextOffset();
							int endIndex = wordText.indexOf( 0, startIndex + 1 );
							stringWord.setWord( wordText.substring( startIndex, endIndex ) );
							listWordInfo.add( stringWord );
					}
						locations.add( listWordInfo );
					}
					catch( IndexOutOfBoundsException e )
					{
						// An out-of-range word index drops only that candidate sequence; the
						// field's other candidates are kept.
						log.error( "Illegal word index for locate target: " + e.toString() );
				}
			}

				fieldLocations.add( new FieldLocations( fieldInfo, locations ) );
			}
			if( !ObjectUtils.isEmpty( docId ) )
			{
				log.info( "Target fieldLocations identified successfully for document id -"
						+ docId.replaceAll( "[\\r\\n]", " " ) );
			}
			return fieldLocations;
		}
		finally
		{
			garbage.destroyObjects();
		}
	}

	@Override
	public void moveTraininigDocument( String projectId, int docClassId, String docId, int targetDocClassId )
	{
		checkNotNull( this.learnSetRepository.getProject( projectId ) );

		this.learnSetRepository.moveTrainingDocument( projectId, docClassId, docId, targetDocClassId );
	}

	/**
	 * Called through the listener installed in setFieldExtractorService. updateProjectLearnDate
	 * receives true when the extractor is deleted and false after learning.
	 */
	void onFieldExtractorDeleted( String projectId )
{
		this.learnSetRepository.updateProjectLearnDate( projectId, true );
}

	void onFieldExtractorLearned( String projectId )
{
		this.learnSetRepository.updateProjectLearnDate( projectId, false );
}

	public void setBatchStreamSetService( BatchStreamSetServiceImpl batchStreamSetService )
{
		this.batchStreamSetService = batchStreamSetService;
}

	public void setDataDirectory( String dataDirectory )
	{
		this.dataDirectory = dataDirectory;
	}

	@Override
	public void setDocumentClassFields( String projectId, int classId,
			List< ClassFieldDeclaration> declaredFields )
{
		// get document class instance
		DocumentClass documentClass = this.learnSetRepository.getDocumentClass( projectId, classId );
		checkNotNull( documentClass );

		this.learnSetRepository.setDocumentClassFieldDeclarations( projectId, classId, declaredFields );
}

	/**
	 * Also installs a listener so that extractor deletion and learning update the project's learn
	 * date in the repository. Those updates happen only when the service is set through this
	 * method.
	 */
	public void setFieldExtractorService( FieldExtractorServiceImpl fieldExtractorService )
{
		this.fieldExtractorService = fieldExtractorService;

		if( this.fieldExtractorService != null )
		{
			this.fieldExtractorService.setFieldExtractorListener( new FieldExtractorListener()
			{
				@Override
				public void fieldExtractorDeleted( String projectId )
				{
					LearnSetManagerServiceImpl.this.onFieldExtractorDeleted( projectId );
				}

				@Override
				public void fieldExtractorLearned( String projectId )
				{
					LearnSetManagerServiceImpl.this.onFieldExtractorLearned( projectId );
				}
			} );
		}
	}

	/**
	 * The repository doubles as the transaction handle when it implements TransactionSupport;
	 * otherwise a new NoTransactionSupport replaces any earlier handle.
	 */
	public void setLearnSetRepository( LearnSetRepository learnSetRepository )
	{
		this.learnSetRepository = learnSetRepository;
		if( this.learnSetRepository instanceof TransactionSupport )
			this.learnSetRepositoryTransaction = (TransactionSupport) this.learnSetRepository;
		else
			this.learnSetRepositoryTransaction = new NoTransactionSupport();
	}

	public void setLearnSetWriters( Map< String, Class< ? extends LearnSetWriter>> learnSetWriters )
	{
		this.learnSetWriters = learnSetWriters;
	}

	/**
	 * Each call registers a new OCRResultHandler with the given service.
	 */
	public void setOcrService( OCRService ocrService )
	{
		this.ocrService = ocrService;
		if( this.ocrService != null )
			this.ocrService.registerListener( new OCRResultHandler() );
	}

	@Override
	public void setProjectFields( String projectId, List< FieldDeclaration> declaredFields )
	{
		// get the project
		Project project = this.learnSetRepository.getProject( projectId );
		checkNotNull( project );

		List<FieldDeclaration> uniqueFields = removeDuplicateFieldDeclaration(declaredFields);
		
		if( uniqueFields == null || uniqueFields.isEmpty() )
		{
			String str = "Empty fields are not permissable. Please choose valid fields.";
			log.error(str);
			throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST).
					entity(str).build());
		}
		// set fields
		this.learnSetRepository.updateDeclaredFields( projectId, uniqueFields );
}

	@Override
	public void setTrainingDocumentFields( String projectId, int docClassId, String docId,
			List< FieldInfo> fieldInfoList )
	{

		TrainingDocumentMetaData trainingDocument = checkNotNull(
				this.learnSetRepository.getTrainingDocument( projectId, docClassId, docId ) );
		adjustFieldPages(fieldInfoList);
		this.learnSetRepository.storeTrainingDocumentFields( projectId, docClassId, docId, fieldInfoList );
	}

	/**
	 * Fields without a usable location get page -1; fields with one keep the page they came with.
	 * The FieldInfo objects in the list are changed in place.
	 */
	private void adjustFieldPages(List<FieldInfo> fieldList)
	{
		for (FieldInfo fieldInfo : fieldList)
		{
			if (!isLimitedLearningEnabled(fieldInfo))
			{
				fieldInfo.setPageNumber(-1);
			}
		}
	}

	/**
	 * A location counts when it exists and any of its four edges is non-zero. For example, (0, 0,
	 * 0, 0) or null counts as none, while (0, 0, 120, 0) counts.
	 */
	private boolean isLimitedLearningEnabled(FieldInfo fieldInfo)
	{
		// Field has limited learning enabled if it has a location with interesting data
		BoundingBox location = fieldInfo.getLocation();
		if (location == null)
		{
			return false;
		}
		if (location.getBottom() != 0)
		{
			return true;
		}
		if (location.getLeft() != 0)
		{
			return true;
		}
		if (location.getRight() != 0)
		{
			return true;
		}
		if (location.getTop() != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setTrainingDocumentImage( String projectId, int docClassId, String docId,
			boolean performOcr, List< Attachment> attachments )
	{
		checkNotNull( this.learnSetRepository.getTrainingDocument( projectId, docClassId, docId ) );

		List< UploadedData> listUploads = toUploadedData( attachments );
		UploadedData imageUpload = this.doSetTrainingDocumentImage( projectId, docClassId, docId, listUploads );

		if( imageUpload != null && performOcr )
		{
			// initiate ocr service
			if( this.ocrService == null || !this.ocrService.isAvailable() )
			{
				log.warn( "unable to do OCR on image of " + docId.replaceAll( "[\\r\\n]", " ")
						+ " - no OCR engine available." );
				return;
			}
			else if( !imageUpload.getType().equals( "tif" ) )
			{
				log.warn( "unable to do OCR on image of " + docId.replaceAll( "[\\r\\n]", " ")
						+ " - images is not a tiff." );
				return;
			}

			this.submitToOCRService( projectId, docClassId, docId, imageUpload.getData() );
		}
	}

	@Override
	public void setTraininigDocumentPos( String projectId, int docClassId, String docId,
			List< Attachment> attachments )
	{
		checkNotNull( this.learnSetRepository.getTrainingDocument( projectId, docClassId, docId ) );

		List< UploadedData> listUploads = toUploadedData( attachments );
		this.doSetTrainingDocumentPos( projectId, docClassId, docId, listUploads );
	}

	/**
	 * Applies a finished OCR job: the normalized TIFF is converted to PNG pages and stored, then
	 * the OCR pos data is stored. Without a normalized image nothing is stored; a failed
	 * conversion is logged and the pos data is still stored.
	 */
	private void storeTrainingDocumentOcrResult( String projectId, int docClassId, String docId,
			OCRResult ocrResult )
	{

		if( ocrResult.getNormalizedImage() != null )
		{
			try
			{
				this.learnSetRepository.storeTrainingDocumentImages( projectId, docClassId, docId,
						ImageUtils.tiffToPng( ocrResult.getNormalizedImage(), this.dataDirectory + "/tmp/" ) );
			}
			catch( IOException e1 )
			{
				log.warn( "Unable to store normalized image", e1 );
			}

			if( !ObjectUtils.isEmpty( docId ) )
			{
				log.info( "OCR completed for " + docId.replaceAll( "[\\r\\n]", " ") + " - storing pos data" );
			}
			this.learnSetRepository.storeTrainingDocumentPos( projectId, docClassId, docId, ocrResult.getPosData() );
		}

	}

	/**
	 * Submits the image under the key "TR_<projectId>_<docClassId>_<docId>", for example
	 * "TR_p1_3_abc", and records the outcome as the document's pos status. The status is QUEUED
	 * after a successful submit and FAILED on IOException; a runtime exception leaves UNAVAILABLE,
	 * written by the finally block before the exception propagates.
	 */
	private void submitToOCRService( String projectId, int docClassId, String docId, byte [] imageData )
{
		String ocrDocId = PREFIX_OCR_TRAINING + projectId + "_" + docClassId + "_" + docId;

		if( !ObjectUtils.isEmpty( docId ) )
		{
			log.info( "Schedule image of " + docId.replaceAll( "[\\r\\n]", " ") + " for OCR processing" );
		}

		int posStatus = TrainingDocumentMetaData.POS_STATUS_UNAVAILABLE;
		try
		{
			this.ocrService.submit( ocrDocId, imageData );
			posStatus = TrainingDocumentMetaData.POS_STATUS_QUEUED;
		}
		catch( IOException e )
		{
			posStatus = TrainingDocumentMetaData.POS_STATUS_FAILED;

			if( !ObjectUtils.isEmpty( docId ) )
			{
				log.error( "OCR processing of " + docId.replaceAll( "[\\r\\n]", " ") + " failed", e );
			}
		}
		finally
		{
			this.learnSetRepository.updateTrainingDocumentPosStatus( projectId, docClassId, docId, posStatus );
		}
	}

	/**
	 * Returns pos text unchanged unless it looks like the comma-separated format that
	 * LxkOcrFileConverter reads. The test looks at the second line of the trimmed text, which must
	 * split into at least 8 comma tokens with at least 7 counted by
	 * FileTypeDetector.countNumberFields. It also needs more lines with 8 or more columns than
	 * lines with 7 or fewer.
	 */
	private String tryConvertOcrToPos( String posString )
	{
		String text = posString.trim();
		int firstNewline = text.indexOf( '\n' );
		int secondNewline = text.indexOf( '\n', firstNewline + 1 );

		if( firstNewline > -1 && secondNewline > firstNewline )
		{
			// The substring starts at the first newline, and trimming removes it; text
			// "h\n1,2,3,4,5,6,7,8\nx" yields "1,2,3,4,5,6,7,8". Text with a single line has no
			// second newline and is returned unchanged.
			String line = text.substring( firstNewline, secondNewline ).trim();
			String[] parts = StringUtils.splitPreserveAllTokens( line, "," );

			if( determineLexOcrFromLines(text) && parts.length >= 8 && FileTypeDetector.countNumberFields( parts, true ) >= 7 )
			{
				log.info( "OCR value length greater than 7, i.e. " + parts.length + "which is unusual" );
				return new LxkOcrFileConverter().convert( text );
			}
		}

		return posString;
	}

	/**
	 * Majority vote over lines split on CR or LF: three lines of 8 columns against one header line
	 * of 2 columns returns true, and a tie returns false. String.split drops trailing empty
	 * tokens, so "a,b,,," counts as 2 columns.
	 */
	private static boolean determineLexOcrFromLines( String text )
	{
		String[] lines = StringUtils.split( text, "\r\n" );
		int seven_column_lines = 0;
		int greater_than_equal_to_eight_column_lines = 0;

		for( String line : lines )
		{
			String[] parts = line.trim().split( "," );
			if( parts.length <= 7 )
			{
				seven_column_lines++;
			}

			if( parts.length >= 8 )
			{
				greater_than_equal_to_eight_column_lines++;
			}
		}

		if( greater_than_equal_to_eight_column_lines > seven_column_lines )
			return true;
		else
			return false;
	}

	@Override
	public void updateBatchStreamSet( String projectId )
	{
		Project project = checkNotNull( this.learnSetRepository.getProject( projectId ) );

		List< FieldDeclaration> declaredFields = this.learnSetRepository.getDeclaredFields( projectId );
		FieldDeclarationSet fieldDeclarationSet = new FieldDeclarationSet( declaredFields );

		FieldDeclaration fieldDeclarationCompany = fieldDeclarationSet.getCompanyField();

		ManagedBatchStreamSet managedBatchStreamSet = this.batchStreamSetService.getStreamSet( projectId, false );

		if( managedBatchStreamSet == null )
		{
			try
			{
				this.batchStreamSetService.createStreamSet( projectId, true );
				this.batchStreamSetService.setDeclaredFields( projectId, declaredFields );
				managedBatchStreamSet = this.batchStreamSetService.getStreamSet( projectId, false );
			}
			catch( IOException e )
			{
				log.error( "unable to create new stream set", e );
				try
				{
					this.batchStreamSetService.deleteStreamSet( projectId );
				}
				catch( Exception f )
				{
				}
				throw new WebApplicationException( 503 );
			}
		}

		int documentCount = 0;

		// Locking the managed set keeps concurrent rebuilds of the same project through this
		// method from interleaving.
		synchronized( managedBatchStreamSet )
		{
			try
			{
				managedBatchStreamSet.setUseUTF8( project.isUseUTF8() );
			}
			catch( Exception e )
			{
				log.warn( "Unable to persist stream set state after switching to UTF-8", e );
			}
			managedBatchStreamSet.recreate();
			managedBatchStreamSet.setContainsUnflushedData( true );
			log.info( "Adding documents to streamset for " + projectId.replaceAll( "[\\r\\n]", " " ) );
			for( DocumentClass documentClass : this.learnSetRepository.getDocumentClasses( projectId ) )
			{
				log.info( "The document class is " + documentClass.getName() + " having id -" + documentClass.getId() );
				for( TrainingDocumentMetaData documentMetaData : this.learnSetRepository.getTrainingDocuments( projectId,
						documentClass.getId() ) )
				{
					log.info( "The document being processed - " + documentMetaData.getFilename() );
					if( !documentMetaData.isFieldsAvailable() || documentMetaData.getPosStatus() != TrainingDocumentMetaData.POS_STATUS_AVAILABLE )
						continue;

					String posData = this.learnSetRepository.getTrainingDocumentPos( projectId, documentClass.getId(),
							documentMetaData.getId() );

					if( posData == null )
						continue;

					DocumentAdapter document = PosFileParser.parse( tryConvertOcrToPos( posData ) );

					// skip documents without text
					if( document.getWords() == null || document.getWords().size() <= 0 )
					{
						log.warn( "skipping " + documentMetaData + " - no text" );
						continue;
					}

					// set filename
					if( documentMetaData.getFilename() != null )
						document.setFileName( documentMetaData.getFilename() + ".tif" );
					else
						document.setFileName( documentMetaData.getId() + ".tif" );

					// set fields
					List< FieldInfo> fieldInfoList = this.learnSetRepository.getTrainingDocumentFields( projectId,
							documentClass.getId(), documentMetaData.getId() );
					// Writes the class id into the company field, inserting that field at the
					// front if the document lacks it, and normalizes the other values by type; for
					// class 7 the company value becomes "7".
					fieldInfoList = normalizeFieldValues( fieldDeclarationSet, fieldInfoList, fieldDeclarationCompany,
							documentClass.getId() );

					document.setFields( fieldInfoList );

					// add to stream set
					if( fieldInfoList.size() > 0 )
					{
						// The native wrapper is freed right after adding, in finally, whether or
						// not addDocument succeeds.
						WSDocumentAdapter wrappedDocument = new WSDocumentAdapter( document, fieldDeclarationSet,
								managedBatchStreamSet.isUseUTF8() );

						try
						{
							// documentCount counts attempted additions, including documents that
							// addDocument rejected.
							documentCount++;
							if( !managedBatchStreamSet.getItem().addDocument( wrappedDocument ) )
								if( !ObjectUtils.isEmpty( document.getFileName() ) )
								{
									log.warn( "Unable to add " + document.getFileName().replaceAll( "[\\r\\n]", " " ) );
								}
						}
						finally
						{
							wrappedDocument.destroyCppObject();
						}
					}
				}
			}
		}

		if( !ObjectUtils.isEmpty( projectId ) )
		{
			log.info( "Streamset for " + projectId.replaceAll( "[\\r\\n]", " " ) + " built with " + documentCount
					+ " documents, " + declaredFields.size() + " fields" );
		}
	}

	/**
	 * Returns (isInvalid, message). The checks run in order (empty name, empty project id, class
	 * id below 1, unknown project, unknown class) and the first failure's message wins. For
	 * example, name "X" with project "" and class 0 reports the empty project id.
	 */
	private Pair< Boolean, String> updateDocumentClassValidation( String projectId, int classId,
			String className )
{
		String str = "";
		boolean isInvalid = false;

		if( ObjectUtils.isEmpty( className ) )
		{
			str = "Empty Class name is not permissable. Please choose a valid name.";
			isInvalid = true;
		}
		else if( ObjectUtils.isEmpty( projectId ) )
		{
			str = "Empty Project Id is not permissable. Please choose a valid projectId.";
			isInvalid = true;
		}
		else if( classId < 1 )
		{
			str = "Class Id should be greater than 0. Please choose a valid classId.";
			isInvalid = true;
		}
		else if( !doesProjectExist( projectId ) )
		{
			str = "No project exists with the given projectId - " + HtmlUtils.htmlEscape( projectId )
			+ ". Please choose a valid projectId.";
			isInvalid = true;
		}
		else if( !doesClassExistInProject( projectId, classId ) )
		{
			str = "No class exists with the given classId - " + classId
					+ " in the project. Please choose a valid classId.";
			isInvalid = true;
		}

		return new Pair< Boolean, String>( isInvalid, str );
}

	@Override
	public void updateDocumentClass( String projectId, int classId, String className )
{
		if( !ObjectUtils.isEmpty( className ) && !ObjectUtils.isEmpty( projectId ) )
		{
			className = className.trim();
			projectId = projectId.trim();
			className = sanitizeXSSAttack( className );
			projectId = sanitizeXSSAttack( projectId );
		}

		Pair< Boolean, String> validationPair = updateDocumentClassValidation( projectId, classId,
				className );
		boolean isInvalid = validationPair.getKey();
		String str = validationPair.getValue();

		if( isInvalid )
		{
			log.error( str.replaceAll( "[\\r\\n]", " ") );
			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( str ).build() );
		}
		if( !canCreateClass( className, projectId ) )
		{
			str = "The class: " + HtmlUtils.htmlEscape( className )
			+ " already exists. Please choose a different name.";
			log.error( str.replaceAll( "[\\r\\n]", " ") );

			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( str ).build() );
		}
		DocumentClass documentClass = new DocumentClass( classId, className );

		this.learnSetRepository.updateDocumentClass( projectId, documentClass );
	}


	@Override
	public void updateProject( String projectId, String name, boolean usePositional, boolean useUTF8, String useClassificationParameter, int threshold, int distance  )
	{
		String str = "";

		if( !ObjectUtils.isEmpty( name ) )
		{
			name = name.trim();
			name = sanitizeXSSAttack( name );
		}
		// get the project
		Project project = this.getProject( projectId );
		checkNotNull( project );

		if( ObjectUtils.isEmpty( name ) )
		{
			str = "Empty Project name is not permissable. Please choose a valid name.";
			log.error( str );
			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( str ).build() );
		}
		else if( !canCreateProject( projectId, name ) )
		{
			String errorMessage = "The project: " + HtmlUtils.htmlEscape( name ) + " already exists. Please choose a different name.";
			log.error( errorMessage );
			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
		}
		else
		{
			ValidatorPropertiesResult validatorPropertiesResult = validateAllClassificationParamValues( useClassificationParameter, threshold, distance );
			if( !validatorPropertiesResult.isValid() )
			{
				String errorMessage = validatorPropertiesResult.getReason();
				log.error( errorMessage );
				throw new WebApplicationException(
						Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
			}

		}
		Project updatedProject = new Project( projectId, name, usePositional, useUTF8 );
		updatedProject.setUseClassificationParameter( useClassificationParameter );
		updatedProject.setThreshold( threshold );
		updatedProject.setDistance( distance );

		this.learnSetRepository.updateProject( updatedProject );
}

	@Override
	public List< DocumentImportStatus> uploadTrainingSet( String projectId, boolean append,
			List< Attachment> attachments ) throws IOException
{
		// Reduced to the last path element, as in downloadTrainingSet.
		String internalProjectId = Paths.get( projectId ).normalize().getFileName().toString();
		checkNotNull( this.learnSetRepository.getProject( internalProjectId ) );

		TrainingSetImportTool importTool = new TrainingSetImportTool( this.learnSetRepository, this.ocrService,
				internalProjectId, this.dataDirectory + "/tmp/" );

		List< DocumentImportStatus> listDocumentImportStatus = new ArrayList< DocumentImportStatus>();
		log.info( "check attachements" );
		try
{
			this.learnSetRepositoryTransaction.startTransaction();
			for( Attachment attachment : attachments )
	{
				String fileName = attachment.getContentDisposition().getParameter( "filename" ).toLowerCase();

				if( fileName.endsWith( ".zip" ) )
		{
					DataHandler dataHandler = attachment.getDataHandler();
					File importDirectory = new File( this.dataDirectory + "/tmp/" );
					importDirectory.mkdirs();
					File zipFile = File.createTempFile( internalProjectId, ".zip", importDirectory );
					FileOutputStream os = null;
					try
	{
						os = new FileOutputStream( zipFile );
						IOUtils.copy( dataHandler.getInputStream(), os );
						os.flush();
						IOUtils.closeQuietly( dataHandler.getInputStream() );

						log.info( "Import from " + zipFile );
						listDocumentImportStatus.addAll( importTool.importFromZip( zipFile, append ) );
					}
					finally
					{
						if( os != null )
							IOUtils.closeQuietly( os );
						zipFile.delete();
					}
		}
	}

			this.learnSetRepositoryTransaction.commitTransaction();
}
		finally
		{
			// An exception leaves the transaction open, so it is rolled back here while the
			// exception propagates.
			if( this.learnSetRepositoryTransaction.isTransactionOpen() )
				this.learnSetRepositoryTransaction.rollbackTransaction();
}
		return listDocumentImportStatus;
}

	/**
	 * Shared null guard: null becomes a 404 WebApplicationException; otherwise the argument is
	 * returned for chaining.
	 */
	private static < T> T checkNotNull( T instance )
{
		if( instance == null )
			throw new WebApplicationException( 404 );
		return instance;
}

	/**
	 * Changes and returns the given list. Values of undeclared fields are left unchanged.
	 * targetField, when given, gets targetValue as text and is inserted at index 0 if absent.
	 * Other values are normalized by declared type, keeping the old value if normalization fails.
	 * For example, class 7 and a list without a company field give [company=7, ...].
	 */
	private static List< FieldInfo> normalizeFieldValues( FieldDeclarationSet fieldDeclarationSet,
			List< FieldInfo> fieldInfoList, FieldDeclaration targetField, int targetValue )
{
		boolean populatedField = false;
		for( FieldInfo fieldInfo : fieldInfoList )
	{
			FieldDeclaration declaration = fieldDeclarationSet.get( fieldInfo.getFieldId() );
			if( declaration == null )
				continue;

			if( targetField != null && targetField.getFieldId() == declaration.getFieldId() )
			{
				populatedField = true;
				fieldInfo.setValue( Integer.toString( targetValue ) );
				continue;
			}

			try
	{
				fieldInfo
						.setValue( FieldValueNormalizer.tryNormalize( declaration.getType(), fieldInfo.getValue() ) );
	}
			catch( Exception fnex )
		{
				String value = fieldInfo.getValue().replaceAll( "[\\r\\n]", " " );
				log.warn( "field normalization error for " + value, fnex );
		}
		}

		if( !populatedField && targetField != null )
	{
			FieldInfo fieldInfo = new FieldInfo( targetField.getFieldId(), Integer.toString( targetValue ) );
			if( !ObjectUtils.isEmpty(targetField.getName()) && !ObjectUtils.isEmpty(fieldInfo.getValue()) )
			{
				log.debug( targetField.getName().replaceAll( "[\\r\\n]", " " ) + " = " + fieldInfo.getValue().replaceAll( "[\\r\\n]", " ") );
			}

			fieldInfoList.add( 0, fieldInfo );
	}

		return fieldInfoList;
	}

	/**
	 * Wraps each attachment as UploadedData and drops those whose type could not be determined. An
	 * IOException while reading any attachment aborts with 400.
	 */
	private static List< UploadedData> toUploadedData( List< Attachment> attachments )
	{
		try
	{
			List< UploadedData> listUploads = new ArrayList< UploadedData>();

				for( Attachment attachment : attachments )
				{
					UploadedData uploadedData = new UploadedData( attachment );

					if( uploadedData.getType() != null )
					{
						listUploads.add( uploadedData );
					}
					else
					{
						log.warn( "Unrecogneized file type in attachments." );
					}
				}
			return listUploads;
		}
		catch( IOException ioe )
		{
			log.error( "Error while accessing attachments", ioe );
			throw new WebApplicationException(
					Response.status( Response.Status.BAD_REQUEST ).entity( "Error while accessing attachments." ).build() );
		}
	}

	/**
	 * Compares trimmed ids ignoring case; the given id must not be null.
	 */
	private boolean doesProjectExist( String projectId )
	{
		List< Project> listProject = this.learnSetRepository.getProjects();

		projectId = projectId.trim();
		for( Project existingProject : listProject )
		{
			String existingProjectId = existingProject.getId().trim();

			if( existingProjectId.equalsIgnoreCase( projectId ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A name is free when no existing project has it, ignoring case and trimming existing names.
	 * With a non-empty projectId, the project with that same id is not counted, so renaming a
	 * project to its own name passes.
	 */
	private boolean canCreateProject( String projectId, String projectName )
	{
		List< Project> listProject = this.learnSetRepository.getProjects();

		for( Project existingProject : listProject )
		{
			String existingProjectName = existingProject.getName().trim();
			if( ObjectUtils.isEmpty( projectId ) )
			{
				if( projectName.equalsIgnoreCase( existingProjectName ) )
				{
					return false;
				}
			}
			else
			{
				if( projectName.equalsIgnoreCase( existingProjectName )
						&& !projectId.equalsIgnoreCase( existingProject.getId() ) )
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Looks for an exact id match among the project's classes.
	 */
	private boolean doesClassExistInProject( String projectId, int classId )
	{
		List< DocumentClass> listDocumentClass = this.learnSetRepository.getDocumentClasses( projectId );

		for( DocumentClass existingClass : listDocumentClass )
		{
			if( existingClass.getId() == classId )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches against trimmed existing names ignoring case; className is compared as given.
	 */
	private boolean canCreateClass( String className, String projectId )
	{
		List< DocumentClass> listDocumentClass = this.learnSetRepository.getDocumentClasses( projectId );

		for( DocumentClass existingClass : listDocumentClass )
					{
			String existingClassName = existingClass.getName().trim();
			if( className.equalsIgnoreCase( existingClassName ) )
							{
				return false;
							}
					}

		return true;
					}

	@Override
	public String copyTestDocument( String projectId, String testSetId, String documentId, int targetClassId,
			List< FieldInfo> fieldInfoList ) throws IOException
					{
		checkNotNull( this.learnSetRepository.getDocumentClass( projectId, targetClassId ) );
						// load test document
		ManagedTestDocumentSource testDocumentSource = checkNotNull(
				(ManagedTestDocumentSource) this.testDocumentSources.get( testSetId ) );
		TrainingDocumentMetaData documentMetaData = null;

		// Linear search; if ids repeat, the last match is used.
		for( TrainingDocumentMetaData metaData : testDocumentSource.getItem().getTestDocuments() )
		{
			if( metaData.getId().equals( documentId ) )
			{
				documentMetaData = metaData;
							}
					}

		checkNotNull( documentMetaData );

		String newDocumentId = null;

		// copy to learn set
		newDocumentId = this.learnSetRepository.createTrainingDocument( projectId, targetClassId, documentId );

		try
				{
			List< TrainingDocumentImage> imageList = new ArrayList< TrainingDocumentImage>();
			// Pages 1 to getNumPages() are read; with zero pages no images are stored.
			for( int i = 0; i < documentMetaData.getNumPages(); i++ )
							{
				InputStream in = testDocumentSource.getItem().getTestDocumentImage( documentId, i + 1 );
				byte [] bytes = IOUtils.toByteArray( in );
				String contentType = FileTypeDetector.detectFileType( bytes );
				imageList.add( new TrainingDocumentImage( contentType, bytes ) );
					}
			if( imageList.size() > 0 )
				this.learnSetRepository.storeTrainingDocumentImages( projectId, targetClassId, newDocumentId,
						imageList );

			this.learnSetRepository.storeTrainingDocumentPos( projectId, targetClassId, newDocumentId,
					testDocumentSource.getItem().getTestDocumentPos( documentId ) );

			// store fields
			if( fieldInfoList != null && fieldInfoList.size() > 0 )
				this.learnSetRepository.storeTrainingDocumentFields( projectId, targetClassId, newDocumentId,
						fieldInfoList );
					}
		catch( IOException | RuntimeException e )
				{
			// document copy failed. clean up and re-throw
			this.learnSetRepository.deleteTrainingDocument( projectId, targetClassId, newDocumentId );
			throw e;
				}

		return newDocumentId;
					}

	@Override
	public TrainingDocumentMetaData getTestDocumentMeta( String projectId, String testSetId, String documentId )
			throws IOException
				{
									ManagedItem< TestDocumentSource> testDocumentSource = checkNotNull(
										this.testDocumentSources.get( testSetId ) );
									for( TrainingDocumentMetaData metaData : testDocumentSource.getItem().getTestDocuments() )
									{
						if( metaData.getId().equals( documentId ) )
											{
							return metaData;
									}
								}

									return null;
							}

	@Override
	public List< List< WordInfo>> locateTargetOnTestDocument( String projectId, String testSetId,
			String documentId, String fieldValue, String fieldType ) throws IOException
				{
		ManagedTestDocumentSource testDocumentSource = (ManagedTestDocumentSource) checkNotNull(
				this.testDocumentSources.get( testSetId ) );

		String value = FieldValueNormalizer.tryNormalize( fieldType, fieldValue );

		String posData = checkNotNull( testDocumentSource.getItem().getTestDocumentPos( documentId ) );

		CppGarbage garbage = new CppGarbage();
		try
					{
			FieldExtractor tmpExtractor = new FieldExtractor();
			garbage.add( tmpExtractor );
			WSDocumentAdapter document = new WSDocumentAdapter( PosFileParser.parse( tryConvertOcrToPos( posData ) ), null, tmpExtractor.getUseUTF8() );
			garbage.add( document );
			return ManagedFieldExtractor.locateTarget( tmpExtractor, document, value, fieldType );
					}
		finally
		{
			garbage.destroyObjects();
		}
	}

	@Override
	public String startTrainingSetUpload( String projectId, boolean append, List< Attachment> attachments )
			throws IOException
	{
		checkNotNull( this.learnSetRepository.getProject( projectId ) );

		// The import tool is shared with the background thread and is the source of the upload
		// status.
		TrainingSetImportTool importTool = new TrainingSetImportTool( this.learnSetRepository, this.ocrService,
				projectId, this.dataDirectory + "/tmp/" );
		log.info( "Check attachements." );
		try
		{
			for( Attachment attachment : attachments )
			{
				String fileName = attachment.getContentDisposition().getParameter( "filename" ).toLowerCase();
				if( fileName.endsWith( ".zip" ) )
				{
					DataHandler dataHandler = attachment.getDataHandler();
						File importDirectory = new File( this.dataDirectory + "/tmp/" );
						importDirectory.mkdirs();
						File zipFile = File.createTempFile( projectId, ".zip", importDirectory );
					// The temp file is fully written and closed before the import thread starts
					// reading it.
					FileOutputStream os = new FileOutputStream( zipFile );
					try
				{
						IOUtils.copy( dataHandler.getInputStream(), os );
						os.flush();
			}
					finally
			{
					IOUtils.closeQuietly( dataHandler.getInputStream() );
					IOUtils.closeQuietly( os );
			}

					String uploadId = UUID.randomUUID().toString();
					log.info( "Importing from - " + zipFile );
					TrainingSetImportProcess importProcess = new TrainingSetImportProcess( importTool, zipFile,
							append );
					// The thread starts before the map entry exists. A fast import can therefore
					// finish before the id is returned; its status remains available from the
					// tool.
					importProcess.start();

					this.trainingSetImportProcessMap.put( uploadId, importProcess );

					return uploadId;
				}
			}
		}
		catch( WebApplicationException e )
			{
			throw e;
		}

		return null;
		}

	@Override
	public DocumentUploadStatus getTrainingSetUploadStatus( String projectId, String uploadId ) throws IOException
				{
		TrainingSetImportProcess importProcess = checkNotNull( this.trainingSetImportProcessMap.get( uploadId ) );
		return importProcess.getImportTool().getUploadStatus();
				}

	@Override
	public void abortTrainingSetUpload( String projectId, String uploadId ) throws IOException
	{
		TrainingSetImportProcess importProcess = checkNotNull( this.trainingSetImportProcessMap.get( uploadId ) );
		if( importProcess.isAlive() )
		{
			importProcess.abort();
			try
			{
				importProcess.join();
			}
			catch( Exception e )
			{
			}
	}

		this.trainingSetImportProcessMap.remove( uploadId );
	}

	/**
	 * Removes finished imports whose stop time lies more than 30 minutes (1,800,000 ms) in the
	 * past; running imports have stop time 0 and stay. It iterates over a copy of the entries so
	 * that removal does not disturb the iteration.
	 */
	public void cleanUpTrainingSetImportResults()
	{
		for( Map.Entry< String, TrainingSetImportProcess> entry : new ArrayList< Map.Entry< String, TrainingSetImportProcess>>(
				this.trainingSetImportProcessMap.entrySet() ) )
		{
			if( entry.getValue().getStopTime() > 0
					&& System.currentTimeMillis() - entry.getValue().getStopTime() > 1800000 /* 30 min */)
			{
				this.trainingSetImportProcessMap.remove( entry.getKey() );
			}
		}
}

	/**
	 * Background thread that runs one zip import in a transaction on the shared transaction
	 * handle. When done it sets stopTime and deletes the zip file, handing it to FileGarbage if
	 * deletion fails.
	 */
	private class TrainingSetImportProcess extends Thread
			{
		private TrainingSetImportTool importTool;
		private File zipFile;
		private boolean append;

		private long stopTime;

		public TrainingSetImportProcess( TrainingSetImportTool importTool, File zipFile, boolean append )
		{
			this.importTool = importTool;
			this.zipFile = zipFile;
			this.append = append;
		}

		@Override
		public void run()
		{
			LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.startTransaction();
			try
									{
				this.importTool.importFromZip( this.zipFile, this.append );
				// An import that reports status "failed" is rolled back. Otherwise the status
				// becomes "completed" and the work is committed, unless the import was aborted, in
				// which case it is rolled back.
				if( this.importTool.getUploadStatus().getCurrentStatus().equals( "failed" ) )
												{
					log.error( "Training set import failed." );
					LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.rollbackTransaction();
								}
				else
								{
					this.importTool.getUploadStatus().setCurrentStatus( "completed" );
					if( this.importTool.isAborted() )
								{
						LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.rollbackTransaction();
								}
					else
										{
						LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.commitTransaction();
									}
								}
							}
			catch( DataRepositoryException e )
									{
				// A DataRepositoryException sets status "failed" with its localized message, any
				// other throwable sets it with the throwable's text, and both roll back.
				log.error( "Training set import failed.", e );
				this.importTool.getUploadStatus().setCurrentStatus( "failed" );
				this.importTool.getUploadStatus().setErrorMsg( e.getLocalizedMessage() );
				LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.rollbackTransaction();
								}
			catch( Throwable e )
								{
				log.error( "Training set import failed.", e );
				this.importTool.getUploadStatus().setCurrentStatus( "failed" );
				this.importTool.getUploadStatus().setErrorMsg( e.toString() );
				LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.rollbackTransaction();
				}
			finally
			{
				// stopTime is set in finally, which makes the entry eligible for
				// cleanUpTrainingSetImportResults 30 minutes later.
				this.stopTime = System.currentTimeMillis();
				if( !this.zipFile.delete() )
						{
					FileGarbage.getInstance().add( this.zipFile );
						}
				if( LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.isTransactionOpen() )
							{
					LearnSetManagerServiceImpl.this.learnSetRepositoryTransaction.rollbackTransaction();
		}
}
		}

		/**
		 * @return the importTool
		 */
		public TrainingSetImportTool getImportTool()
		{
			return this.importTool;
		}

		public void abort()
		{
			this.importTool.abort();
		}

		/**
		 * @return the stopTime
		 */
		public long getStopTime()
	{
			return this.stopTime;
	}
	}

	/**
	 * HTML-escapes user text. Text that already contains one of the entities &lt; &gt; &amp;
	 * &quot; &#x27; &#x2F; is unescaped first so it is not encoded twice: "a &amp; b" stays "a
	 * &amp; b", while "a<b" becomes "a&lt;b". Null or empty input returns "".
	 */
	private String sanitizeXSSAttack( String str )
	{
		
		if( ObjectUtils.isEmpty( str ) )
			return "";
		else
		{
			String encodedPattern = ".*" + "&(lt|gt|amp|quot|#x27|#x2F);" + ".*";
			if( !str.matches( encodedPattern ) )
			{
				String sanitizedStr = "";
				if( !ObjectUtils.isEmpty( str ) )
					sanitizedStr = HtmlUtils.htmlEscape( str );
				return sanitizedStr;
			}
			else
			{
				return HtmlUtils.htmlEscape( HtmlUtils.htmlUnescape( str ) );
			}
		}
	}

	/**
	 * Validates a new field list: the first entry must be field id 1 with constant COMPANY
	 * (ignoring case), and field names must be unique ignoring case; any violation throws 400.
	 * Returns the fields in input order, and a null or empty list is returned as it is for the
	 * caller to reject.
	 */
	private List< FieldDeclaration> removeDuplicateFieldDeclaration(  List< FieldDeclaration> fieldDeclarationList)
	{
		List< FieldDeclaration> fieldDeclarationUniqueList = new ArrayList< FieldDeclaration>();
		Map< String, FieldDeclaration> fieldDeclarationHashMap = new LinkedHashMap< String, FieldDeclaration>();
		String errorMessage = "";
		if( fieldDeclarationList != null && !fieldDeclarationList.isEmpty())
		{
			// Only the first entry's id and constant are checked; the other entries may use any
			// id.
			if( fieldDeclarationList.get( 0 ).getFieldId() == 1 )
			{
				if( !"COMPANY".equalsIgnoreCase( fieldDeclarationList.get( 0 ).getConstant() ) )
				{
					errorMessage = "Invalid constant name in the required field. Please provide a valid constant name in the required field.";
					log.error( errorMessage );
					throw new WebApplicationException(
							Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
				}

				for( FieldDeclaration fieldDeclaration : fieldDeclarationList )
				{
					// putIfAbsent returns the earlier declaration whose uppercase name is equal,
					// for example "TOTAL" when "Total" follows it, and that earlier name is
					// reported.
					FieldDeclaration index = fieldDeclarationHashMap.putIfAbsent( fieldDeclaration.getName().toUpperCase(),
							fieldDeclaration );
					if( index != null )
					{
						errorMessage = "The field name: " + HtmlUtils.htmlEscape( index.getName() )
								+ " already exists. Please choose a different name for the field.";
						log.error( errorMessage );
						throw new WebApplicationException(
								Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
					}
				}
				fieldDeclarationUniqueList = new ArrayList< FieldDeclaration>( fieldDeclarationHashMap.values() );
			}
			else
			{
				errorMessage = "Invalid required field. Please provide the valid required field.";
				log.error( errorMessage );
				throw new WebApplicationException(
						Response.status( Response.Status.BAD_REQUEST ).entity( errorMessage ).build() );
			}
		}
		else
		{
			fieldDeclarationUniqueList = fieldDeclarationList;
		}

		return fieldDeclarationUniqueList;
	}
	
	/**
	 * 
	 * @return corruptedPDFFound
	 */
	public boolean isCorruptedPDFFound()
	{
		return this.corruptedPDFFound;
	}

	public void resetCorruptedPDFFound()
	{
		this.corruptedPDFFound = false;
	}

	private void markCorruptedPDFFound()
	{
		this.corruptedPDFFound = true;
	}

	private boolean corruptedPDFFound = false;
}
