/*
 * Keeps a table of data repository registrations through MyBatis mapped statements in the
 * TableRegistry namespace. Each constructor obtains a SqlSessionFactory, either built from the
 * registry_config.xml resource for a DataSource or taken as given, and then creates the registry
 * table when the existence check reports it missing. Every operation opens its own session,
 * commits any write, closes the session in finally, and wraps failures in a
 * DataRepositoryException of category CPTMSDB. The serviceId given at construction is stamped on
 * every registration written and filters the type, name and prefix lookups. findById does not
 * filter by it.
 */
package com.velrelin.capturems.base.data.db;

import com.velrelin.capturems.base.data.DataRepositoryException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBDataRepositoryRegistry
{

	private static final Logger log = LogManager.getLogger(DBDataRepositoryRegistry.class);

	/**
	 * Checked by checkIfInitialized and reported in the message when table creation fails.
	 */
	public static final String TABLENAME = "CPTMS_REGISTRY";
	/**
	 * Used without the NAMESPACE prefix, so the loaded configuration must define it under the
	 * "common" namespace.
	 */
	protected static final String EXISTS_TABLE_STATEMENT_ID = "common.existsTable";
	/**
	 * Ends in a dot so ids concatenate directly, e.g. NAMESPACE + "findById" gives
	 * "TableRegistry.findById".
	 */
	private static final String NAMESPACE = "TableRegistry.";

	private SqlSessionFactory sessionFactory;
	private String serviceId;

	/**
	 * Constructor.
	 * 
	 * @param serviceId
	 *            needed to findbyType - only services with matching serviceId will be returned
	 * @param dataSource
	 *            needed to initialize sqlMap
	 * @throws DataRepositoryException
	 */
	public DBDataRepositoryRegistry(String serviceId, DataSource dataSource) throws DataRepositoryException
	{
		this.serviceId = serviceId;
		// The factory must exist before checkIfInitialized, because the check opens a session from
		// it.
		initSqlSessionFactory(dataSource);
		if (!checkIfInitialized())
		{
			// existsTable also reports false when its query fails, so a failed check leads here
			// too. If the table does exist, the create error surfaces as TABLE_CREATION_ERROR.
			create();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param serviceId
	 *            needed to findbyType - only services with matching serviceId will be returned
	 * @param sqlSessionFactory
	 *            the sqlSessionFactory previously initialized
	 * @throws DataRepositoryException
	 */
	public DBDataRepositoryRegistry(String serviceId, SqlSessionFactory sqlSessionFactory) throws DataRepositoryException
	{
		this.serviceId = serviceId;
		// The given factory must already know the TableRegistry and common statements, or every
		// call below fails with a wrapped exception.
		this.sessionFactory = sqlSessionFactory;
		if (!checkIfInitialized())
		{
			create();
		}
	}

	/**
	 * Creates the registry table.
	 * 
	 * @throws DataRepositoryException
	 */
	private void create() throws DataRepositoryException
	{
		// Start mybatis session
		SqlSession session = sessionFactory.openSession();
		try
		{
			// Attempt to create the registry table
			session.update(NAMESPACE + "createRegistryTable");
			// Commit
			session.commit();
		} catch (Exception e)
		{
			// Any failure, including a statement missing from the configuration, is reported
			// against TABLENAME. The finally block still closes the session.
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.TABLE_CREATION_ERROR, e, TABLENAME);
		} finally
		{
			// Close session
			session.close();
		}
	}

	/**
	 * Constructs {@link SqlSessionFactory} using {@link SqlSessionFactoryBuilder}.
	 * 
	 * @param dataSource
	 * @throws DataRepositoryException
	 */
	protected void initSqlSessionFactory(DataSource dataSource) throws DataRepositoryException
	{
		// Opens a connection to detect the database type. A detection failure throws before the
		// configuration is read.
		String dbType = DatabaseTypeDetector.detectDatabaseType(dataSource);
		Properties p = new Properties();
		// Passed to the builder as a configuration property, so the XML can select
		// dialect-specific statements by dbtype.
		p.put("dbtype", dbType);
		String resource = "mybatis/registry_config.xml";
		Reader reader = null;
		try
		{
			// This setting is static in MyBatis Resources, so it affects later resource lookups by
			// other code in the same runtime.
			Resources.setDefaultClassLoader(getClass().getClassLoader());
			reader = Resources.getResourceAsReader(resource);
			// Parks the DataSource in a thread-local. The build call on this same thread hands it
			// to DataSourceFactory.setProperties, which takes it and clears it.
			DataSourceFactory.setDataSource(dataSource);
			sessionFactory = (new SqlSessionFactoryBuilder()).build(reader, p);

		} catch (IOException e)
		{
			// Only reading the resource throws IOException. Errors raised while parsing or
			// building arrive as RuntimeException below.
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQLMAPCFG_LOAD_ERROR, e, resource);
		} catch (RuntimeException caught)
		{
			log.error("unable to build SqlMapClient", caught);
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQLMAPCFG_INIT_ERROR, caught);
		}
	}

	/**
	 * Check if the registry table is initialized.
	 * 
	 * @return boolean
	 */
	protected boolean checkIfInitialized()
	{
		return existsTable(TABLENAME);
	}

	/**
	 * Return true if the table exists in the database
	 * 
	 * @return boolean, true if it exists.
	 */
	protected boolean existsTable(String tableName)
	{

		boolean exists = false;
		SqlSession session = sessionFactory.openSession();
		try
		{
			Object result = session.selectOne(EXISTS_TABLE_STATEMENT_ID, tableName);
			// The statement may return a count or a row. A count of 0 means absent and 1 means
			// present.
			if (result instanceof Integer)
			{
				exists = ((Integer) result).intValue() > 0;
			} else
			{
				// Any other non-null result counts as present.
				exists = result != null;
			}
		} catch (Exception e)
		{
			// Query errors, such as a dialect without this statement, are treated as a missing
			// table.
			exists = false;
		} finally
		{
			session.close();
		}
		return exists;
	}

	public void register(DBDataRepositoryRegistration reg) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		// Replaces whatever service the caller set, so registrations are always written under this
		// registry's serviceId.
		reg.setService(serviceId);
		try
		{
			// Looks up by id first to choose between insert and update in the same session. Here
			// the id lookup ignores service.
			Object o = session.selectOne(NAMESPACE + "findById", reg.getDataRepositoryId());
			if (o == null)
			{
				// 1st time we've seen this instance
				session.insert(NAMESPACE + "insertRegistration", reg);
			} else
			{
				// instance is already registered
				session.update(NAMESPACE + "updateRegistration", reg);
			}
			// A single commit covers whichever write ran. The wrapping below reports e.toString()
			// as the detail.
			session.commit();
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}
	}

	public void unregister(String dataRepositoryId) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		try
		{
			// The affected row count is ignored, so an unknown id completes without error.
			session.delete(NAMESPACE + "deleteRegistration", dataRepositoryId);
			session.commit();
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}
	}

	public DBDataRepositoryRegistration findById(String dataRepositoryId) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		DBDataRepositoryRegistration reg = null;
		try
		{
			// Returns null when no row matches. A second matching row makes selectOne throw, which
			// is wrapped as SQL_ERROR.
			reg = session.selectOne(NAMESPACE + "findById", dataRepositoryId);
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}

		return reg;
	}

	public List<DBDataRepositoryRegistration> findByType(String type) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		try
		{
			// The map keys must match the parameter names used in the mapped statement.
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("service", serviceId);
			parameter.put("type", type);
			List<DBDataRepositoryRegistration> list = session.selectList(NAMESPACE + "findByType", parameter);
			// Copies the results into a new ArrayList before the session closes.
			List<DBDataRepositoryRegistration> retList = new ArrayList<DBDataRepositoryRegistration>();
			for (DBDataRepositoryRegistration rsDto : list)
			{
				retList.add(rsDto);
			}
			// The finally block still runs after this return, so the session is closed before the
			// caller gets the list.
			return retList;
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}

	}

	public DBDataRepositoryRegistration findByName(String type, String name) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		try
		{
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("service", serviceId);
			parameter.put("type", type);
			parameter.put("name", name);
			// Null when nothing matches for this service, type and name. More than one match
			// throws and is wrapped as SQL_ERROR.
			return session.selectOne(NAMESPACE + "findByName", parameter);
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}
	}

	public DBDataRepositoryRegistration findByTableNamePrefix(String type, String tableNamePrefix) throws DataRepositoryException
	{
		SqlSession session = sessionFactory.openSession();
		try
		{
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("service", serviceId);
			parameter.put("type", type);
			parameter.put("tableNamePrefix", tableNamePrefix);
			// Same lookup rules as findByName, but matched on the table name prefix.
			return session.selectOne(NAMESPACE + "findByTableNamePrefix", parameter);
		} catch (Exception e)
		{
			throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e, e.toString());
		} finally
		{
			session.close();
		}
	}

}
