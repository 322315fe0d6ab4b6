/*
 * Accepts image bytes under a caller-chosen key, writes them as a TIFF file into a queue
 * directory, and runs text recognition on each file on a lazily created fixed thread pool. A
 * worker removes the job from the pending list, runs the engine, optionally merges word positions,
 * deletes the image file and tells every registered listener whether the job succeeded or failed.
 * The pending list is shared with abort under its own lock. Files left in the queue directory are
 * rescheduled by startUp, so setDataDirectory must come before startUp or the first submit.
 */
package com.velrelin.capture.columbus.ws.ocr.service;

import com.velrelin.capture.columbus.ws.ocr.engine.OCREngine;
import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;
import com.velrelin.capture.columbus.ws.ocr.engine.cairo.WordMerger;
import com.velrelin.capture.columbus.ws.tool.FileGarbage;
import com.velrelin.capturems.base.utility.thread.CustomizableThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OCRService
{

  private static final Logger log = LogManager.getLogger( OCRService.class );

  private ExecutorService executor;
  private OCREngine ocrEngine;
  private String dataDirectory;
  private String queueDirectory;
  private int numThreads = 2;

  private List< OCRServiceListener > listeners = new ArrayList< >();
  private List< Job > pendingJobs = new ArrayList< >();
  private boolean mergeWords = true;

  /**
   * The queue directory is fixed on first call and never recomputed, so a later setDataDirectory
   * does not move it.
   */
  private void intialize()
  {
    if ( dataDirectory == null )
      dataDirectory = System.getProperty( "java.io.tmpdir" );
    if ( queueDirectory == null )
    {
      queueDirectory = FilenameUtils.concat( dataDirectory, "ocrqueue" );
      new File( queueDirectory ).mkdirs();
    }
  }

  public OCREngine getOcrEngine()
  {
    return ocrEngine;
  }

  public void setOcrEngine( OCREngine ocrEngine )
  {
    this.ocrEngine = ocrEngine;
  }

  public String getDataDirectory()
  {
    return dataDirectory;
  }

  public void setDataDirectory( String dataDirectory )
  {
    this.dataDirectory = dataDirectory;
  }

  public boolean isAvailable()
  {
    return ocrEngine != null && ocrEngine.isAvailable();
  }

  public int getNumThreads()
  {
    return numThreads;
  }

  public void setNumThreads( int numThreads )
  {
    this.numThreads = numThreads;
  }

  /**
   * The pool size is read only when the pool is created; a later setNumThreads takes effect only
   * after shutdown clears the executor.
   */
  private synchronized ExecutorService getExecutorService()
  {
    if ( executor == null )
    {
      executor = Executors.newFixedThreadPool(
        numThreads,
        new CustomizableThreadFactory( "OCR Service", true, Thread.NORM_PRIORITY ) );
    }
    return executor;
  }

  public synchronized void submit( String key, byte[] data )
    throws IOException
  {
    if ( queueDirectory == null )
      intialize();
    // The key becomes the file name: key "doc1" under "/tmp/ocrqueue" gives
    // "/tmp/ocrqueue/doc1.tiff", and resubmitting the same key overwrites that file.
    File file = new File( queueDirectory + File.separatorChar + key + ".tiff" );
    FileUtils.writeByteArrayToFile( file, data );
    Job job = new Job( key, file );
    synchronized ( pendingJobs )
    {
      pendingJobs.add( job );
    }
    // The job is listed as pending before it is queued, so abort can mark it before a worker picks
    // it up.
    getExecutorService().submit( new JobTask( job ) );
  }

  public void registerListener( OCRServiceListener l )
  {
    listeners.add( l );
  }

  public void startUp()
  {
    intialize();
    // The directory is only rescanned when no pool exists, that is, on first start or after
    // shutdown.
    if ( executor == null )
    {
      File[] files = new File( queueDirectory ).listFiles();
      int i = 0;
      if ( files != null )
      {
        for ( File file : files )
        {
          // The match ignores case, so "SCAN.TIF" is scheduled under the key "SCAN".
          if ( file.getName().toLowerCase().endsWith( ".tif" ) || file.getName().toLowerCase().endsWith( ".tiff" ) )
          {
            i++;
            String baseName = FilenameUtils.getBaseName( file.getName() );
            // These jobs are not added to pendingJobs, so abort does not reach them.
            getExecutorService().submit( new JobTask( new Job( baseName, file ) ) );
          }
        }
        log.info( "scheduled " + i + " pending jobs for execution" );
      }
    }
  }

  public void shutdown()
  {
    if ( executor != null )
    {
      log.info( "shutting down OCR service" );
      // Queued tasks are dropped and running ones interrupted; their files remain in the queue
      // directory for the next startUp.
      executor.shutdownNow();
      executor = null;
    }
  }

  public void abort( String prefix )
  {
    synchronized ( pendingJobs )
    {
      for ( Job job : pendingJobs )
      {
        // An empty prefix matches every pending job; a job a worker has already taken is no longer
        // in the list and is not affected.
        if ( job.key.startsWith( prefix ) )
        {
          job.aborted = true;
          if ( !job.imageFile.delete() )
            FileGarbage.getInstance().add( job.imageFile );
        }
      }
    }
  }
  
  public void unregisterListener( OCRServiceListener l )
  {
    listeners.remove( l );
  }

  void process( Job job )
  {
    synchronized ( pendingJobs )
    {
      // Removing first means an abort arriving after this point no longer touches the job.
      pendingJobs.remove( job );
    }
    // Aborted jobs and jobs whose file is gone are skipped without notifying any listener.
    if ( !job.aborted && job.imageFile.exists() )
    {
      OCRResult result = null;
      try
      {
        log.info( "processing job " + job.key );
        // A missing engine throws here and is caught below, so listeners get ocrFailed. If
        // extraction succeeds but merging throws, result is already set and listeners get
        // ocrSucceeded with the unmerged positions.
        result = ocrEngine.extract( job.imageFile );
        if ( mergeWords )
          result.setPosData( WordMerger.merge( result.getPosData() ) );
      }
      catch ( Throwable e )
      {
        log.error( "processing of job " + job.key + " failed", e );
      }
      finally
      {
        if ( job.imageFile.exists() && !job.imageFile.delete() )
        {
          log.warn( "unable to delete image file: " + job.imageFile );
          FileGarbage.getInstance().add( job.imageFile );
        }
        for ( OCRServiceListener listener : listeners )
        {
          if ( result != null )
            listener.ocrSucceeded( job.key, result );
          else
            listener.ocrFailed( job.key );
        }
      }
    }
  }

  private class JobTask implements Runnable
  {
    private Job job;

    public JobTask( Job job )
    {
      this.job = job;
    }

    @Override
    public void run()
    {
      process( job );
    }
  }

  private static class Job
  {
    String key;
    File imageFile;
    transient boolean aborted = false;

    public Job( String key, File imageFile )
    {
      this.key = key;
      this.imageFile = imageFile;
    }
  }

  public boolean isMergeWords()
  {
    return mergeWords;
  }

  public void setMergeWords( boolean mergeWords )
  {
    this.mergeWords = mergeWords;
  }

}
