/*
 * Declares the levelled logging calls from trace to fatal, each taking a message object with or
 * without a throwable; only trace, debug and info have an enabled check.
 */
package com.lanrarix.util.logging;

/**
 * A logger, backed by Log4J or java.util.logging (see {@link LogManager}).
 */
public interface Logger
{
	void trace(Object o);

	void trace(Object o, Throwable t);

	boolean isTraceEnabled();

	void debug(Object o);

	void debug(Object o, Throwable t);

	boolean isDebugEnabled();

	void info(Object o);

	void info(Object o, Throwable t);

	boolean isInfoEnabled();

	void warn(Object o);

	void warn(Object o, Throwable t);

	void error(Object o);

	void error(Object o, Throwable t);

	void fatal(Object o);

	void fatal(Object o, Throwable t);
}
