/*
 * Implements Logger on a log4j logger. Most levels call log4j directly, but trace and
 * isTraceEnabled are reached by reflection. If a log4j build lacks them, the class still works and
 * trace does nothing. Whether trace is enabled is read once in the constructor and cached, so
 * later level changes do not affect trace output. hasAppenders lets LogManager test whether any
 * log4j appender is configured.
 */
package com.lanrarix.util.logging;

import com.lanrarix.util.reflection.MethodReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.helpers.NullEnumeration;

/**
 * NOTE: if you implement new methods here, please ensure the same functionality is written for
 * JavaLogger.
 * 
 * 
 */
public class Log4JLogger implements Logger
{

	private final org.apache.log4j.Logger logger;
	/**
	 * Shared by every instance; used only to find isTraceEnabled.
	 */
	private static MethodReflectionHelper reflectionHelper =
		new MethodReflectionHelper();
			/**
			 * Fixed at construction; trace checks this flag rather than asking log4j on every
			 * call.
			 */
			private final boolean traceEnabled;

	protected Log4JLogger(String name)
	{
		logger = org.apache.log4j.Logger.getLogger(name);

		// Must follow the assignment of logger, since evalTraceEnabled reads it and may report
		// through error().
		traceEnabled = evalTraceEnabled();
	}

	protected Log4JLogger(Class clazz)
	{
		logger = org.apache.log4j.Logger.getLogger(clazz);
		traceEnabled = evalTraceEnabled();
	}

	/*
	 * The trace methods may not exist in the log4j version in use. These methods are called using
	 * reflection and will just not do anything if not available.
	 */
	public void trace(Object o)
	{
		if (isTraceEnabled()==false)
		{
			return;
		}
		if (logger == null)
			return;
		try
		{
			// The method is looked up on every call; a missing one raises NoSuchMethodException,
			// which is ignored below.
			logger.getClass().getMethod("trace", Object.class).invoke(logger,
				new Object[]{ o });
		}
		catch (NoSuchMethodException e)
		{
			;
		}
		catch (IllegalAccessException e)
		{
			// Failures inside the reflective call are reported at error level through the same
			// log4j logger.
			error("Unexpected error when calling trace()", e);
		}
		catch (InvocationTargetException e)
		{
			error("Unexpected error when calling trace()", e);
		}
	}

	public void trace(Object o, Throwable t)
	{
		if (isTraceEnabled()==false)
		{
			return;
		}
		if (logger == null)
			return;
		try
		{
			logger.getClass().getMethod(
				"trace",
				Object.class,
				Throwable.class).invoke(
				logger,
				new Object[]
				{ o, t });
		}
		catch (NoSuchMethodException e)
		{
			;
		}
		catch (IllegalAccessException e)
		{
			error("Unexpected error when calling trace()", e);
		}
		catch (InvocationTargetException e)
		{
			error("Unexpected error when calling trace()", e);
		}
	}

	public boolean isTraceEnabled()
	{
		return traceEnabled;
	}

	private boolean evalTraceEnabled()
	{
		if (logger == null)
			return false;
			
			
		// A null Method is treated as a log4j without isTraceEnabled, so trace stays off.
		Method m = reflectionHelper.getMethod("isTraceEnabled", logger.getClass());
			
		if(m==null)
		{
			return false;
		}	
		try
		{
			// The null argument array means no arguments are passed; the Boolean result is
			// unboxed.
			return ((Boolean) m.invoke(logger, null)).booleanValue();
		}
		catch (IllegalAccessException e)
		{
			error("Unexpected error when calling isTraceEnabled()", e);
			return false;
		
		}
		catch (InvocationTargetException e)
		{
			error("Unexpected error when calling isTraceEnabled()", e);
			return false;
		}
		
	}

	public void debug(Object o)
	{
		if (logger == null)
			return;

		logger.debug(o);
	}

	public void debug(Object o, Throwable t)
	{
		if (logger == null)
			return;

		logger.debug(o, t);
	}

	public boolean isDebugEnabled()
	{
		if (logger == null)
			return false;

		return logger.isDebugEnabled();
	}

	public void info(Object o)
	{
		if (logger == null)
			return;

		logger.info(o);
	}

	public void info(Object o, Throwable t)
	{
		if (logger == null)
			return;

		logger.info(o, t);
	}

	public boolean isInfoEnabled()
	{
		if (logger == null)
			return false;

		return logger.isInfoEnabled();

	}

	public void warn(Object o)
	{
		if (logger == null)
			return;

		logger.warn(o);
	}

	public void warn(Object o, Throwable t)
	{
		if (logger == null)
			return;

		logger.warn(o, t);
	}

	public void error(Object o)
	{
		if (logger == null)
			return;

		logger.error(o);
	}

	public void error(Object o, Throwable t)
	{
		if (logger == null)
			return;

		logger.error(o, t);
	}

	public void fatal(Object o)
	{
		if (logger == null)
			return;

		logger.fatal(o);
	}

	public void fatal(Object o, Throwable t)
	{
		if (logger == null)
			return;

		logger.fatal(o, t);
	}

	org.apache.log4j.Logger getDelegate()
	{
		return logger;
	}
	
	boolean hasAppenders()
	{
		if(logger==null)
			return false;
		boolean hasAppenders = false;
		// Walks from this logger up through its parents to the root, whose parent is null; log4j
		// returns a NullEnumeration for a category with no appenders, so any other enumeration
		// means one was found.
		Category c = logger;
		while(c!=null)
		{
			Enumeration appenders = c.getAllAppenders();
			if(appenders instanceof NullEnumeration==false)
			{
				hasAppenders = true;
				break;
			}
			
			c = c.getParent();
		}
		return hasAppenders;
	}
}
