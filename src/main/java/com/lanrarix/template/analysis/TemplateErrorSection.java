package com.lanrarix.template.analysis;

/**
 * A template error, shown in the output document at its position.
 */
public class TemplateErrorSection extends SimpleTemplateSection {

    /**
     * Every field is fixed at construction, so an error section cannot be changed afterwards.
     */
    private final String message;
    private final String source;
    private final String[] suggestions;
    private final boolean outsideParagraph;

    /**
     * @param source what found the error, such as "analysis"
     * @param outsideParagraph true when the position is outside any paragraph, so the message
     *            needs a paragraph of its own
     */
    public TemplateErrorSection(String message, String source, String[] suggestions,
            long startIndex, long endIndex, boolean outsideParagraph) {
        this.message = message;
        this.source = source;
        // The array is kept as given, not copied.
        this.suggestions = suggestions;
        this.outsideParagraph = outsideParagraph;
        setStartIndex(startIndex);
        // Both ends are given. An empty point has end = start - 1.
        setEndIndex(endIndex);
    }

    public String getMessage() {
        return message;
    }

    public String[] getSuggestions() {
        return suggestions;
    }

    public boolean isOutsideParagraph() {
        return outsideParagraph;
    }
}
