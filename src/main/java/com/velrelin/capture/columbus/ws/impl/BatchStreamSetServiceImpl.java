/*
 * Maps stream set identifiers to files under a data directory and hands each request to a
 * ManagedBatchStreamSet held in the registry. Every operation goes through getStreamSet. It looks
 * the identifier up in the registry; on a miss where a config file exists on disk, it loads and
 * registers the set under the service lock, so sets are also found on first use and not only by
 * initialize. Writes lock the individual stream set object, so different sets proceed in parallel
 * while writes to one set run one at a time. Errors become HTTP statuses: 400 for bad names or
 * input, 404 for unknown sets or missing files, and 500 when loading or storing fails.
 */
package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.BatchStreamSet;
import com.velrelin.capture.columbus.DocumentAdapter;
import com.velrelin.capture.columbus.ws.BatchStreamSetService;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.tool.IvalFileParser;
import com.velrelin.capture.columbus.ws.tool.PosFileParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stream sets (batches of documents to learn from or extract from) under <code>&lt;dataDirectory&gt;/streamset/</code>,
 * kept in the registry that the field extractor service shares. Persistent stream sets are found again after a
 * restart.
 */
public class BatchStreamSetServiceImpl implements BatchStreamSetService
{
	private static final Logger log = LogManager.getLogger( BatchStreamSetServiceImpl.class );

	public static final String DIR_STREAMSET = "/streamset/";

	/**
	 * The default instance is used only until setBatchStreamSetRegistry replaces it.
	 */
	private ManagedItemRegistry<BatchStreamSet> batchStreamSetRegistry = new ManagedItemRegistry<BatchStreamSet>();

	/**
	 * Defaults to the JVM temporary directory. resolve and initialize read this field on every
	 * call, so setDataDirectory has to run before initialize, and changing it later moves every
	 * path.
	 */
	private String dataDirectory = System.getProperty( "java.io.tmpdir" );

	/**
	 * Creates the stream set directory and loads the persistent stream sets.
	 */
	public void initialize()
	{
		File dir = new File( dataDirectory + DIR_STREAMSET );
		dir.mkdirs();
		// listFiles returns null when the directory cannot be listed; the loop below treats that
		// as no files.
		File[] configs = dir.listFiles( ( d, name ) -> name.endsWith( ManagedBatchStreamSet.EXTENSION_CFG ) );
		for ( File config : configs != null ? configs : new File[0] )
		{
			String name = config.getName();
			// Strips the config extension to get the identifier. If a load throws 500 here,
			// initialize stops, and sets listed after it are only loaded on their first request.
			getStreamSet( name.substring( 0, name.length() - ManagedBatchStreamSet.EXTENSION_CFG.length() ), false );
		}
	}

	private File resolve( String name )
	{
		File base = new File( dataDirectory + DIR_STREAMSET );
		File file = new File( base, name );
		try
		{
			// The canonical path must lie strictly inside the base directory. Appending the
			// separator stops a sibling such as "streamset2" from passing the prefix test, and a
			// name like "../x" that climbs out is rejected with 400.
			if ( !file.getCanonicalPath().startsWith( base.getCanonicalPath() + File.separator ) )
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

	private ManagedBatchStreamSet newStreamSet( String identifier )
	{
		BatchStreamSet bss = new BatchStreamSet();
		// The base name is the resolved path without an extension; the set's files are found by
		// appending extensions to it, as closedFile does.
		bss.setBaseName( resolve( identifier ).getPath() );
		return new ManagedBatchStreamSet( bss );
	}

	/**
	 * Returns the stream set, loading a persistent one after a restart.
	 *
	 * @param required throw 404 (else return null) if there is no such stream set
	 */
	public ManagedBatchStreamSet getStreamSet( String identifier, boolean required )
	{
		ManagedBatchStreamSet streamSet = (ManagedBatchStreamSet) batchStreamSetRegistry.get( identifier );
		// The first lookup takes no lock; only a miss whose config file exists on disk goes on to
		// load the set.
		if ( streamSet == null && identifier != null && resolve( identifier + ManagedBatchStreamSet.EXTENSION_CFG ).exists() )
		{
			synchronized ( this )
			{
				// Looks again under the lock so that two concurrent first requests do not both
				// load and register the same set.
				streamSet = (ManagedBatchStreamSet) batchStreamSetRegistry.get( identifier );
				if ( streamSet == null )
				{
					streamSet = newStreamSet( identifier );
					try
					{
						streamSet.load();
					}
					catch ( IOException e )
					{
						log.error( "Unable to load stream set " + identifier.replaceAll( "[\r\n]", " " ), e );
						// The half-loaded set is disposed and never registered, so a later request
						// tries the load again.
						streamSet.dispose();
						throw new WebApplicationException( 500 );
					}
					batchStreamSetRegistry.register( identifier, streamSet );
				}
			}
		}
		if ( streamSet == null && required )
		{
			throw new WebApplicationException( 404 );
		}
		return streamSet;
	}

	@Override
	public synchronized String createStreamSet( String identifier, boolean persistent ) throws IOException
	{
		// A null identifier gets a random UUID.
		String finalIdentifier = identifier != null ? identifier : UUID.randomUUID().toString();
		// An identifier that already exists, in the registry or on disk, is returned unchanged and
		// keeps its persistent flag, so repeated calls are harmless. This method holds the same
		// service lock as the lazy load in getStreamSet, so creating and loading a set cannot
		// interleave.
		if ( getStreamSet( finalIdentifier, false ) == null )
		{
			ManagedBatchStreamSet streamSet = newStreamSet( finalIdentifier );
			streamSet.setPersistent( persistent );
			batchStreamSetRegistry.register( finalIdentifier, streamSet );
			log.info( "created stream set with id " + finalIdentifier.replaceAll( "[\r\n]", " " ) );
		}
		return finalIdentifier;
	}

	@Override
	public void deleteStreamSet( String identifier )
	{
		// Fails with 404 for an unknown identifier before anything is destroyed.
		getStreamSet( identifier, true );
		batchStreamSetRegistry.destroy( identifier );
	}

	@Override
	public void checkStreamSet( String identifier )
	{
		getStreamSet( identifier, true );
	}

	@Override
	public void setDeclaredFields( String identifier, List<FieldDeclaration> fields )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		synchronized ( streamSet )
		{
			try
			{
				streamSet.setFieldDeclaration( fields );
			}
			catch ( IOException e )
			{
				log.error( "Unable to store the field declaration", e );
				throw new WebApplicationException( 500 );
			}
		}
	}

	@Override
	public List<FieldDeclaration> getDeclaredFields( String identifier )
	{
		return getStreamSet( identifier, true ).getFieldDeclaration();
	}

	@Override
	public boolean getUseUTF8( String identifier )
	{
		return getStreamSet( identifier, true ).isUseUTF8();
	}

	@Override
	public void setUseUTF8( String identifier, boolean useUTF8 )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		synchronized ( streamSet )
		{
			try
			{
				streamSet.setUseUTF8( useUTF8 );
			}
			catch ( IOException e )
			{
				log.error( "Unable to store the UTF-8 flag", e );
				throw new WebApplicationException( 500 );
			}
		}
	}

	@Override
	public boolean addDocument( String identifier, com.velrelin.capture.columbus.ws.DocumentAdapter document )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		boolean added = true;
		synchronized ( streamSet )
		{
			streamSet.prepareWrite( true );
			// One incoming document may turn into several engine adapters. Each native object is
			// destroyed in the finally block even when adding it throws.
			for ( DocumentAdapter adapter : WSDocumentAdapter.prepareForLearning( document, streamSet.getFieldDeclarationSet(),
					streamSet.getFieldExtractor() ) )
			{
				try
				{
					// The result is true only if every adapter was added; an empty adapter list
					// leaves it true.
					added &= streamSet.getItem().addDocument( adapter );
				}
				finally
				{
					adapter.destroyCppObject();
				}
			}
			// Set even when some adds returned false.
			streamSet.setContainsUnflushedData( true );
		}
		return added;
	}

	/**
	 * Adds a document from a POS part and an optional IVAL part (named by a file name ending in ".ival").
	 */
	@Override
	public boolean addDocumentFromFile( String identifier, List<Attachment> attachments )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		com.velrelin.capture.columbus.ws.DocumentAdapter document = null;
		String ival = null;
		// A part whose file name ends in ".ival" (in any case) becomes the IVAL text, and any
		// other part is parsed as POS. If several parts of one kind arrive, the last one wins.
		for ( Attachment attachment : attachments )
		{
			String fileName = attachment.getContentDisposition() != null
					? attachment.getContentDisposition().getParameter( "filename" ) : null;
			String text = read( attachment );
			if ( fileName != null && fileName.toLowerCase().endsWith( ".ival" ) )
			{
				ival = text;
			}
			else
			{
				document = PosFileParser.parse( text );
				document.setFileName( fileName );
			}
		}
		// A request with no POS part, or a POS part with no words, is rejected with 400.
		if ( document == null || document.getWords().isEmpty() )
		{
			throw new WebApplicationException( 400 );
		}
		if ( ival != null )
		{
			// The IVAL text is parsed against the stream set's own field declarations.
			document.setFields( IvalFileParser.parse( streamSet.getFieldDeclarationSet(), ival ) );
		}
		return addDocument( identifier, document );
	}

	private static String read( Attachment attachment )
	{
		try ( InputStream in = attachment.getDataHandler().getInputStream() )
		{
			// Decoded as UTF-8 whatever the stream set's UTF-8 flag says; a read failure becomes
			// 400.
			return new String( IOUtils.toByteArray( in ), StandardCharsets.UTF_8 );
		}
		catch ( IOException e )
		{
			log.error( "Unable to read the uploaded document", e );
			throw new WebApplicationException( 400 );
		}
	}

	/**
	 * Closes the stream set so that its files hold all its documents, and returns the file.
	 */
	private File closedFile( String identifier, String extension )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		synchronized ( streamSet )
		{
			streamSet.close();
		}
		// The file path is built after the lock is released, from the set's base name.
		return new File( streamSet.getBasename() + extension );
	}

	private Response download( String identifier, String extension, String fileName )
	{
		File file = closedFile( identifier, extension );
		// A missing file returns a plain 404 response rather than throwing.
		if ( !file.exists() )
		{
			return Response.status( Response.Status.NOT_FOUND ).build();
		}
		return Response.ok( file ).type( "application/octet-stream" )
				.header( "Content-Disposition", "attachment; filename=\"" + name( identifier, extension, fileName ) + "\"" ).build();
	}

	private static String name( String identifier, String extension, String fileName )
	{
		// With no file name and identifier "b1", ".ptb" gives "b1.ptb"; a given name "out.ptb"
		// stays "out.ptb".
		String name = fileName != null ? fileName : identifier;
		return name.endsWith( extension ) ? name : name + extension;
	}

	private void check( String identifier, String extension )
	{
		// Checking closes the stream set as well, just as a download does.
		if ( !closedFile( identifier, extension ).exists() )
		{
			throw new WebApplicationException( 404 );
		}
	}

	private Response upload( String identifier, String extension, List<Attachment> attachments )
	{
		ManagedBatchStreamSet streamSet = getStreamSet( identifier, true );
		synchronized ( streamSet )
		{
			// Closed first so that the file is replaced only after the set's pending data is
			// written; the set is then marked unflushed.
			streamSet.close();
			Response response = WSUtil.putFile( new File( streamSet.getBasename() + extension ), attachments );
			streamSet.setContainsUnflushedData( true );
			return response;
		}
	}

	@Override
	public Response getFilePTB( String identifier, String fileName ) throws IOException
	{
		return download( identifier, ".ptb", fileName );
	}

	@Override
	public void checkFilePTB( String identifier ) throws IOException
	{
		check( identifier, ".ptb" );
	}

	@Override
	public Response putFilePTB( String identifier, List<Attachment> file )
	{
		return upload( identifier, ".ptb", file );
	}

	@Override
	public Response getFileCBM( String identifier, String fileName ) throws IOException
	{
		return download( identifier, ".cbm", fileName );
	}

	@Override
	public void checkFileCBM( String identifier ) throws IOException
	{
		check( identifier, ".cbm" );
	}

	@Override
	public Response putFileCBM( String identifier, List<Attachment> file )
	{
		return upload( identifier, ".cbm", file );
	}

	/**
	 * The PTB and CBM files of the stream set in one zip.
	 */
	@Override
	public Response getFileZip( String identifier, String fileName ) throws IOException
	{
		// Both files must exist (and the set is closed) before the response is built; otherwise
		// this call fails with 404.
		checkFileZip( identifier );
		String basename = getStreamSet( identifier, true ).getBasename();
		// This lambda runs later, when the container writes the response, outside any lock on the
		// stream set. Each entry is named by the file's simple name.
		StreamingOutput zip = ( OutputStream out ) -> {
			ZipOutputStream zipOut = new ZipOutputStream( out );
			for ( File file : new File[] { new File( basename + ".ptb" ), new File( basename + ".cbm" ) } )
			{
				zipOut.putNextEntry( new ZipEntry( file.getName() ) );
				Files.copy( file.toPath(), zipOut );
				zipOut.closeEntry();
			}
			// finish completes the zip without closing the container's output stream.
			zipOut.finish();
		};
		return Response.ok( zip ).type( "application/octet-stream" )
				.header( "Content-Disposition", "attachment; filename=\"" + name( identifier, ".zip", fileName ) + "\"" ).build();
	}

	@Override
	public void checkFileZip( String identifier ) throws IOException
	{
		check( identifier, ".ptb" );
		check( identifier, ".cbm" );
	}

	public void setBatchStreamSetRegistry( ManagedItemRegistry<BatchStreamSet> batchStreamSetRegistry )
	{
		this.batchStreamSetRegistry = batchStreamSetRegistry;
	}

	public void setDataDirectory( String dataDirectory )
	{
		this.dataDirectory = dataDirectory;
	}
}
