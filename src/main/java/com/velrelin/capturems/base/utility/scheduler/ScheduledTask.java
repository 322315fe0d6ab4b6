package com.velrelin.capturems.base.utility.scheduler;

/**
 * Abstract base class for scheduled tasks.
 *
 */
public abstract class ScheduledTask implements Runnable, Comparable<ScheduledTask>
{
    private boolean startNewThread = false;

    /**
     * Volatile so a cancel from another thread is seen by the scheduler thread; the task is only
     * dropped at that thread's next pass.
     */
    private volatile boolean cancelled = false;


    /**
     * Returns the next execution time of this task.
     *
     * @return next execution time of this task
     */
    public abstract long getNextExecutionTime();


    /**
     * Indicates whether this task requires starting a new thread or not.
     *
     * @return true if this task requires starting a new thread
     */
    public boolean isStartNewThread()
    {
        return startNewThread;
    }


    /**
     * Sets thread mode.
     *
     * @param startNewThread if true this task will be executed in a new thread
     */
    public void setStartNewThread(boolean startNewThread)
    {
        this.startNewThread = startNewThread;
    }


    /**
     * Checks if this task should be executed.
     *
     * @return true if this task should be executed
     */
    public boolean toBeExecuted()
    {
        // A task whose time equals the current millisecond already counts as due.
        return getNextExecutionTime() <= System.currentTimeMillis();
    }


    /**
     * Marks this task as executed and schedules the next execution.
     */
    protected abstract void markExecuted();


    /**
     * Compares another task with this task.
     *
     * @param task another task
     * @return -1 if this task should be executed earlier than the other task, 1 if it should be executed later
     */
    public int compareTo(ScheduledTask task)
    {
        // Ordering looks only at the next execution time, so two different tasks due at the same
        // millisecond compare as 0. This ordering is not consistent with equals, and it changes
        // whenever a task is rescheduled.
        if (getNextExecutionTime() < task.getNextExecutionTime())
        {
            return -1;
        }
        else if (getNextExecutionTime() > task.getNextExecutionTime())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }


    /**
     * Indicates whether this task has been cancelled or not.
     *
     * @return true if this task has been cancelled
     */
    public boolean isCancelled()
    {
        return cancelled;
    }


    /**
     * Cancels this task.
     */
    public void cancel()
    {
        cancelled = true;
    }
}
