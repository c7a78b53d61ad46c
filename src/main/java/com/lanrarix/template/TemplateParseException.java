package com.lanrarix.template;

/**
 * A template that cannot be analysed. The message names the field or tag at fault, the
 * suggestions tell the template author how to mend it, and the error insertion index is the
 * offset in the template's XML where the error is to be reported (0 when the thrower does not
 * know it, so the caller's own offset is used).
 */
public class TemplateParseException extends Exception {

    /**
     * The array is kept and returned as passed in, not copied, so a change to it by either side
     * shows through.
     */
    private final String[] suggestions;
    private final long errorInsertionIndex;
    /**
     * True only when the five-argument constructor is given true; every other constructor leaves
     * it false.
     */
    private final boolean outsideParagraph;

    public TemplateParseException(String message) {
        this(message, null, 0, false);
    }

    public TemplateParseException(String message, String[] suggestions) {
        this(message, suggestions, 0, false);
    }

    public TemplateParseException(String message, long errorInsertionIndex) {
        this(message, null, errorInsertionIndex, false);
    }

    public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex) {
        this(message, suggestions, errorInsertionIndex, false);
    }

    /**
     * @param outsideParagraph
     *            true when the offset lies outside any paragraph, so the error cannot be shown
     *            inside one
     */
    public TemplateParseException(String message, String[] suggestions, long errorInsertionIndex,
            boolean outsideParagraph) {
        super(message);
        this.suggestions = suggestions;
        this.errorInsertionIndex = errorInsertionIndex;
        this.outsideParagraph = outsideParagraph;
    }

    public TemplateParseException(Exception cause) {
        // Takes the cause's message, which is null when the cause has none. There are no
        // suggestions, and the index is 0, so the caller's offset is used.
        super(cause.getMessage(), cause);
        this.suggestions = null;
        this.errorInsertionIndex = 0;
        this.outsideParagraph = false;
    }

    /**
     * Hints for the template author; null when there are none.
     */
    public String[] getSuggestions() {
        return suggestions;
    }

    public long getErrorInsertionIndex() {
        return errorInsertionIndex;
    }

    public boolean isOutsideParagraph() {
        return outsideParagraph;
    }
}
