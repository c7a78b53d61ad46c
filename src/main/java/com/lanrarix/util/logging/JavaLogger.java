/*
 * Implements Logger on java.util.logging, mapping trace to FINER, debug to FINE, warn to WARNING,
 * and both error and fatal to SEVERE. Every message goes through one of two private log methods,
 * which build a LogRecord by hand and pass it to the java.util.logging logger of the given name.
 */
package com.lanrarix.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * NOTE: if you implement new methods here, please ensure the same functionality is written for
 * Log4JLogger
 * 
 */
public class JavaLogger implements Logger
{
	private final java.util.logging.Logger logger;

	protected JavaLogger(String name)
	{
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void trace(Object o)
	{
		// map to java finer
		log(Level.FINER, o);
	}

	public void trace(Object o, Throwable t)
	{
		// map to java finer
		log(Level.FINER, o, t);
	}

	public boolean isTraceEnabled()
	{
		if (logger == null)
			return false;

		return logger.isLoggable(Level.FINER);

	}

	public void debug(Object o)
	{
		log(Level.FINE, o);
	}

	public void debug(Object o, Throwable t)
	{
		log(Level.FINE, o, t);
	}

	public boolean isDebugEnabled()
	{
		if (logger == null)
			return false;

		return logger.isLoggable(Level.FINE);
	}

	public void info(Object o)
	{
		log(Level.INFO, o);
	}

	public void info(Object o, Throwable t)
	{
		log(Level.INFO, o, t);
	}

	public boolean isInfoEnabled()
	{
		if (logger == null)
			return false;

		return logger.isLoggable(Level.INFO);
	}

	public void warn(Object o)
	{
		log(Level.WARNING, o);
	}

	public void warn(Object o, Throwable t)
	{
		log(Level.WARNING, o, t);
	}

	public void error(Object o)
	{
		log(Level.SEVERE, o);
	}

	public void error(Object o, Throwable t)
	{
		log(Level.SEVERE, o, t);
	}

	public void fatal(Object o)
	{
		// map to java severe
		log(Level.SEVERE, o);
	}

	public void fatal(Object o, Throwable t)
	{
		// map to java severe
		log(Level.SEVERE, o, t);
	}
	
	private void log(Level level, Object o)
	{
		if (logger == null)
			return;

		// A null message becomes an empty string rather than the text "null".
		LogRecord r = new LogRecord(level, o== null ? "" : o.toString());

		// Setting the source class stops the record from inferring its caller from the stack,
		// which would name this wrapper; the logger name is recorded instead.
		r.setSourceClassName(logger.getName());
		r.setLoggerName(logger.getName());
		
		logger.log(r);
	}

	private void log(Level level, Object o, Throwable t)
	{
		if (logger == null)
			return;

		LogRecord r = new LogRecord(level, o == null ? "" : o.toString());

		r.setSourceClassName(logger.getName());
		r.setLoggerName(logger.getName());
		// The throwable travels on the record, so handlers format its stack trace together with
		// the message.
		r.setThrown(t);
		logger.log(r);
	}
}
