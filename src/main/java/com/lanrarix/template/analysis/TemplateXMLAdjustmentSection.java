package com.lanrarix.template.analysis;

/**
 * Close and reopen tags written at a container's edge when the container starts and ends at
 * different XML nesting, so the output stays well formed.
 */
public class TemplateXMLAdjustmentSection extends SimpleTemplateSection {

    /**
     * Markup fixed at construction. Unlike most sections, this section carries the text it stands
     * for.
     */
    private final String xml;

    public TemplateXMLAdjustmentSection(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }
}
