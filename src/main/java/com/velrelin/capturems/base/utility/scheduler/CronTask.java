package com.velrelin.capturems.base.utility.scheduler;

/**
 * A task to be executed at a specific time of day. 
 */
public class CronTask extends ScheduledTask
{
    private CronTime time;
    private Runnable action;
    private long nextExecutionTime;
    
    /**
     * Each array lists the allowed values of one field; null or empty means every value, as "*".
     */
    public CronTask(int[] minutes, int[] hours, int[] days, int[] months, int[] weekdays, Runnable action)
    {
	this.action = action;
	time = new CronTime(minutes, hours, days, months, weekdays);
	computeNextExecutionTime();
    }

    /**
     * Expects five whitespace-separated fields "minutes hours days months weekdays"; throws when a
     * field is missing or a value is out of range.
     */
    public CronTask(String schedulingTime, Runnable action)
    {
	this.action = action;
	time = new CronTime(schedulingTime);
	computeNextExecutionTime();
    }

    @Override
    protected void markExecuted()
    {
	// The next time is counted from the current clock, not from the previous due time, so runs
	// missed while the scheduler was busy are not repeated.
	computeNextExecutionTime();
    }

    protected void computeNextExecutionTime()
    {
	this.nextExecutionTime = getNextExecutionTime(System.currentTimeMillis());
    }
    
    @Override
    public long getNextExecutionTime()
    {
	return nextExecutionTime;
    }
    
    /**
     * Get the next time that this task will be executed
     *
     * @param time start looking at this time
     * @return the next time in the next or current year that this task will run
     */
    public long getNextExecutionTime(long time)
    {
	return this.time.getNextExecutionTime(time);
    }

    /**
     * Get the last time that this task was executed
     *
     * @param time start looking at this time
     * @return the previous time that this task ran
     */
    public long getPreviousExecutionTime(long time)
    {
	return this.time.getPreviousExecutionTime(time);
    }

    /**
     * Get the associated task
     *
     * @return the task
     */
    public Runnable getRunnable()
    {
	return action;
    }

    /**
     * Get the scheduling string in the format "minutes hours days months weekdays"
     * where the elements in the expression are expressed as a numeric sequence,
     * "*", or range.
     * 
     * @return scheduling time
     */
    public String getSchedulingTime()
    {
	return this.time.getSchedulingTime();
    }

    @Override
    public void run()
    {
	// A null action makes the task do nothing.
	if (action != null)
	    action.run();
    }

    @Override
    public boolean toBeExecuted()
    {
	// Due once the precomputed time has passed; it stays due until markExecuted advances it.
	return this.nextExecutionTime <= System.currentTimeMillis();
    }

}
