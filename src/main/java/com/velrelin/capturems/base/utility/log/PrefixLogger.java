/*
 * Wraps a log4j Logger so that every message at every level starts with one fixed prefix. The
 * prefix is set once in the constructor and then prepended by each logging method.
 */
package com.velrelin.capturems.base.utility.log;

import org.apache.logging.log4j.Logger;

/**
 * A simple wrapper for a log4j Logger to apply a common prefix to every message to be logged.
 */
public class PrefixLogger
{
    private Logger logger;
    private String prefix;

    public PrefixLogger(Logger logger, String prefix)
    {
	// Normalises the prefix so it always ends in ": ", for example "Db" becomes "Db: ", "Db: " is
	// kept as it is, and null becomes "<unknown>: ".
	if (prefix != null)
	{
	    if (prefix.endsWith(": "))
		this.prefix = prefix;
	    else
		this.prefix = prefix + ": ";
	}
	else
	    this.prefix = "<unknown>: ";
	this.logger = logger;
    }

    public void debug(Object message, Throwable t)
    {
	// String concatenation turns a null message into the text "null" after the prefix.
	logger.debug(prefix + message, t);
    }

    public void debug(Object message)
    {
	logger.debug(prefix + message);
    }

    public void info(Object message, Throwable t)
    {
	logger.info(prefix + message, t);
    }

    public void info(Object message)
    {
	logger.info(prefix + message);
    }

    public void warn(Object message, Throwable t)
    {
	logger.warn(prefix + message, t);
    }

    public void warn(Object message)
    {
	logger.warn(prefix + message);
    }

    public void error(Object message, Throwable t)
    {
	logger.error(prefix + message, t);
    }

    public void error(Object message)
    {
	logger.error(prefix + message);
    }
    
    public void trace(Object message, Throwable t)
    {
	logger.trace(prefix + message, t);
    }

    public void trace(Object message)
    {
	logger.trace(prefix + message);
    }

    public boolean isTraceEnabled()
    {
	// Lets callers skip building costly trace text; the prefix plays no part in this check.
	return logger.isTraceEnabled();
    }
    
    public String getPrefix()
    {
	return prefix;
    }
}
