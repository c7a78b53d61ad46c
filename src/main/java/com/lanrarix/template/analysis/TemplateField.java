package com.lanrarix.template.analysis;

/**
 * A section that stands for one template field.
 */
public interface TemplateField extends TemplateSection {

    /**
     * containsField looks for this type to tell whether a table holds any field.
     */
    String getFieldName();
}
