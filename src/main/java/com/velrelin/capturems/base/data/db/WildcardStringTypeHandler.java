/*
 * A MyBatis type handler for string values. Reads return the column string unchanged. Parameters
 * have every '*' replaced by '%' before binding, so a filter "ab*" binds "ab%" for a LIKE match.
 */
package com.velrelin.capturems.base.data.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 * A simple SqlMap type handler that simply converts the '*' wildcard character to the sql "like"
 * wildcard character '%'.
 * 
 */
public class WildcardStringTypeHandler implements TypeHandler
{

	public Object getResult(ResultSet rs, String columnName) throws SQLException
	{
		return rs.getString(columnName);
	}

	public Object getResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		return cs.getString(columnIndex);
	}

	public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException
	{
		// The cast means a non-String parameter throws ClassCastException. The jdbcType argument
		// is not used.
		String s = (String) parameter;
		if (s != null)
		{
			s = s.replace('*', '%');
		}

		// A null parameter is bound unchanged through setString.
		ps.setString(i, s);
	}

	public Object getResult(ResultSet rs, int columnIndex) throws SQLException
	{
		return rs.getString(columnIndex);
	}
}
