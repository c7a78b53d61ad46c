/*
 * Marks a failure of the office itself rather than the document; being a
 * ConversionServiceFailureException, isDueToServiceFailure returns true, telling callers to
 * restart the service.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionServiceFailureException;

/**
 * Open Office is unavailable, or failed while working.
 */
public class ServiceUnavailableException extends ConversionServiceFailureException {
	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(String message) {
		super(message);
	}

	public ServiceUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
