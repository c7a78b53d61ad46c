package com.lanrarix.document.converter;

/**
 * A conversion failed because the conversion service (the office) failed, not because of the
 * document: the service should be restarted.
 */
public class ConversionServiceFailureException extends ConversionException {

    private static final long serialVersionUID = 1L;

    public ConversionServiceFailureException(Throwable cause) {
        super(cause);
    }

    public ConversionServiceFailureException(String message) {
        super(message);
    }

    public ConversionServiceFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always true, which marks the failure as the service's rather than the document's.
     */
    public boolean isDueToServiceFailure() {
        return true;
    }
}
