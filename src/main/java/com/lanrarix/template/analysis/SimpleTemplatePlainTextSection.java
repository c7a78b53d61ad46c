package com.lanrarix.template.analysis;

/**
 * Text that population writes out at the section's position.
 */
public class SimpleTemplatePlainTextSection extends SimpleTemplateSection {

    private final String text;
    private final boolean markup;

    /**
     * @param text one or more whole XML elements
     */
    public SimpleTemplatePlainTextSection(String text) {
        // Defaults to markup, so the text is taken as whole elements.
        this(text, true);
    }

    /**
     * @param markup true when the text is whole XML elements, false when it is written inside a
     *            tag (an attribute)
     */
    public SimpleTemplatePlainTextSection(String text, boolean markup) {
        // Written as given; with markup false it lands inside a tag, so it must not hold elements.
        this.text = text;
        this.markup = markup;
    }

    public String getText() {
        return text;
    }
}
