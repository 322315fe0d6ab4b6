/*
 * Holds a sliding window of at most max consecutive period records at one granularity, such as 60
 * one-minute records. Records are appended lazily: fillUp adds an empty record for every period
 * elapsed up to a given time before each log or query. As a result, periods without values still
 * appear and the oldest records drop out. There is no locking here; Category serializes the calls.
 */
package com.velrelin.capturems.base.statistics;

import com.velrelin.capturems.base.utility.TimeSpan.Unit;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StatisticsCollector
{
	private Unit granularity ;
	private int max ;
	private LinkedList<SimpleStatistics> records = new LinkedList<SimpleStatistics> () ;
	
	public StatisticsCollector ( Unit granularity, int max ) 
	{
		this(granularity, max, System.currentTimeMillis()) ;
	}

	public StatisticsCollector ( Unit granularity, int max, long startTime ) 
	{
		this.granularity = granularity ;
		this.max = max;
		
		Calendar cal = Calendar.getInstance() ;
		cal.setTimeInMillis(startTime);
		// The seed record lies max periods before startTime; fillUp then walks forward to
		// startTime, trimming so that at most max records remain.
		cal.add(granularity.getCalendarField(), -max) ;
		
		this.records.add(createRecord(cal.getTimeInMillis())) ;
		
		fillUp(startTime) ;
	}
	
	public static long getPeriodStartTime( Unit unit, long time )
	{
		Calendar cal = Calendar.getInstance() ;
		
		cal.setTimeInMillis(time) ;
		cal.set(Calendar.MILLISECOND, 0) ;
		cal.set(Calendar.SECOND, 0) ;
		
		// Relies on Unit constants being declared finest to coarsest; with HOUR, 14:37:22.500
		// truncates to 14:00:00.000 in the default time zone.
		if (unit.ordinal() > Unit.MINUTE.ordinal())
			cal.set(Calendar.MINUTE, 0) ;
		if (unit.ordinal() > Unit.HOUR.ordinal())
			cal.set(Calendar.HOUR_OF_DAY, 0) ;
		if (unit.ordinal() > Unit.DAY.ordinal())
			cal.set(Calendar.DAY_OF_YEAR, 1) ;
		
		return cal.getTimeInMillis() ;	
		
	}
	
	public static long getPeriodEndTime( Unit unit, long time )
	{
		Calendar cal = Calendar.getInstance() ;
		
		cal.setTimeInMillis(time) ;
		cal.set(Calendar.MILLISECOND, 0) ;
		cal.set(Calendar.SECOND, 0) ;
		
		if (unit.ordinal() > Unit.MINUTE.ordinal())
			cal.set(Calendar.MINUTE, 0) ;
		if (unit.ordinal() > Unit.HOUR.ordinal())
			cal.set(Calendar.HOUR_OF_DAY, 0) ;
		if (unit.ordinal() > Unit.DAY.ordinal())
			cal.set(Calendar.DAY_OF_YEAR, 1) ;
		
		// One unit after the period start, e.g. 15:00:00.000 for an hour starting at 14:00.
		cal.add(unit.getCalendarField(), 1) ;
		
		return cal.getTimeInMillis() ;	
	}
	
	private SimpleStatistics createRecord( long time )
	{
		long startTime = getPeriodStartTime( this.granularity, time ) ;
		long endTime = getPeriodEndTime( this.granularity, time ) - 1 ;		// 1 millisecond before start of next period 
		
		
		return new SimpleStatistics(startTime, endTime) ;
	}
	
	public Unit getGranularity()
	{
		return this.granularity ;
	}
	
	public int getMax ()
	{
		return this.max ;
	}

	public List<SimpleStatistics> getRecords() 
	{
		fillUp(System.currentTimeMillis()) ;
		
		// The live list itself is returned, so callers must hold the same lock as any logging.
		return this.records ;
		
	}
	
	public Statistics getStatistics ( long startTime )
	{
		SimpleStatistics result = null ;
		
		fillUp(System.currentTimeMillis()) ;
		
		for (SimpleStatistics r : this.records)
		{
			// Any record ending after startTime counts whole, so a 13:20 start with hourly records
			// includes all of 13:00–13:59; the result is null if no record matches.
			if (r.getEndTime().getTime() > startTime)
			{
				if (result == null)
					result = new SimpleStatistics(r) ;
				else
					result.add(r) ;
			}
		}
		
		return result ;
	}
	
	public Date getStartTime ()
	{
		return records.getFirst().getStartTime() ;
	}
	
	public boolean isCovered ( long time )
	{
		// Reads the records as they stand, without calling fillUp first.
		return records.getFirst().getStartTime().getTime() <= time ;
	}
	private void fillUp ( long toTime )
	{
		SimpleStatistics last = this.records.getLast() ;
		
		while (last.getEndTime().getTime() < toTime)
		{
			// The last end is one millisecond before the next period, so adding 1000 ms lands
			// inside that next period.
			last = createRecord(last.getEndTime().getTime() + 1000) ;
			
			this.records.addLast(last) ;
			
			if (this.records.size() > this.max)
				this.records.removeFirst() ;
		}
	}
	
	public void log ( long time, int value )
	{
		fillUp ( time ) ;
		
		// A time earlier than the newest record's end adds no records, so its value is counted in
		// the newest period.
		this.records.getLast().add(value) ;
	}
	
	public void log ( int value )
	{
		log(System.currentTimeMillis(), value) ;
	}
	
}
