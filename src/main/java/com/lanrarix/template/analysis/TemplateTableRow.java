package com.lanrarix.template.analysis;

/**
 * Marks a section that is a table row.
 */
public interface TemplateTableRow extends TemplateSection {
}
