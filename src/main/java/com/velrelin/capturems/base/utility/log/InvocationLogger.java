/*
 * Logs every call made through a java.lang.reflect proxy that uses this handler, then forwards the
 * call to the wrapped target. Each call writes an entry line with the thread name and an exit line
 * with the result, both at info level through the given PrefixLogger.
 */
package com.velrelin.capturems.base.utility.log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A proxy that logs method calls and results to a logger.
 * To use it, create an instance of this class around the target object.
 */
public class InvocationLogger implements InvocationHandler
{
    private Object target;
    private PrefixLogger log;

    public InvocationLogger(Object target, PrefixLogger log)
    {
	this.target = target;
	this.log = log;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
	StringBuilder sb = new StringBuilder();
	sb.append(target.toString() + ".");
	sb.append(method.getName() + "(");

	boolean first = true;
	if (args != null)
	{
	    for (Object arg : args)
	    {
		if (!first)
		    sb.append(',');
		sb.append(arg);
		first = false;
	    }
	}
	sb.append(')');
	// Entry line has the form "> target.method(a,b) threadName", and each argument is rendered by
	// its toString.
	log.info("> " + sb.toString() + " " + Thread.currentThread().getName());

	Object res;
	try
	{
	    res = method.invoke(target, args);
	}
	catch (InvocationTargetException e)
	{
	    // Rethrows the target's own exception rather than the reflection wrapper, so callers see
	    // the same exception type as a direct call; no exit line is logged then.
	    throw e.getTargetException();
	}
	if (res != null)
	{
	    // Reuses the builder, so the exit line repeats the call text; a null or void result adds
	    // no " : " suffix.
	    sb.append(" : " + res);
	}
	log.info("< " + sb.toString());

	return res;
    }

    public Object getTarget()
    {
	return target;
    }
}
