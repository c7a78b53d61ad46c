package com.lanrarix.template.analysis;

/**
 * A section that carries the name given by its field, such as a repeating or conditional section.
 */
public interface TemplateNamedSection {

    /**
     * This interface does not extend TemplateSection, so either can be implemented alone.
     */
    String getSectionName();
}
