/*
 * Mutable sum and count of int values over an inclusive millisecond window from startTime to
 * endTime. It is the record type of StatisticsCollector and the result type of its queries.
 * Records can be merged, which widens the window to cover both.
 */
package com.velrelin.capturems.base.statistics;

import java.util.Date;

public class SimpleStatistics implements Statistics
{
	private static final long serialVersionUID = 3491226490779945093L;
	private long startTime ;
	private long endTime ;
	private int sum ;
	private int numValues ;

	public SimpleStatistics ( long startTime, long endTime )
	{
		this.startTime = startTime ;
		this.endTime = endTime ;
	}
	
	public SimpleStatistics ( final Statistics statistics )
	{
		this(statistics.getStartTime().getTime(), statistics.getEndTime().getTime()) ;
		this.numValues = statistics.getNumValues() ;
		this.sum = statistics.getSum() ;
	}
	
	public SimpleStatistics ( SimpleStatistics simpleStatistic)
	{
		this(simpleStatistic.getStartTime().getTime(), simpleStatistic.getEndTime().getTime()) ;
		this.sum = simpleStatistic.sum ;
		this.numValues = simpleStatistic.numValues ;
	}
	
	/**
	 * The window becomes the union of both; 10:00–10:59 plus 11:00–11:59 yields 10:00–11:59, with
	 * sums and counts added.
	 */
	public void add ( SimpleStatistics record )
	{
		if (record.startTime < this.startTime)
			this.startTime = record.startTime ;
		
		if (record.endTime > this.endTime)
			this.endTime = record.endTime ;
		
		this.sum += record.sum ;
		this.numValues += record.numValues ;
	}
	
	public void add ( int value )
	{
		// Uses int arithmetic, so a sum past Integer.MAX_VALUE wraps around.
		this.sum += value ;
		this.numValues++ ;
	}
	
	public boolean isCovered( long time )
	{
		return time >= this.startTime && time <= this.endTime ;
	}
	
	@Override
	public float getAvg ()
	{
		// Zero when nothing was logged, which avoids a division by zero; a sum of 7 over 2 values
		// gives 3.5.
		return this.numValues > 0 ? (float)this.sum / (float)this.numValues : 0f ;
	}

	@Override
	public Date getEndTime() 
	{
		// A new Date on each call, so callers changing it leave the record untouched.
		return new Date(this.endTime) ;
	}

	@Override
	public Date getStartTime() 
	{
		return new Date(this.startTime) ;
	}

	@Override
	public int getSum() 
	{
		return this.sum ;
	}

	public void setEndTime ( long endTime )
	{
		this.endTime = endTime ;
	}
	
	public void setStartTime ( long startTime )
	{
		this.startTime = startTime ;
	}
	
	@Override
	public int getNumValues() 
	{
		return this.numValues ;
	}
	
	/**
	 * Returns the argument itself when it already is a SimpleStatistics, so changes to the result
	 * affect it; any other type is copied.
	 */
	static public SimpleStatistics toSimpleStatistic ( final Statistics statistics )
	{
		if (statistics instanceof SimpleStatistics)
			return (SimpleStatistics)statistics ;
		
		return new SimpleStatistics(statistics) ;
	}

}
