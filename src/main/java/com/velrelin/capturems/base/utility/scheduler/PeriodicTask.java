package com.velrelin.capturems.base.utility.scheduler;

/**
 * Abstract class for implementing periodic tasks
 *
 */
public abstract class PeriodicTask extends ScheduledTask
{
    /** Next scheduled execution time */
    private long nextExecutionTime;

    /** First execution time */
    private long firstExecutionTime;

    /** Execution period */
    private int period;


    /**
     * Constructs a new periodic task.
     *
     * @param initialDelay delay after which the task will be executed for the first time
     * @param period execution period
     */
    public PeriodicTask(long initialDelay, int period)
    {
        this(initialDelay, period, false);
    }


    /**
     * Constructs a new periodic task.
     *
     * @param initialDelay delay after which the task will be executed for the first time
     * @param period execution period
     * @param startNewThread start new thread for execution of this task
     */
    public PeriodicTask(long initialDelay, int period, boolean startNewThread)
    {
        // Rejecting zero or negative periods guarantees that each rescheduled time lies strictly
        // after the moment markExecuted runs.
        if (period <= 0)
        {
            throw new IllegalArgumentException("period must be greater than 0");
        }

        // Times are wall-clock milliseconds; an initialDelay of 5000 puts the first run five
        // seconds after construction.
        firstExecutionTime = System.currentTimeMillis() + initialDelay;
        nextExecutionTime = firstExecutionTime;
        this.period = period;

        setStartNewThread(startNewThread);
    }


    public long getNextExecutionTime()
    {
        return nextExecutionTime;
    }


    /**
     * Until the first execution time is reached nothing changes, so an early call cannot push the
     * first run back. Later runs count from this call, not from the previous due time; period 1000
     * and a call at 10250 give 11250.
     */
    protected void markExecuted()
    {
        // schedule next execution only if we already started
        if (System.currentTimeMillis() >= firstExecutionTime)
        {
            // make sure next execution time is in the future
            nextExecutionTime = System.currentTimeMillis() + period;
        }
    }


    public int getPeriod()
    {
        return period;
    }


    public void setPeriod(int period)
    {
        this.period = period;
    }
}
