package com.lanrarix.template.analysis;

/**
 * A sub-template inserted here: by its name, or by the name looked up in the data.
 */
public class SimpleTemplateReferenceSection extends SimpleTemplateSection {

    private final String templateName;
    private final boolean lookup;
    private boolean inList;

    public SimpleTemplateReferenceSection(String templateName, boolean lookup) {
        this.templateName = templateName;
        // With lookup true, templateName is the data name whose value names the sub-template, not
        // a template name itself.
        this.lookup = lookup;
    }

    /**
     * @param inList true when the reference sits in a list item
     */
    public void setInList(boolean inList) {
        this.inList = inList;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isLookup() {
        return lookup;
    }
}
