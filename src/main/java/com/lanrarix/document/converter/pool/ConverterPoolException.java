package com.lanrarix.document.converter.pool;

/**
 * A converter pool that cannot start, or cannot lend a converter.
 */
public class ConverterPoolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConverterPoolException(final String message)
	{
		super(message);
	}

	public ConverterPoolException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString().
	 */
	public ConverterPoolException(final Throwable cause)
	{
		super(cause);
	}
}
