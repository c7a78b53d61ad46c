/*
 * A named section whose name can also be set after it is built.
 */
package com.lanrarix.template.analysis;

public interface TemplateNameableSection extends TemplateNamedSection {

    void setSectionName(String sectionName);
}
