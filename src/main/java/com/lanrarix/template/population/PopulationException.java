package com.lanrarix.template.population;

/**
 * A template could not be populated.
 */
public class PopulationException extends Exception {

    /**
     * Only a message is kept; there is no cause.
     */
    public PopulationException(String message) {
        super(message);
    }
}
