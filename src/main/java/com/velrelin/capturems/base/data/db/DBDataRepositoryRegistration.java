/*
 * A mutable bean for one row of the registry table: repository id, owning service, type, name,
 * table name prefix and version. The no-argument constructor and setters let the mapper fill it
 * from a query result. DBDataRepositoryRegistry.register overwrites the service before each insert
 * or update.
 */
package com.velrelin.capturems.base.data.db;

public class DBDataRepositoryRegistration
{
	private String _dataRepositoryId;
	private String _service;
	private String _type;
	private String _name;
	private String _tableNamePrefix;
	/**
	 * Stays 1 on objects built with the no-argument constructor until setVersion is called.
	 */
	private int _version = 1;

	/**
	 * Empty constructor for iBATIS
	 */
	public DBDataRepositoryRegistration()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param dataRepositoryId
	 * @param type
	 * @param name
	 * @param tableNamePrefix
	 * @param version
	 */
	public DBDataRepositoryRegistration(String dataRepositoryId, String type, String name, String tableNamePrefix, int version)
	{
		// Service is not a constructor parameter, so it remains null here until set.
		_dataRepositoryId = dataRepositoryId;
		_type = type;
		_name = name;
		_tableNamePrefix = tableNamePrefix;
		_version = version;
	}

	public String getDataRepositoryId()
	{
		return _dataRepositoryId;
	}

	public String getName()
	{
		return _name;
	}

	public String getTableNamePrefix()
	{
		return _tableNamePrefix;
	}

	public String getType()
	{
		return _type;
	}

	public int getVersion()
	{
		return _version;
	}

	public void setDataRepositoryId(String dataRepositoryId)
	{
		_dataRepositoryId = dataRepositoryId;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setTableNamePrefix(String tableNamePrefix)
	{
		_tableNamePrefix = tableNamePrefix;
	}

	public void setType(String type)
	{
		_type = type;
	}

	public void setVersion(int version)
	{
		_version = version;
	}

	public String getService()
	{
		return _service;
	}

	public void setService(String service)
	{
		_service = service;
	}

}
