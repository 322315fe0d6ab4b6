/*
 * Read-only, serializable view of values aggregated over a time window: sum, count, average and
 * bounds.
 */
package com.velrelin.capturems.base.statistics;

import java.io.Serializable;
import java.util.Date;

public interface Statistics extends Serializable
{
	public abstract float getAvg () ;
	public abstract Date getEndTime() ;
	public abstract Date getStartTime();
	public abstract int getSum();
	public abstract int getNumValues() ;
}
