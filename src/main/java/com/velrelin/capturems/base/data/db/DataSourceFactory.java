package com.velrelin.capturems.base.data.db;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * A DataSourceFactory implementation that uses thread-local pattern. Ensures that the data source
 * is passed through iBATIS initialization.
 * 
 */
public class DataSourceFactory implements org.apache.ibatis.datasource.DataSourceFactory
{

	/**
	 * The data source used for initialization.
	 */
	private static ThreadLocal<DataSource> dataSourceForInit = new ThreadLocal<DataSource>();

	/**
	 * Actual data source during iBATIS operation.
	 */
	private DataSource dataSource;

	/**
	 * Sets the data source for temporary initialization of iBATIS. Once initializing is done
	 * {@code dataSource} should be set to {@code null}.
	 * 
	 * @param dataSource
	 *            DataSource object.
	 */
	public static void setDataSource(DataSource dataSource)
	{
		// Thread-local, so builders running at the same time on different threads each get their
		// own data source.
		dataSourceForInit.set(dataSource);
	}

	/**
	 * Returns actualized data source during iBATIS operation.
	 */
	public DataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * Takes over the data source assigned to the current thread and clears the thread-local
	 * reference. The properties are ignored.
	 * 
	 * @throws IllegalStateException
	 *             if no data source was assigned.
	 */
	public void setProperties(Properties props)
	{
		// MyBatis creates this factory and calls setProperties while building. The data source
		// must therefore be set on this thread beforehand. The properties are not read.
		dataSource = dataSourceForInit.get();
		if (dataSource == null)
		{
			throw new IllegalStateException("no DataSource assigned");
		}
		// Cleared after being taken, so each setDataSource call serves exactly one factory
		// instance.
		dataSourceForInit.set(null);
	}
}
