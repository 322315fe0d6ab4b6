package com.velrelin.capturems.base.data.db;

import com.velrelin.capturems.base.data.DataRepositoryException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects the type of a database using name patterns. Each pattern is matched against the
 * name of database driver.
 * </br>Note that this class does not provide any general way to detect a type of a database. In
 * general there is no any standardized way to check which DBMS is behind a connection string.
 * 
 */
public class DatabaseTypeDetector
{

	/**
	 * The log for this class.
	 */
	private static final Logger log = LogManager.getLogger(DatabaseTypeDetector.class);

	/**
	 * The database types as [type, pattern] pairs.
	 */
	private static Properties databaseTypes;

	/**
	 * Gets mapping of database types and jdbc driver matching patterns.
	 * 
	 * @return Properties object contains [database type, JDBC driver] pairs.
	 * @throws DataRepositoryException
	 */
	protected synchronized static Properties getDatabaseTypes() throws DataRepositoryException
	{
		// Loaded once and cached. Because the method is synchronized, concurrent first calls load
		// the file only once. A failed load leaves the cache null, so the next call tries again.
		if (databaseTypes == null)
		{
			Properties props = new Properties();
			try
			{
				log.debug("loading dbtype.properties....");
				// Keys are database types and values are patterns looked for in the driver name.
				// The file is resolved through the class loader of AbstractDBDataRepository.
				props.load(AbstractDBDataRepository.class.getClassLoader().getResourceAsStream("dbtype.properties"));
			} catch (IOException caught)
			{
				log.error("unable to load dbtype.properties", caught);
				throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.RESOURCE_LOAD_ERROR, caught,
						"dbtype.properties");
			}
			databaseTypes = props;
		}
		return databaseTypes;
	}

	/**
	 * Detects the type of a database using information returned by data source.
	 * 
	 * @param dataSource
	 *            data source used to connect database.
	 * @return The database type
	 * @throws DataRepositoryException
	 *             thrown if database type can't be determined.
	 */
	public static String detectDatabaseType(DataSource dataSource) throws DataRepositoryException
	{
		Connection con = null;
		try
		{
			con = dataSource.getConnection();
			if (con != null)
			{
				DatabaseMetaData dmd = con.getMetaData();
				// Only the driver name is consulted, not the URL or product name.
				String databaseType = detectDatabaseType(dmd.getDriverName());
				if (databaseType != null)
				{
					return databaseType;
				}
			} else
			{
				log.warn("Unable to detect database type - dataSource.getConnection returned null");
			}
		} catch (SQLException caught)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.DBTYPE_DETECTION_ERROR, caught);
		} finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				} catch (SQLException caught)
				{
					// ignored, closing failed
				}
			}
		}
		// Reached when no pattern matches the driver name, or when the connection is null. Both
		// cases give DBTYPE_DETECTION_ERROR with no cause.
		throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.DBTYPE_DETECTION_ERROR);
	}

	/**
	 * Detects the type of a database using information returned by given connection.
	 * 
	 * @param con
	 *            connection used to connect to database.
	 * @return The database type
	 * @throws DataRepositoryException
	 *             thrown if database type can't be determined.
	 */
	public static String detectDatabaseType(Connection con) throws DataRepositoryException
	{
		// Unlike the DataSource variant, this does not close the connection. It turns a metadata
		// SQLException into a logged warning followed by DBTYPE_DETECTION_ERROR.
		if (con != null)
		{
			try
			{
				DatabaseMetaData dmd = con.getMetaData();
				String databaseType = detectDatabaseType(dmd.getDriverName());
				if (databaseType != null)
				{
					return databaseType;
				}
			} catch (SQLException caught)
			{
				log.warn(caught);
				log.warn("Unable to detect database type - con.getMetaData().getDriverName() caused error");
			}
		} else
		{
			log.warn("Unable to detect database type - dataSource.getConnection returned null");
		}
		throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.DBTYPE_DETECTION_ERROR);
	}

	/**
	 * Detects the type of a database using a JDBC driver name.
	 * 
	 * @param jdbcDriver
	 *            a JDBC driver name
	 * @return a database type.
	 */
	private static String detectDatabaseType(String jdbcDriver)
	{
		Properties types = getDatabaseTypes();
		// Properties has no defined key order, so a driver name that contains two patterns may
		// yield either type. Keep the patterns from overlapping.
		for (Iterator<Object> keys = types.keySet().iterator(); keys.hasNext();)
		{
			String type = (String) keys.next();
			String pattern = types.getProperty(type).toLowerCase();
			// This is a case-insensitive substring match. For example, pattern "xyz" matches
			// driver name "XYZ JDBC Driver".
			if (jdbcDriver.toLowerCase().indexOf(pattern) > -1)
			{
				log.debug("database type is " + type);
				return type;
			}
		}
		return null;
	}

}
