package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;

/**
 * The office cannot write the document in the requested format.
 */
public class BadFormatException extends ConversionException {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes the office failure as its cause.
	 */
	public BadFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
