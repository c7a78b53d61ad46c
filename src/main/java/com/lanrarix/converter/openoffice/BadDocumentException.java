package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;

/**
 * The document cannot be read by the office filter, or lacks a bookmark it needs.
 */
public class BadDocumentException extends ConversionException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null, as when the office returns no document.
	 */
	public BadDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
