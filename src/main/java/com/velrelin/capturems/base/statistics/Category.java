/*
 * Keeps one named counter at three granularities at once: every logged value goes to a minute, an
 * hour and a day StatisticsCollector, which hold up to 60 minutes, 24 hours and 365 days. Queries
 * for a time span pick the finest collector that still reaches back far enough. All access to the
 * collectors goes through the sync lock, because the collectors themselves have no locking.
 */
package com.velrelin.capturems.base.statistics;

import com.velrelin.capturems.base.utility.TimeSpan;
import com.velrelin.capturems.base.utility.TimeSpan.Unit;

import java.util.Calendar;
import java.util.List;

public class Category 
{
	private Object sync = new Object() ;
	private String name ;
	private StatisticsCollector minCollector ;
	private StatisticsCollector hourCollector ;
	private StatisticsCollector dayCollector ;
	private StatisticsCollector[] collectors ;
	
	public Category (String name) 
	{
		this(name, System.currentTimeMillis()) ;
	}
	
	public Category ( String name, long startTime )
	{
		this.name = name ;
		this.minCollector = new StatisticsCollector(Unit.MINUTE, 60, startTime) ;		// 1 hour
		this.hourCollector = new StatisticsCollector(Unit.HOUR, 24, startTime) ;		// 1 day
		this.dayCollector = new StatisticsCollector(Unit.DAY, 365, startTime) ;		// 1 year
		
		// Ordered finest to coarsest; getStatistics relies on this order to prefer the most
		// detailed history.
		this.collectors = new StatisticsCollector[] {this.minCollector, this.hourCollector, this.dayCollector} ;
	}
	
	public Statistics[] getAllStatistics ( Unit unit )
	{
		synchronized (this.sync)
		{
			List<SimpleStatistics> records = null ;
			
			switch (unit)
			{
			case MINUTE:	records = this.minCollector.getRecords() ; break ;
			case HOUR:		records = this.hourCollector.getRecords() ; break ;
			case DAY:		records = this.dayCollector.getRecords() ; break ;
			default	:		throw new IllegalArgumentException("Unsupported unit: " + unit.name()) ;
			}
			
			// The array is new, but its elements are the collector's live records, which later log
			// calls keep changing.
			return records != null ? records.toArray(new Statistics[records.size()]) : new Statistics[]{} ;
		}
	}
	
	public String getName()
	{
		return this.name ;
	}
	
	public Statistics getStatistics ( TimeSpan timeSpan )
	{
		long now = System.currentTimeMillis() ;
		Calendar dateLimit = Calendar.getInstance() ;
		
		dateLimit.setTimeInMillis(now) ;
		// Start of the window; for example, a 3 hour span at 14:00 gives 11:00.
		dateLimit.add(timeSpan.getUnit().getCalendarField(), -timeSpan.getValue()) ;
		
		long startTime = dateLimit.getTimeInMillis() ;
		
		synchronized (this.sync)
		{
			// A 30 minute span is served by the minute collector; 3 hours reach past its 60
			// records, so the hour collector answers.
			for (StatisticsCollector sc : this.collectors)
				if (sc.isCovered(startTime))
					return sc.getStatistics(startTime) ;
			
			// Beyond a year, the day collector sums whatever history it still holds.
			return this.dayCollector.getStatistics(startTime) ;
		}
		
	}
	
	public void log ( long time, int value )
	{
		synchronized (this.sync)
		{
			this.minCollector.log(time, value) ;
			this.hourCollector.log(time, value) ;
			this.dayCollector.log(time, value) ;
		}
	}
	
	public void log ( int value )
	{	
		synchronized (this.sync)
		{
			// Each collector reads the clock itself, so the three may see slightly different
			// times.
			this.minCollector.log(value) ;
			this.hourCollector.log(value) ;
			this.dayCollector.log(value) ;
		}
	}
	
	public String toString()
	{
		return this.name ;
	}
	
	
}
