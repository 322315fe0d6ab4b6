package com.velrelin.capturems.base.utility.thread;

import java.util.concurrent.ThreadFactory;

/**
 * Customizable standard implementation of ThreadFactory.
 *
 */
public class CustomizableThreadFactory implements ThreadFactory
{
    private int cnt = 1;
    private String name;
    private boolean daemon = false;
    private int priority = Thread.NORM_PRIORITY;


    /**
     * Constructs a new instance, all values default.
     */
    public CustomizableThreadFactory()
    {
    }


    /**
     * Constructs a new instance
     *
     * @param name
     * @param daemon
     * @param priority
     */
    public CustomizableThreadFactory(String name, boolean daemon, int priority)
    {
        this.name = name;
        this.daemon = daemon;
        this.priority = priority;
    }


    /**
     * Constructs a new {@link Thread} with the configured name, daemon status
     * and priority.
     *
     * @param r a runnable to be executed by new thread instance
     * @return constructed thread
     */
    public Thread newThread(Runnable r)
    {
        Thread thread = new Thread(r);
        // Without a name, threads keep the default Thread naming and the counter does not advance.
        if (name != null)
        {
            // The name "Scheduler" gives "Scheduler - 1", then "Scheduler - 2".
            thread.setName(name + " - " + cnt);
            cnt++;

            // The counter restarts at 0 before it can reach Integer.MAX_VALUE, so it never
            // overflows.
            if (cnt == Integer.MAX_VALUE)
            {
                cnt = 0;
            }
        }
        thread.setDaemon(daemon);
        // Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY to MAX_PRIORITY.
        thread.setPriority(priority);
        return thread;
    }
}
