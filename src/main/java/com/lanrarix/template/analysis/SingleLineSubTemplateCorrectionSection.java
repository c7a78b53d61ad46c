package com.lanrarix.template.analysis;

/**
 * The point before </office:text> where a paragraph may be inserted, so that a sub-template
 * ending in text does not merge with what follows it.
 */
public class SingleLineSubTemplateCorrectionSection extends SimpleTemplateSection {

    /**
     * Only the start is set, because the section marks a point.
     */
    public SingleLineSubTemplateCorrectionSection(long startIndex) {
        setStartIndex(startIndex);
    }
}
