package com.lanrarix.template.analysis;

/**
 * The default paragraph style (style:default-style of family paragraph), left out when the
 * template is inserted into another as a sub-template.
 */
public class SubTemplateDefaultParagraphStyleSection extends SimpleTemplateSection {

    /**
     * Only the start is set, the section's position in styles.
     */
    public SubTemplateDefaultParagraphStyleSection(long startIndex) {
        setStartIndex(startIndex);
    }
}
