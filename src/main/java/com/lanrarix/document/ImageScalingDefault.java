package com.lanrarix.document;

/**
 * How an image placed into a template frame is scaled when no other setting applies.
 */
public enum ImageScalingDefault {

    /**
     * Each constant carries its lower-case value, returned by getValue.
     */
    SYSTEM_SETTINGS("system"),
    STRETCH("stretch"),
    FIT("fit");

    private final String value;

    private ImageScalingDefault(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
