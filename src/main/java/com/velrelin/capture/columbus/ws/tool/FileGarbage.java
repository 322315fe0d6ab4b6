package com.velrelin.capture.columbus.ws.tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class which collects File objects for scheduled deletion.
 * 
 * The files are deleted periodically by a single daemon thread,
 * which runs as long as there are files left to delete.
 */

public class FileGarbage
{
    /**
     * Created lazily on the first getInstance call.
     */
    private static FileGarbage instance;
    
    private List<File> files = new ArrayList<File>();
    
    private CleanUpThread thread;
    
    /**
     * Returns the one and only FileGarbage instance.
     * 
     * @return the FileGarbage instance
     */
    
    public static FileGarbage getInstance()
    {
        if(instance == null)
        {
            instance = new FileGarbage();
        }
        
        return instance;
    }
    
    /**
     * Adds the given file.
     * 
     * @param file the File object for deletion.
     */
    
    public void add
    (File file)
    {
        // The files lock guards both the list and the thread field.
        synchronized(files)
        {
            files.add (file);
            
            // A worker is started only when none exists or the last one has ended.
            if(thread == null || thread.isAlive() == false)
            {
                thread = new CleanUpThread();
                thread.start();
            }
        }
    }
    
    /**
     * A cleanup thread.
     */
    
    private class CleanUpThread extends Thread
    {
        /**
         * Creates a CleanUpThread instance.
         */
        
        public CleanUpThread
        ()
        {
            // A daemon thread does not keep the JVM alive, so files still queued at exit stay on
            // disk.
            this.setDaemon(true);
        }
        
        /**
         * The main thread body.
         */
        
        @Override
        public void run
        ()
        {
            // The worker sleeps before each pass, so a file is deleted no sooner than about 30
            // seconds after add. An interrupt only shortens one wait.
            do
            {
                try
                {
                    // 30 seconds default. Deletion will not work right
                    // away or as quickly as possible and files will be
                    // left behind in case of a crash of a VM or a 
                    // system. But that's ok for a while.
                    
                    Thread.sleep (30000);
                }
                catch(Exception e)
                {
                }
                
                // go over the list of files and try to delete them;
                // files that cannot be deleted yet stay in the list
                synchronized(files)
                {
                    // Iterating over a copy lets entries be removed from files without a
                    // ConcurrentModificationException.
                    for(File f : new ArrayList<File>(files))
                    {
                        // Entries whose delete keeps failing are retried on every pass and keep
                        // the worker running.
                        if(f.delete())
                        {
                            files.remove(f);
                        }
                    }
                    if(files.isEmpty())
                    {
                        thread = null; // the next add starts a new thread
                    }
                }
            }
            while(files.size() > 0);
        }
    }
}
