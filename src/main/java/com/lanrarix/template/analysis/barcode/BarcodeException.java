package com.lanrarix.template.analysis.barcode;

/**
 * Barcode settings that cannot be used; the suggestions tell the template author what would do.
 */
public class BarcodeException extends Exception {

    /**
     * The array is kept as given, not copied. Each entry is one suggestion.
     */
    private final String[] suggestions;

    public BarcodeException(String message, String[] suggestions) {
        super(message);
        this.suggestions = suggestions;
    }

    public String[] getSuggestions() {
        return suggestions;
    }
}
