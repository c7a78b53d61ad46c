package com.lanrarix.document.converter;

/**
 * Thrown when a converter is asked for without waiting and no converter of the group is online.
 */
public class NoConvertersRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * ConverterPoolGroup also throws this when the group holds no instances at all.
     */
    public NoConvertersRunningException(String message) {
        super(message);
    }
}
