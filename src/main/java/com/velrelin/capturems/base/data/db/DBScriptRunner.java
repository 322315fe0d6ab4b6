package com.velrelin.capturems.base.data.db;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to run ddl, dml and all sorts of scripts. A script string is semicolon ( ; )
 * separated. The individual statements are sent one by one to the Connection provided by the
 * DataSource Object.
 * 
 */
public class DBScriptRunner
{
	private static final Logger log = LogManager.getLogger(DBScriptRunner.class);

	/**
	 * Splits on every ';', then runs the pieces in order on one connection. A null data source, or
	 * a null or empty script, does nothing. Statement errors are logged, not thrown.
	 */
	public void execute(DataSource dataSource, String script, boolean haltOnError)
	{
		List<String> statements = new ArrayList<String>();
		if (dataSource == null || script == null || script.length() <= 0)
		{
			return;
		}
		int separatorLen = ";".length();
		while (script.length() > 0)
		{
			int i = script.indexOf(";");
			if (i == -1)
			{
				i = script.length();
			}
			statements.add(script.substring(0, i));
			// Ends when no separator remains or it is the last character, so a trailing ';' adds
			// no empty statement. For example, "a; b;" gives "a" and "b".
			if (i == script.length() || script.length() <= i + separatorLen)
			{
				script = "";
				continue;
			}
			script = script.substring(i + separatorLen).trim();
		}
		Connection c = null;
		try
		{
			c = dataSource.getConnection();

		} catch (Exception e)
		{
			log.error(e.toString());
		}
		String stmt = "";
		for (Iterator<String> iter = statements.iterator(); iter.hasNext();)
		{
			stmt = iter.next();
			try (Statement s = c.createStatement())
			{
				s.execute(stmt);
				s.close();
			} catch (Exception e)
			{
				log.error(stmt + ": " + e.getMessage());
				// When haltOnError is false, a failed statement is only logged and the remaining
				// statements still run.
				if (haltOnError)
				{
					try
					{
						c.close();
					} catch (Exception e2)
					{
						log.error(e2.toString());
					}
					break;
				}
			}
		}
		try
		{
			if (c != null)
			{
				c.close();
			}
		} catch (Exception e)
		{
			log.error(e.toString());
		}
		return;
	}

}
