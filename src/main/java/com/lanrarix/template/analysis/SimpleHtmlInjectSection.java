package com.lanrarix.template.analysis;

/**
 * HTML, looked up in the data, inserted here.
 */
public class SimpleHtmlInjectSection extends SimpleTemplateSection {

    private final String lookupName;

    public SimpleHtmlInjectSection(String lookupName) {
        // Only the lookup name is given here; the range is set afterwards through the base class
        // setters.
        this.lookupName = lookupName;
    }
}
