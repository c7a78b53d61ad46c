package com.lanrarix.template.analysis;

/**
 * Marks a section that is a table.
 */
public interface TemplateTable extends TemplateSection {
}
