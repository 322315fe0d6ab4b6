/*
 * Registry of named Category counters kept in a synchronized map. Logging to an unknown name
 * creates that category on first use, while queries for unknown names return null.
 */
package com.velrelin.capturems.base.statistics;

import com.velrelin.capturems.base.utility.TimeSpan;
import com.velrelin.capturems.base.utility.TimeSpan.Unit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatisticsManager
{

	private Map<String, Category> categories = Collections.synchronizedMap(new HashMap<String, Category>()) ;
	
	public StatisticsManager()
	{		
	}
	
	public void log ( String category, int value )
	{
		Category c = this.categories.get(category) ;
		
		if (c == null)
		{
			c = new Category(category) ;
			this.categories.put(category, c) ;
		}
		
		c.log(value) ;
		
	}
	
	public void createCategories ( String... names )
	{
		// Replaces any existing category of the same name with an empty one, dropping its history.
		for (String name : names)
			this.categories.put(name, new Category(name)) ;
	}
	
	public Statistics getStatistics( String category, TimeSpan timeSpan )
	{
		Category c = this.categories.get(category) ;
		
		return c != null ? c.getStatistics(timeSpan) : null ;
	}
	
	public Statistics[] getAllStatistics ( String category, Unit unit )
	{
		Category c = this.categories.get(category) ;
		
		return c != null ? c.getAllStatistics(unit) : null ;
	}
	
	public String[] getCategories ()
	{
		// Sorted snapshot of the category names at call time.
		String[] result = this.categories.keySet().toArray(new String[categories.size()]) ;
		
		Arrays.sort(result) ;
		
		return result ;
	}
	
	public void clear ()
	{
		// Drops all categories together with their collected history.
		this.categories.clear() ;
	}
	
	public void removeCategory( String category )
	{
		this.categories.remove(category) ;
	}

}
