package com.lanrarix.template.analysis;

/**
 * The point just before </office:text>: the end of the document body.
 */
public class SimpleTemplateEndOfBodySection extends SimpleTemplateSection {

    public SimpleTemplateEndOfBodySection(long startIndex) {
        // Only the start is set: the section marks a point, not a range.
        setStartIndex(startIndex);
    }
}
