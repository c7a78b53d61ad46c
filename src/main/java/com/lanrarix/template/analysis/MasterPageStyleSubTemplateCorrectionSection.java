package com.lanrarix.template.analysis;

/**
 * The point before the first body element where a paragraph may be inserted, so that the
 * master page of the template's first paragraph survives when it is inserted as a sub-template.
 */
public class MasterPageStyleSubTemplateCorrectionSection extends SimpleTemplateSection {

    public MasterPageStyleSubTemplateCorrectionSection(long startIndex) {
        // Only the start is set: the section marks a point, not a range.
        setStartIndex(startIndex);
    }
}
