/*
 * Marks a conversion that fails because of where its input is: the local converter throws it for
 * an empty collection or unreadable file.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;

/**
 * The document is missing or locked.
 */
public class BadDocumentLocationException extends ConversionException {
	private static final long serialVersionUID = 1L;

	public BadDocumentLocationException(String message) {
		super(message);
	}

	public BadDocumentLocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
