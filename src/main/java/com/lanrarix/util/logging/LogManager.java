/*
 * Chooses log4j or java.util.logging for each Logger requested through getLogger, using three
 * boolean properties read once at class load. Log4j is used only if checking for it is on, its
 * classes load, and, with appender checking on, an appender is reachable from this class's log4j
 * logger. With self-management on, one Logger per class is cached and shared; otherwise each call
 * builds a new one.
 */
package com.lanrarix.util.logging;

import com.lanrarix.util.DMProperties;

import java.util.HashMap;

public class LogManager
{
	private static final boolean checkLog4J =
		DMProperties.getBoolean("lanrarix.log.check.log4j");
	private static final boolean checkAppenders =
		DMProperties.getBoolean("lanrarix.log.check.appenders");
	private static final boolean selfManaged =
		DMProperties.getBoolean("lanrarix.log.self.managed");
	/**
	 * Declared after the property flags because hasLog4J reads them during static initialization.
	 */
	private static final boolean log4JAvailable = hasLog4J();
	private static final HashMap managedLoggers = new HashMap();
	public static Logger getLogger(Class clazz)
	{
		Logger result = null;
		if (selfManaged)
		{
			result = getManagedLogger(clazz);
		}
		else
		{
			result = getNewLogger(clazz);
		}
		return result;
	}
	private static Logger getNewLogger(Class clazz)
	{
		if (checkLog4J && log4JAvailable)
		{
			return new Log4JLogger(clazz);
		}
		else
		{
			return new JavaLogger(clazz.getName());
		}
	}

	private static synchronized Logger getManagedLogger(Class clazz)
	{
		// Synchronized so that two threads asking for the same class share a single instance.
		Logger result = (Logger) managedLoggers.get(clazz);
		if (result == null)
		{
			result = getNewLogger(clazz);
			managedLoggers.put(clazz, result);
		}
		return result;
	}
	private static boolean hasLog4J()
	{
		boolean log4Jfound = false;
		boolean appenderFound = false;
		try
		{
			if (checkLog4J)
			{
				try
				{
					Class.forName("org.apache.log4j.Category");
					Log4JLogger l =
						new Log4JLogger(LogManager.class);
					log4Jfound = true;
					if (checkAppenders)
					{
						if (!l.hasAppenders())
						{
							note
								("No Log4J appenders could be found.  "
								+ "Using Java logging.");
						}
						else
						{
						    appenderFound = true;
						}
					}
				}
				catch (NoClassDefFoundError e)
				{
					note("Log4J not found in class path.  Using Java logging.");
				}
				catch (ClassNotFoundException e)
				{
					note("Log4J not found in class path.  Using Java logging.");
				}
             }
		}
		catch (RuntimeException e)
		{
			System.err.println("Unable to configure LogManager");
			e.printStackTrace();
		}
		return log4Jfound &&(!checkAppenders || appenderFound);
	}

	private static void note(String s)
	{
		// Goes straight to java.util.logging at FINE, so it works while this class's own static
		// fields are still being set.
		java.util.logging.Logger.getLogger(LogManager.class.getName()).fine(s);
	}
}
