/*
 * Runs a Runnable at a configured start time and then every fixed period, or only once when no
 * period is given. Both constructors fill the start time and period and then call init, which
 * turns the period into milliseconds and computes the first due time. After each run, markExecuted
 * recomputes the next due time from the current clock, shifted by timeDelta.
 */
package com.velrelin.capturems.base.utility.scheduler;

import com.velrelin.capturems.base.utility.TimeSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

/**
 * A task that is run at a fixed interval starting at a given datetime.
 */
public class FixedStartTimePeriodicTask extends ScheduledTask
{
    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private Runnable runnable;
    private long startTime;
    private TimeSpan period;
    private long periodMs;
    private String cfgString;
    private long nextExecutionTime;
    private boolean timeInUtc = false;
    private long timeDelta;

    public FixedStartTimePeriodicTask(Date startTime, TimeSpan period, Runnable runnable)
    {
	this.runnable = runnable;
	this.startTime = startTime.getTime();
	this.period = period;
	// Builds the same "yyyy-MM-dd HH:mm:ss value UNIT" text that the string constructor parses.
	cfgString = new SimpleDateFormat(DATE_FORMAT).format(new Date(this.startTime))
		+ (period != null ? " " + period.getValue() + " " + period.getUnit().name() : "");
	init();
    }

    public FixedStartTimePeriodicTask(String cfg, Runnable runnable) throws ParseException
    {
	this(cfg, false, runnable);
    }

    public FixedStartTimePeriodicTask(String cfg, boolean timeInUtc, Runnable runnable) throws ParseException
    {
	this.runnable = runnable;
	this.timeInUtc = timeInUtc;
	this.cfgString = cfg;
	int i = cfg.lastIndexOf(' ');
	// i2 is the second-to-last space, so "yyyy-MM-dd HH:mm:ss 5 MINUTE" splits into a date-time
	// and "5 MINUTE". With no period there is only one space, i2 is -1, and the whole string is
	// parsed as the start time.
	int i2 = cfg.lastIndexOf(' ', i - 1);
	String startTimeS;
	if (i2 > -1)
	{
	    startTimeS = cfg.substring(0, i2);
	}
	else
	{
	    startTimeS = cfg;
	}
	this.startTime = new SimpleDateFormat(DATE_FORMAT).parse(startTimeS).getTime();
	if (timeInUtc)
	{
	    // shift the parsed time by the offset of the default time zone
	    this.startTime = this.startTime + TimeZone.getDefault().getOffset(startTime);
	}

	if (i2 > -1)
	{
	    String[] ls = StringUtils.split(cfg.substring(i2 + 1), ' ');
	    // The unit is upper-cased first, so "hour" works too; an unknown unit makes valueOf throw
	    // IllegalArgumentException.
	    this.period = new TimeSpan(Integer.parseInt(ls[0]), TimeSpan.Unit.valueOf(ls[1].toUpperCase()));
	}
	init();
    }

    private void init()
    {
	if (period != null)
	{
	    switch (period.getUnit())
	    {
	    case YEAR:
		// Uses fixed lengths, with a year as 365 days and a month as 30 days, so calendar months
		// and leap years drift.
		periodMs = period.getValue() * 1000l * 60l * 60l * 24l * 365l;
		break;
	    case MONTH:
		periodMs = period.getValue() * 1000l * 60l * 60l * 24l * 30l;
		break;
	    case DAY:
		periodMs = period.getValue() * 1000l * 60l * 60l * 24l;
		break;
	    case WEEK:
		periodMs = period.getValue() * 1000l * 60l * 60l * 24l * 7l;
		break;
	    case HOUR:
		periodMs = period.getValue() * 1000l * 60l * 60l;
		break;
	    case MINUTE:
		periodMs = period.getValue() * 1000l * 60l;
		break;
	    }
	}
	this.computeNextExecutionTime();
    }

    protected void computeNextExecutionTime()
    {
	if (this.period == null)
	{
	    // this is a one-time task
	    this.nextExecutionTime = this.startTime - this.timeDelta;
	    // A one-time start that already lies in the past at construction or after the run is
	    // cancelled.
	    if (this.nextExecutionTime <= System.currentTimeMillis())
		// past one time execution, remove
		cancel();
	}
	else
	{
	    // elapsed time divided by period time gives number of last period; add 1 for the next
	    long deltaMillis = System.currentTimeMillis() - this.timeDelta - startTime;
	    // Example: start 10:00, a 1 HOUR period and now 12:30 give a delta of 9,000,000 ms, so
	    // 9,000,000/3,600,000 = 2 periods and the next run is at start + 3 h, which is 13:00.
	    // Exactly 12:00 also gives 13:00, and a time before the start gives the start itself.
	    long next = deltaMillis < 0 ? 0 : (deltaMillis / periodMs + 1) * periodMs;
	    LogManager.getLogger(FixedStartTimePeriodicTask.class).debug(
		    "next execution time: " + new Date(startTime + next) + " / " + deltaMillis + " ms passed since " + new Date(startTime) + ", " + deltaMillis / periodMs + " time units of " + periodMs
			    + " passed");
	    this.nextExecutionTime = startTime + next;
	}
    }

    @Override
    public long getNextExecutionTime()
    {
	return this.nextExecutionTime;
    }

    @Override
    protected void markExecuted()
    {
	this.computeNextExecutionTime();
    }

    @Override
    public void run()
    {
	runnable.run();
    }

    public String getCfgAsString()
    {
	return cfgString;
    }

    @Override
    public String toString()
    {
	// Undoes the UTC shift added in the constructor, so the printed time matches the configured
	// text.
	long utcTimeCompensation = timeInUtc ? TimeZone.getDefault().getOffset(startTime) : 0l;
	return new SimpleDateFormat(DATE_FORMAT).format(new Date(startTime - utcTimeCompensation))
		+ (period != null ? " " + period.getValue() + " " + period.getUnit().name() : "");
    }
    
    public long getTimeDelta()
    {
	return timeDelta;
    }

    /**
     * The offset is subtracted from the current time in computeNextExecutionTime and only takes
     * effect at the next recompute.
     */
    public void setTimeDelta(long timeDelta)
    {
	this.timeDelta = timeDelta;
    }

}
