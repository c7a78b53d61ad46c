/*
 * A table column section that keeps the XMLIndexedTag it was built with and hands it back through
 * getTag.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.xml.XMLIndexedTag;

/**
 * A column definition (table:table-column) of a table.
 */
public class TemplateTableColumn extends SimpleTemplateSection {

    /**
     * Final, so it is set only by the constructor.
     */
    private final XMLIndexedTag tag;

    public TemplateTableColumn(XMLIndexedTag tag) {
        this.tag = tag;
    }

    public XMLIndexedTag getTag() {
        return tag;
    }
}
