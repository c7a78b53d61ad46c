package com.lanrarix.template.analysis;

/**
 * The header rows of a table (table:table-header-rows); its sub-sections are those rows.
 */
public class SimpleTemplateTableHeaderRows extends SimpleTemplateSection {
}
